import static org.junit.Assert.*;
import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, sound, help, about, exit and pause; the rules: volume steps of 20 within 0 and 100,
 * no music while the game is hidden.
 */
public final class MenuJobsTest {
   /** White pixels on screen row y: a bar's fill length (200 wide, border 2: 199 * percent / 100). */
   private static int lit(GameHarness h, int y) {
      int[] row = new int[240];
      h.screen.getRGB(row, 0, 240, 0, y, 240, 1);
      int n = 0;
      for (int i = 0; i < 240; i++) {
         n += (row[i] & 0xffffff) == 0xffffff ? 1 : 0;
      }
      return n;
   }

   private static int helpTop() throws Exception {
      Field f = GameScreen2.class.getDeclaredField("topIndex");
      f.setAccessible(true);
      return f.getInt(GameHarness.canvas);
   }

   @Test
   public void loadingBarFillsThenTheTitleIconsFollowTheCursor() throws Exception {
      GameHarness h = new GameHarness();
      assertTrue(h.until(23, 100));
      h.tap(10, 305); // 是, the left soft key's touch area
      assertEquals(22, h.game.chapter);
      int bar = lit(h, 176);
      assertEquals(199 * (h.game.flags[0] * 100 / 12) / 100, bar);
      h.frames(3);
      assertTrue(lit(h, 176) > bar);
      assertTrue(h.until(4, 20));
      Widget menu = h.game.gameScreen.titlePage;
      assertSame(h.game.titleImages[1], menu.getLabel("label2").image);
      h.key(-4); // no saved game: 继续 is passed over
      assertEquals(2, h.game.flags[1]);
      assertNull(menu.getLabel("label2").image);
      assertSame(h.game.titleImages[4], menu.getLabel("label6").image);
   }

   @Test
   public void soundPageStepsTheVolumeTheMusicPlaysAt() throws Exception {
      GameHarness h = new GameHarness();
      assertTrue(h.until(23, 100));
      h.key(-7); // 否: no music
      assertTrue(h.until(4, 100));
      assertEquals(0, h.game.renderer.getVolume());
      h.key(-4);
      h.key(-5);
      assertEquals(5, h.game.chapter);
      assertEquals(0, lit(h, 136));
      h.key(-4);
      assertEquals(20, h.game.renderer.getVolume());
      assertEquals(39, lit(h, 136));
      h.tap(215, 305); // back, the right soft key's touch area
      assertEquals(4, h.game.chapter);
      assertEquals(20, h.game.renderer.getVolume());
   }

   @Test
   public void volumeStepsOf20StopAt0And100() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.key(-4);
      h.key(-5);
      h.keys(-4, -4, -4, -4, -4, -4);
      assertEquals(100, h.game.renderer.getVolume());
      int[] down = {80, 60, 40, 20, 0, 0};
      for (int i = 0; i < down.length; i++) {
         h.key(-3);
         assertEquals(down[i], h.game.renderer.getVolume());
      }
   }

   @Test
   public void hidingTheGameKeepsTheRunLoopFromStartingATrackThatIsLoadedButNotPlaying() throws Exception {
      GameHarness h = new GameHarness().toVillage(); // the village load loads a track; the loop would start it
      GameScreen2 c = GameHarness.canvas;
      assertNotNull(GameHarness.get(c, "player"));
      assertEquals(Boolean.FALSE, GameHarness.get(c, "musicPlaying"));
      c.hideNotify();
      assertNull(GameHarness.get(c, "player"));
      assertEquals(1, GameHarness.get(c, "musicPlayState")); // state 1: the loop starts no music
      c.showNotify();
      assertEquals(0, GameHarness.get(c, "musicPlayState"));
   }

   @Test
   public void helpPageShowsTheControlTextPageByPage() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.keys(-4, -4);
      h.tap(10, 305);
      assertEquals(6, h.game.chapter);
      h.key(-1); // up on the first page stays there
      assertEquals(0, helpTop());
      int text = 0;
      for (int y = 40; y < 200; y++) {
         text += lit(h, y);
      }
      assertTrue(text > 0);
      h.keys(-2, -2); // 14 rows, 9 a page: the second down has nothing more
      assertEquals(9, helpTop());
      h.key(-1);
      assertEquals(0, helpTop());
      h.key(-7);
      assertEquals(4, h.game.chapter);
   }

   @Test
   public void aboutPageShowsItsText() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.keys(-3, -3); // left wraps from 开始 to 退出, then 关于
      h.key(-5);
      assertEquals(7, h.game.chapter);
      assertEquals("客服电话：,4000000000,010-00000000,", h.game.gameScreen.mainPage.getLabel("textbox0").label);
      h.key(-7);
      assertEquals(4, h.game.chapter);
   }

   @Test
   public void exitOnTheTitleMenuEndsTheProgram() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.key(-3);
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
      h.key(-5);
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
      Thread.sleep(500); // the emulator hides the canvas; that passes before the next test starts
   }

   @Test
   public void pauseContinuesOpensMusicAndHelpReturnsAndQuitsToTheTitle() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.key(-5); // new game: the story, then the tutorial stage
      assertTrue(h.until(3, 100));
      h.frames(300);
      assertTrue(h.fireTo(13, 37));
      h.key(-7); // the tutorial stage has no pause
      assertEquals(13, h.game.chapter);
      GameHarness.canvas.keyPressed(-4);
      h.frames(80);
      GameHarness.canvas.keyReleased(-4);
      assertTrue(h.until(3, 300));
      assertTrue(h.fireTo(13, 31));
      h.tap(215, 305);
      assertEquals(14, h.game.chapter);
      h.key(-5); // 继续
      assertEquals(13, h.game.chapter);
      h.key(-7);
      h.keys(-2, -2, -2, -2);
      h.key(-5); // 音乐
      assertEquals(5, h.game.chapter);
      h.key(-7);
      assertEquals(14, h.game.chapter);
      h.keys(-2, -2, -2, -2, -2);
      h.key(-5); // 帮助
      assertEquals(6, h.game.chapter);
      h.key(-7);
      assertEquals(14, h.game.chapter);
      h.keys(-2, -2, -2);
      h.key(-5); // 返回 is a paid order the stand-in never sells: its page opens
      assertEquals(29, h.game.chapter);
      assertEquals(4, h.game.smsPurchase.orderType);
      h.key(-7);
      assertEquals(14, h.game.chapter);
      h.keys(-2, -2, -2);
      h.key(-5); // 退出: loading, then the title menu
      assertEquals(20, h.game.chapter);
      assertTrue(h.until(4, 20));
   }
}
