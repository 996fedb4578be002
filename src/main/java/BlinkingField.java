/*
 * A selectable single-line field that shows its text through an inner TextLabel covering the same
 * bounds. In mode 1 it also draws a vertical cursor just past the end of the text, and the cursor
 * blinks as the field is repainted. setText keeps the cached text width and the label in step.
 * attach and onSelect pass focus state between the field and the ItemContainer that owns it.
 */
import javax.microedition.lcdui.Graphics;

public final class BlinkingField extends Widget {

    private TextLabel textWidget;

    private int textWidth;

    private int blinkTick;

    GameScreen menuHost;

    public BlinkingField(String s, String s1, int i, int j, int k, int l) {
        blinkTick = 0;
        name = s;
        text = s1;
        // The width is cached in pixels so that paint can place the cursor right after the last
        // character without measuring the text again.
        textWidth = ResourceReader.stringWidth(s1);
        textWidget = new TextLabel(s1, i, j, k, l);
        textWidget.setVisible(true);
        x = i;
        y = j;
        width = k;
        height = l;
        setSelectable(true);
    }
    
    public final void setStyle(int i) {
        style = (byte)i;
        textWidget.setStyle(i);
    }
    
    protected final void attach(ItemContainer container) {
        this.container = container;
        setState(2);
    	ScreenUtil.bind(menuHost);
    }

    public final void setText(String text) {
        super.setText(text);
        this.text = text;
        textWidth = ResourceReader.stringWidth(this.text);
        textWidget.setText(text);
    }

    protected final void onSelect() {
    	// Reports state 2 to the owning container before returnToParent, which is the same state
    	// that attach gave this field on entry.
    	container.onStateChanged(2);
    	returnToParent();
    }

    public final void paint(Graphics g, int i, int j) {
        // blinkTick counts paint calls, so the blink rate follows the repaint rate and not the
        // clock.
        blinkTick++;
        super.paintBackground(g, i, j);
        switch (mode) {
        case 1: 
            g.setColor(focusColor);
            // The cursor is drawn only when the remainder is 13 to 23, which is 11 frames out of
            // every 24.
            if (blinkTick % 24 > 12) {
                // The cursor is cursorHeight tall and centred vertically. It sits borderWidth
                // pixels past the end of the text, measured from the field's own origin plus the
                // parent offset.
                g.drawLine(x + i + textWidth + borderWidth, y + j
                        + ((height - cursorHeight) / 2), x + i
                        + textWidth + borderWidth, y + j
                        + ((height - cursorHeight) / 2) + cursorHeight);
            }
            break;
        }
        textWidget.setTextColor(textColor);
        textWidget.paint(g, i, j);
        super.paintOverlay(g, i, j);
    }
}
