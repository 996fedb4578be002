/*
 * Checks that ResourceReader parses brace-nested lists of shorts at two, three and four levels,
 * that it reads dialogue files, and that it returns null for a missing stream or file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public final class ResourceReaderTest {

   private static ResourceReader reader(String text) throws Exception {
      return new ResourceReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
   }

   @Test
   public void readsListAndMissingStream() throws Exception {
      // Commas and spaces both separate values, and a leading minus gives a negative.
      assertArrayEquals(new short[] {3, -1, 0}, reader("{3, -1 0}\n").readMissions());
      assertNull(new ResourceReader(null).readTable(0));
      assertNull(ResourceReader.readDialogue("/t/missingtalk.txt"));
   }

   @Test
   public void readsTwoLevelTablesByIndex() throws Exception {
      // The '#' line is skipped and the CRLF ending is accepted; readTable(1) on a new reader
      // skips the first table and returns the second, whose {} becomes a zero-length row.
      String text = "# small map\n{{1 40 60}\n {2,80,60}}\r\n{{1 -1 -1 2 -1} {} {2}}\n";
      assertArrayEquals(new short[][] {{1, 40, 60}, {2, 80, 60}}, reader(text).readTable(0));
      assertArrayEquals(new short[][] {{1, -1, -1, 2, -1}, {}, {2}}, reader(text).readTable(1));
   }

   @Test
   public void readsThreeLevelTable() throws Exception {
      // -32768 is the smallest short, so the bottom of the range parses without overflow.
      short[][][] t = reader("{ {{0 1 2} {}} {} {{-32768}} }").readShortTable();
      assertArrayEquals(new short[][][] {{{0, 1, 2}, {}}, {}, {{-32768}}}, t);
   }

   @Test
   public void readsFourLevelTable() throws Exception {
      short[][][][] t = reader("{{{{1 -2 3 4}} {}} {}}").readTable4();
      assertArrayEquals(new short[][][][] {{{{1, -2, 3, 4}}, {}}, {}}, t);
   }

   @Test
   public void readsDialogueByLineAndBar() {
      String[][] d = ResourceReader.readDialogue("/t/testtalk.txt");
      assertEquals(3, d.length);
      assertArrayEquals(new String[] {"第一页", "第二页"}, d[0]);
      assertArrayEquals(new String[] {""}, d[1]);
      assertArrayEquals(new String[] {"A", "B", "C"}, d[2]);
   }
}
