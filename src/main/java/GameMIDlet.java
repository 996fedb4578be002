/*
 * Shows the game's canvas when the platform starts the MIDlet, and ends the program when destroy
 * is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口 MIDlet - 创建游戏画布并显示
public final class GameMIDlet extends MIDlet {
   private GameScreen2 screen;

   protected void startApp() {
      // startApp runs again after a pause, so the canvas made the first time is kept.
      if (this.screen == null) {
         this.screen = new GameScreen2(this);
      }
      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   // 退出游戏
   public void destroy() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
