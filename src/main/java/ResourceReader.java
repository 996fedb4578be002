import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reads the game's text data files, and measures strings for the UI.
 *
 * Every file is UTF-8 without BOM.
 *
 * Number files (readTable, readShortTable, readTable4, readMissions):
 * - A file holds one or more tables, one after another. A table, each of its rows and each deeper
 *   group is written in braces { }.
 * - Inside braces, items are numbers or groups, separated by spaces, tabs, line breaks or commas.
 *   A number is a signed decimal short, e.g. 12 or -1 (no space after the minus).
 * - {} is an empty group (a row of length 0). Rows may have different lengths.
 * - # starts a comment that runs to the end of the line.
 * - Depth per method:
 *   readMissions()   table 0, {n n ...}                 -> short[]
 *   readTable(k)     table k (from 0), {{n ...} ...}    -> short[][]
 *   readShortTable() table 0, {{{n ...} ...} ...}       -> short[][][]
 *   readTable4()     table 0, four levels of braces     -> short[][][][]
 *   Example, /smallMap.txt with two tables:
 *     {{1 40 60} {2 80 60}}     # table 0: {stage, x, y}
 *     {{1 -1 -1 2 -1} {2}}      # table 1: {stage, up, left, right, down}
 *
 * Text files (readDialogue) -> String[row][cell]:
 * - Each line is one row; a line ends with \n or \r\n; a line break at the end of the file adds
 *   no row.
 * - Cells are separated by |. A line without | is one cell; an empty line is one empty cell "".
 * - Text is taken as it is: no comments, no escapes, spaces kept.
 * - Talk files /t/ptalk.txt and /t/<n>talk.txt: a row is a talk group (counters[42]), a cell is a
 *   page (counters[43]).
 */
public final class ResourceReader {

   private InputStream in;

   /** The tables of a number file, parsed on first use: nested Vectors of Short. */
   private Vector tables;

   /** Keeps the stream; a null stream (missing resource) makes every read return null. */
   public ResourceReader(InputStream in) {
      this.in = in;
   }

   public final short[] readMissions() {
      Vector t = this.table(0);
      return null == t ? null : row(t);
   }

   public final short[][] readTable(int k) {
      Vector t = this.table(k);
      return null == t ? null : table2(t);
   }

   public final short[][][] readShortTable() {
      Vector t = this.table(0);
      return null == t ? null : table3(t);
   }

   public final short[][][][] readTable4() {
      Vector t = this.table(0);
      if (null == t) {
         return null;
      }
      short[][][][] r = new short[t.size()][][][];
      for (int i = 0; i < r.length; i++) {
         r[i] = table3((Vector) t.elementAt(i));
      }
      return r;
   }

   /** Opens path itself; returns null when the resource is missing. */
   public static String[][] readDialogue(String path) {
      String s = readAll(ResourceReader.class.getResourceAsStream(path));
      if (null == s) {
         return null;
      }
      Vector rows = new Vector();
      int start = 0;
      while (start < s.length()) {
         int end = s.indexOf('\n', start);
         if (end < 0) {
            end = s.length();
         }
         String line = s.substring(start, end > start && s.charAt(end - 1) == '\r' ? end - 1 : end);
         Vector cells = new Vector();
         int c = 0;
         for (int bar = line.indexOf('|'); bar >= 0; bar = line.indexOf('|', c)) {
            cells.addElement(line.substring(c, bar));
            c = bar + 1;
         }
         cells.addElement(line.substring(c));
         String[] row = new String[cells.size()];
         cells.copyInto(row);
         rows.addElement(row);
         start = end + 1;
      }
      String[][] r = new String[rows.size()][];
      rows.copyInto(r);
      return r;
   }

   /** Pixel width of s in the default font, which the UI draws its text with. */
   public static int stringWidth(String s) {
      return Font.getDefaultFont().stringWidth(s);
   }

   private Vector table(int k) {
      if (null == this.tables) {
         String s = readAll(this.in);
         if (null == s) {
            return null;
         }
         this.tables = new Vector();
         int[] pos = new int[1];
         while (skip(s, pos) < s.length()) {
            this.tables.addElement(group(s, pos));
         }
      }
      return (Vector) this.tables.elementAt(k);
   }

   /** Skips separators and comments; returns the index of the next item. */
   private static int skip(String s, int[] pos) {
      int p = pos[0];
      while (p < s.length()) {
         char ch = s.charAt(p);
         if (ch == '#') {
            while (p < s.length() && s.charAt(p) != '\n') {
               p++;
            }
         } else if (ch <= ' ' || ch == ',') {
            p++;
         } else {
            break;
         }
      }
      return pos[0] = p;
   }

   /** Reads the group opening at pos: a Vector of Short and Vector items. */
   private static Vector group(String s, int[] pos) {
      if (s.charAt(pos[0]) != '{') {
         throw new IllegalArgumentException("'{' expected at " + pos[0]);
      }
      pos[0]++;
      Vector v = new Vector();
      while (s.charAt(skip(s, pos)) != '}') {
         if (s.charAt(pos[0]) == '{') {
            v.addElement(group(s, pos));
         } else {
            int p = pos[0] + 1;
            while (p < s.length() && s.charAt(p) >= '0' && s.charAt(p) <= '9') {
               p++;
            }
            v.addElement(new Short(Short.parseShort(s.substring(pos[0], p))));
            pos[0] = p;
         }
      }
      pos[0]++;
      return v;
   }

   private static short[] row(Vector v) {
      short[] r = new short[v.size()];
      for (int i = 0; i < r.length; i++) {
         r[i] = ((Short) v.elementAt(i)).shortValue();
      }
      return r;
   }

   private static short[][] table2(Vector v) {
      short[][] r = new short[v.size()][];
      for (int i = 0; i < r.length; i++) {
         r[i] = row((Vector) v.elementAt(i));
      }
      return r;
   }

   private static short[][][] table3(Vector v) {
      short[][][] r = new short[v.size()][][];
      for (int i = 0; i < r.length; i++) {
         r[i] = table2((Vector) v.elementAt(i));
      }
      return r;
   }

   /** The whole stream as UTF-8 text, or null when the stream is null or fails; closes it. */
   static String readAll(InputStream in) {
      if (null == in) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
         }
         in.close();
         return new String(out.toByteArray(), "UTF-8");
      } catch (IOException e) {
         return null;
      }
   }
}
