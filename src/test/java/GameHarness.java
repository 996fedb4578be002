import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, stops the canvas's own game thread and
 * lets a test run frames itself: each frame is game.update() and a paint into a 240x320 image, as
 * GameScreen2.run does. Keys and taps go through the canvas's own handlers.
 */
final class GameHarness {
   static GameScreen2 canvas;
   GameState game;
   Image screen;

   private static synchronized GameScreen2 start() throws Exception {
      if (canvas == null) {
         Thread t = new Thread(new Runnable() {
            public void run() {
               Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            }
         });
         t.setDaemon(true);
         t.start();
         for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Displayable d = m == null ? null : Display.getDisplay(m).getCurrent();
            if (d instanceof GameScreen2) {
               canvas = (GameScreen2) d;
            }
         }
         canvas.stopLoop();
         Thread.sleep(300);
      }
      return canvas;
   }

   /** A fresh game on empty record stores, as on a new phone. */
   GameHarness() throws Exception {
      this(true);
   }

   /** A fresh game; clean=false keeps the saved records of an earlier game. */
   GameHarness(boolean clean) throws Exception {
      start();
      this.screen = Image.createImage(240, 320);
      if (clean) {
         ((MemoryRecordStoreManager) ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager()).deleteStores();
      }
      this.game = new GameState(canvas);
      canvas.game = this.game;
      canvas.showNotify();
   }

   void frames(int n) {
      Graphics g = this.screen.getGraphics();
      for (int i = 0; i < n; i++) {
         this.game.update();
         canvas.paint(g);
      }
   }

   void key(int code) {
      canvas.keyPressed(code);
      this.frames(1);
      canvas.keyReleased(code);
      this.frames(1);
   }

   void tap(int x, int y) {
      canvas.pointerPressed(x, y);
      this.frames(1);
      canvas.pointerReleased(x, y);
      this.frames(1);
   }

   void hold(int key, int frames) {
      canvas.keyPressed(key);
      this.frames(frames);
      canvas.keyReleased(key);
      this.frames(1);
   }

   /** Each key in turn, with 10 frames after it. */
   void keys(int... codes) {
      for (int c : codes) {
         this.key(c);
         this.frames(10);
      }
   }

   /** Fire (talk pages) until play runs on the stage with no talk open. */
   boolean fireTo(int chapter, int stage) {
      for (int i = 0; i < 100; i++) {
         if (this.game.chapter == chapter && this.game.stage == stage && !this.game.talking) {
            return true;
         }
         this.key(-5);
         this.frames(13);
      }
      return false;
   }

   static Object get(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static String text(Widget page, String id) {
      return page.getLabel(id).text;
   }

   /** Runs frames until the chapter is the one wanted, at most limit frames. */
   boolean until(int chapter, int limit) {
      for (int i = 0; i < limit && this.game.chapter != chapter; i++) {
         this.frames(1);
      }
      return this.game.chapter == chapter;
   }

   /** From the start: splash, the music prompt answered yes, the title menu. */
   GameHarness toTitle() {
      this.until(23, 100);
      this.key(-6);
      this.until(4, 100);
      return this;
   }

   /** From the title into the village (stage 31), as the tutorial's end and Continue do. */
   GameHarness toVillage() {
      this.toTitle();
      this.game.stage = 31;
      this.game.chapter = 2;
      this.game.boostFlag = 0;
      this.until(13, 200);
      return this;
   }

   /** Walks right into NPC npc's trigger and releases Up there, which marks it for a talk. */
   void walkTo(int npc) {
      canvas.keyPressed(-4);
      for (int i = 0; i < 200 && !(this.game.inTrigger && this.game.triggerId == npc); i++) {
         this.frames(1);
      }
      canvas.keyReleased(-4);
      this.frames(10);
      this.key(-1);
      this.frames(20);
   }
}
