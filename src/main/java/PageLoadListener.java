/**
 * Handed to ScreenUtil.setListener by the screen. The loader passes it every widget it builds, and
 * it gives the widget the screen whose handleCommand receives the page's commands ("LSOFT",
 * "RSOFT", button commands such as "继续").
 */
public final class PageLoadListener {
   private GameScreen screen;

   public PageLoadListener(GameScreen screen) {
      this.screen = screen;
   }

   public final void widgetLoaded(Widget w) {
      if (w instanceof TextButton) {
         ((TextButton)w).setListener(this.screen);
      } else if (w instanceof GridMenu) {
         ((GridMenu)w).setListener(this.screen);
      } else if (w instanceof MenuList) {
         ((MenuList)w).setListener(this.screen);
      } else if (w instanceof BlinkingField) {
         ((BlinkingField)w).menuHost = this.screen;
      }
   }
}
