/*
 * A horizontal bar that fills part of its inner area in textColor. The filled share is a
 * percentage parsed from the text given to setText, and text that fails to parse gives 10.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

    private int percent;

    public ProgressBar(String s, int i, int j, int k, int l) {
        percent = 0;
        name = s;
        x = i;
        y = j;
        width = k;
        height = l;
        setText("10");
    }
    
    public final void setText(String percent) {
        try {
            this.percent = Integer.parseInt(percent);
        }
        catch(Exception ignored) {
            this.percent = 10;
        }
    }

    public final void paint(Graphics g, int i, int j) {
        super.paintBackground(g, i, j);
        g.setColor(textColor);
        // The fill starts half a border in from the edge, and its width scales with percent. For
        // example, width 101, borderWidth 2 and percent 50 give (101-2+1)*50/100 = 50 pixels.
        g.fillRect(x + i + (borderWidth >> 1), y + j
                + (borderWidth >> 1), (width - borderWidth + 1) * percent
                / 100, height - borderWidth + 1);
        super.paintOverlay(g, i, j);
    }
}
