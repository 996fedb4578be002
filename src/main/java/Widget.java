import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every widget and of every page. A page is the MenuList that ScreenUtil.loadPage builds;
 * its children sit in items. States set by setState: 0 idle, 1 focused (a container in state 1
 * forwards keys to its focused child), 2 active (attached; a container in state 2 handles keys
 * itself).
 */
public class Widget {
   int x;
   int y;
   int width;
   int height;
   String name;
   String text;
   // the copy of text that paint draws
   String label;
   // sent when the widget fires; a page sends it before LSOFT/RSOFT
   String command = "";
   boolean flag;
   boolean visible;
   boolean selectable;
   boolean enabled;
   boolean scrollable;
   boolean locked;
   Image image;
   Widget[] items;
   int itemCount;
   int maxItems = 128;
   // selectable children are numbered 0..nextIndex-1 in index
   int nextIndex;
   int index;
   int itemId;
   // focused selectable child (page), or selected row/cell
   int selIndex;
   byte rowCount;
   byte columnCount;
   byte style;
   int mode;
   int pageMode;
   int textColor = 0xffffff;
   int focusColor = 0xffff00;
   int fillColor = 0x204080;
   int accentColor = 0xffffff;
   Font font = Font.getDefaultFont();
   int borderWidth = 2;
   int cursorHeight = 12;
   int padding = 4;
   int charWidth = 12;
   ItemContainer container;

   public void setText(String text) {
      this.text = text;
      this.label = text;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void setSelectable(boolean selectable) {
      this.selectable = selectable;
   }

   public boolean isSelectable() {
      return this.selectable;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setState(int state) {
      this.mode = state;
   }

   public void setStyle(int style) {
      this.style = (byte)style;
   }

   public void setTextColor(int color) {
      this.textColor = color;
   }

   public void setFocusColor(int color) {
      this.focusColor = color;
   }

   public void setFillColor(int color) {
      this.fillColor = color;
   }

   public void setAccentColor(int color) {
      this.accentColor = color;
   }

   public void setFont(Font font) {
      this.font = font;
   }

   // child by its .uid id, or null
   public Widget getLabel(String id) {
      for (int i = 0; i < this.itemCount; i++) {
         if (id.equals(this.items[i].name)) {
            return this.items[i];
         }
      }
      return null;
   }

   public void paint(Graphics g, int dx, int dy) {
      this.paintBackground(g, dx, dy);
      this.paintOverlay(g, dx, dy);
   }

   public void paintBackground(Graphics g, int dx, int dy) {
      if (this.image != null) {
         g.drawImage(this.image, this.x + dx, this.y + dy, Graphics.LEFT | Graphics.TOP);
      }
   }

   // a focused widget gets a frame over its content
   public void paintOverlay(Graphics g, int dx, int dy) {
      if (this.mode == 1) {
         g.setColor(this.focusColor);
         g.drawRect(this.x + dx, this.y + dy, this.width - 1, this.height - 1);
      }
   }

   public void drawText(Graphics g, String s, int dx, int dy) {
      if (s != null) {
         g.setFont(this.font);
         g.setColor(this.textColor);
         g.drawString(s, this.x + dx + this.borderWidth, this.y + dy + this.borderWidth, Graphics.LEFT | Graphics.TOP);
      }
   }

   // key mask from the screen: up 1, down 2, left 4, right 8, fire 16, LSOFT 32, RSOFT 64
   public void handleInput(int mask) {
      this.handleKey(mask);
   }

   // arrows move the focus between the selectable children, fire activates this widget
   public void handleKey(int mask) {
      if (mask == 16) {
         this.activate();
      } else if (this.nextIndex > 0 && (mask == 1 || mask == 4)) {
         this.selIndex = (this.selIndex + this.nextIndex - 1) % this.nextIndex;
         this.refresh();
      } else if (this.nextIndex > 0 && (mask == 2 || mask == 8)) {
         this.selIndex = (this.selIndex + 1) % this.nextIndex;
         this.refresh();
      }
   }

   // puts the focus frame on the child at selIndex, after the screen changed fields
   public void refresh() {
      int focused = this.indexOfCursor(this.selIndex);
      for (int i = 0; i < this.itemCount; i++) {
         if (this.items[i].isSelectable() && this.items[i].mode != 2) {
            this.items[i].setState(i == focused ? 1 : 0);
         }
      }
   }

   // array position of the selectable child numbered cursor, or -1
   public int indexOfCursor(int cursor) {
      for (int i = 0; i < this.itemCount; i++) {
         if (this.items[i].isSelectable() && this.items[i].index == cursor) {
            return i;
         }
      }
      return -1;
   }

   public void activate() {
      this.onSelect();
   }

   protected void onSelect() {
   }

   protected void attach(ItemContainer container) {
      this.container = container;
      this.setState(2);
   }

   // leaves the active state, keeping the focus
   public void returnToParent() {
      this.setState(1);
   }
}
