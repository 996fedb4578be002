import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page loader. A page (/ui/*.uid) is UTF-8 text, one widget per line:
 *
 *    kind id x y w h text
 *
 * Fields are split at spaces or tabs; text is the rest of the line and may hold spaces or be
 * empty. Blank lines and lines starting with # are skipped. x, y, w, h are pixels on the page,
 * which covers the screen (setSize) from 0,0. The kind is the id without its number:
 *    label    labelN     TextLabel;   text is the caption
 *    progress progressN  ProgressBar; text is the percent as a whole number (not clamped; any
 *                                     other text gives 10)
 *    textbox  textboxN   TextList;    text is its rows, separated by commas
 *    button   buttonN    TextButton;  text is the command sent on fire, or command|caption
 *    field    fieldN     BlinkingField; text is the initial text
 *    grid     gridN      GridMenu;    text is "rows,columns,footer height,", each number ended
 *                                     by a comma; empty text keeps 3 rows, 3 columns, no footer
 * A line "fill RRGGBB" gives the page a backdrop of that one colour, painted under its widgets.
 * The page is a MenuList holding the widgets in file order (at most 128). Buttons, fields and
 * grids take the focus, in file order; arrows move it, fire sends the focused widget's command,
 * LSOFT/RSOFT send "LSOFT"/"RSOFT" (PageLoadListener gives the widgets the screen).
 */
public final class ScreenUtil {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private static PageLoadListener listener;
   // the screen whose field was attached last
   static GameScreen host;

   public static ScreenUtil init(GameScreen screen) {
      bind(screen);
      return new ScreenUtil();
   }

   public static void setSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   public static void setListener(PageLoadListener pageListener) {
      listener = pageListener;
   }

   public static void bind(GameScreen screen) {
      host = screen;
   }

   public final Widget loadPage(String path) {
      String src = ResourceReader.readAll(getClass().getResourceAsStream(path));
      if (null == src) {
         return null;
      }
      MenuList page = new MenuList(path, 0, 0, screenWidth, screenHeight);
      listener.widgetLoaded(page);
      String[] f = new String[7];
      // a byte order mark is skipped
      int start = src.startsWith("\uFEFF") ? 1 : 0;
      while (start < src.length()) {
         int end = src.indexOf('\n', start);
         if (end < 0) {
            end = src.length();
         }
         String line = src.substring(start, end).trim();
         start = end + 1;
         if (line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }
         int p = 0;
         for (int k = 0; k < 6; k++) {
            while (p < line.length() && line.charAt(p) <= ' ') {
               p++;
            }
            int q = p;
            while (q < line.length() && line.charAt(q) > ' ') {
               q++;
            }
            f[k] = line.substring(p, q);
            p = q;
         }
         f[6] = line.substring(p).trim();
         if (f[0].equals("fill")) {
            Image back = Image.createImage(screenWidth, screenHeight);
            Graphics bg = back.getGraphics();
            bg.setColor(Integer.parseInt(f[1], 16));
            bg.fillRect(0, 0, screenWidth, screenHeight);
            page.setImage(back);
            continue;
         }
         int x = Integer.parseInt(f[2]);
         int y = Integer.parseInt(f[3]);
         int w = Integer.parseInt(f[4]);
         int h = Integer.parseInt(f[5]);
         String text = f[6];
         Widget wid;
         if (f[0].equals("label")) {
            wid = new TextLabel(text, x, y, w, h);
         } else if (f[0].equals("progress")) {
            wid = new ProgressBar(f[1], x, y, w, h);
         } else if (f[0].equals("textbox")) {
            wid = new TextList(f[1], text, x, y, w, h);
         } else if (f[0].equals("button")) {
            int bar = text.indexOf('|');
            wid = new TextButton(bar < 0 ? text : text.substring(0, bar), x, y, w, h);
            text = text.substring(bar + 1);
            wid.setSelectable(true);
         } else if (f[0].equals("field")) {
            wid = new BlinkingField(f[1], text, x, y, w, h);
         } else if (f[0].equals("grid")) {
            wid = new GridMenu(f[1], x, y, w, h, 0, 0, 0);
            wid.setSelectable(true);
         } else {
            continue;
         }
         wid.name = f[1];
         wid.setText(text);
         wid.setVisible(true);
         listener.widgetLoaded(wid);
         page.addItem(wid);
      }
      page.refresh();
      return page;
   }
}
