import javax.microedition.lcdui.Graphics;

// 文本标签处理类，扩展自Widget基类
public final class TextLabel extends Widget {

   public TextLabel(String labelText, int xPos, int yPos, int widthVal, int heightVal) {
      // text and label both start as the same string, and paint draws label.
      this.text = labelText;// 父类所有text变量
      this.flag = false;
      this.x = xPos;// 父类所有x变量
      this.y = yPos;
      this.width = widthVal;
      this.height = heightVal;
      this.label = labelText;// 父类所有label变量
   }

   // 绘制文本标签方法
   public final void paint(Graphics g, int offsetX, int offsetY) {
      // Background first, then text, then overlay, so the text sits on the background and under
      // the overlay.
      this.paintBackground(g, offsetX, offsetY);
      this.drawText(g, this.label, offsetX, offsetY);
      this.paintOverlay(g, offsetX, offsetY);
   }
}
