/*
 * Shows a block of text as a scrolling list of rows. The text is split at commas, each piece is
 * wrapped to the list width, and every wrapped line becomes a TextItem row. paint keeps the
 * focused row inside a window of rowsPerPage rows and draws only that window, one row height
 * apart, with a proportional scroll bar when scrolling is enabled. The constructor and setText
 * both rebuild all rows from scratch, so no rows carry over between texts.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends Layout {
    private int paintCount;
    /**
     * Exclusive end of the rows drawn by the last paint, clamped to itemCount.
     */
    private int visibleEnd;
    /**
     * Index of the first row drawn; paint moves it so that focusIndex stays on screen.
     */
    private int scrollOffset;
    private int scrollBarWidth;
    /**
     * How many rows fit in the height once padding is removed, stored as a byte.
     */
    private byte rowsPerPage;

    public ScrollableList(String title, String text, int x, int y, int w, int h) {
        paintCount = 0;
        rowsPerPage = 0;
        scrollBarWidth = padding;
        scrollOffset = 0;
        visibleEnd = 0;
        this.title = title;
        helpText = text;
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        // Example: h = 100, padding = 4 and lineHeight = 12 give (100 - 8) / 16 = 5 rows per page.
        rowsPerPage = (byte)((h - 2 * padding) / (lineHeight + padding));
        // buildItems only turns text that is followed by a comma into rows, so a trailing comma
        // is added here as in setText.
        if (!helpText.endsWith(","))
            helpText = helpText + ",";
        buildItems(helpText);
        setVisible(true);
    }

    public final void setText(String text) {
        if (!text.endsWith(","))
            text = text + ",";
        super.setText(text);
        helpText = text;
        // Rebuilding drops all earlier rows and restarts itemCount and row indices at zero.
        buildItems(helpText);
    }

    public final void setMode(int mode) {
        this.mode = (byte)mode;
        // Passes the new mode to every existing row; buildItems gives rows built later the current
        // mode.
        for (int i = 0; i < itemCount; i++)
            items[i].setMode(mode);

    }

    private void buildItems(String text) {
        // A fresh array is made on each build, so earlier rows are dropped; rows beyond capacity
        // are skipped below with a printed message.
        items = new Layout[128];
        itemCount = nextIndex = 0;
        int start = 0;
        // Each comma ends one entry, so characters after the last comma never become rows.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ',')
                continue;
            String line = text.substring(start, i);
            int maxWidth = width - 16;
            String remaining = line;
            // Every character counts as lineHeight wide. With width 76 and lineHeight 12 the limit
            // is 60: five characters fit, because 60 is not over 60, and the sixth breaks the line
            // at index 5.
            int limit = maxWidth;
            String breakLines[] = new String[128];
            int nbreak = 0;
            do {
                int breakIndex = 0;
                int pos = 0;
                int lineWidth = 0;
                do {
                    if (pos >= remaining.length())
                        break;
                    // A newline forces a break; breakIndex points past it, so the newline is left
                    // out of both the row and the remainder.
                    if (remaining.charAt(pos) == '\n') {
                        breakIndex = pos + 1;
                        break;
                    }
                    // every character is counted as lineHeight wide
                    if ((lineWidth += lineHeight) > limit) {
                        breakIndex = pos;
                        break;
                    }
                    pos++;
                } while (true);
                // breakIndex 0 means the rest fits, or that the very first character already
                // overflows. Either way the rest becomes the last piece, and every piece of this
                // entry is turned into a row.
                if (breakIndex == 0) {
                    breakLines[nbreak++] = remaining;
                    String results[] = new String[nbreak];
                    System.arraycopy(breakLines, 0, results, 0, nbreak);
                    String subLines[] = results;
                    for (int j = 0; j < subLines.length; j++) {
                        String subLine = subLines[j];
                        if (itemCount > capacity - 1) {
                            System.out.println("Item index too large.");
                            continue;
                        }
                        // Every row is placed at the list's y; paint offsets each row by its
                        // window position times its height, lineHeight + padding.
                        items[itemCount] = new TextItem(subLine, x + padding / 2, y, width - padding - scrollBarWidth, lineHeight + padding);
                        items[itemCount].setEnabled(false);
                        items[itemCount].setSelectable(true);
                        items[itemCount].setText(subLine);
                        items[itemCount].setMode(mode);
                        items[itemCount].setAccentColor(accentColor);
                        items[itemCount].setBorderColor(highlightColor);
                        items[itemCount].setTextColor(textColor);
                        items[itemCount].setFont(itemFont);
                        items[itemCount].setStyle(style);
                        items[itemCount].setVisible(true);
                        // Only selectable rows are numbered, and every row is made selectable just
                        // above, so index equals the row's position.
                        if (items[itemCount].isSelectable())
                            items[itemCount].index = nextIndex++;
                        itemCount++;
                        rows = itemCount;
                    }

                    break;
                }
                String buf;
                // Strips the newline that caused the break; a newline at position 0 yields an
                // empty row.
                if (remaining.charAt(breakIndex - 1) == '\n')
                    buf = remaining.substring(0, breakIndex - 1);
                else
                    buf = remaining.substring(0, breakIndex);
                breakLines[nbreak++] = buf;
                remaining = remaining.substring(breakIndex, remaining.length());
            } while (true);
            start = i + 1;
        }

    }

    protected final void onReset() {
    }

    protected final void setHost(Navigator host) {
        this.host = host;
        // Attaching to a host switches to border style 2, which paint draws as a filled
        // background.
        setBorderStyle(2);
    }

    protected final void onSelect() {
        // Selecting the list navigates the host with 2 and then closes the list.
        host.navigate(2);
        close();
    }

    public final void paint(Graphics g, int sx, int sy) {
        paintCount++;
        super.paintFrame(g, sx, sy);
        switch (borderStyle) {
        case 1: // '\001'
            g.setColor(highlightColor);
            g.drawRect((x + sx) - 1, (y + sy) - 1, width + 2, height + 2);
            break;

        case 2: // '\002'
            if (!hidden) {
                g.setColor(textColor);
                g.fillRect(x + sx, y + sy, width, height);
            }
            break;
        }
        // Each paint marks all rows selectable and then marks the focused row not selectable, so
        // only the focused row differs.
        if (!hidden) {
            for (int i = 0; i < itemCount; i++)
                items[i].setSelectable(true);

            if (focusIndex < itemCount)
                items[focusIndex].setSelectable(false);
        }
        // Scrolls only as far as needed to show focusIndex. With rowsPerPage 5, scrollOffset 0 and
        // focus 6, the offset becomes 2 and rows 2 to 6 are drawn.
        if (focusIndex > (scrollOffset + rowsPerPage) - 1)
            scrollOffset = ((focusIndex + 1) - rowsPerPage);
        else
        if (focusIndex < scrollOffset)
            scrollOffset = focusIndex;
        visibleEnd = scrollOffset + rowsPerPage;
        if (visibleEnd > itemCount)
            visibleEnd = itemCount;
        for (int i = scrollOffset; i < visibleEnd; i++) {
            items[i].setFont(itemFont);
            items[i].paint(g, sx, sy + padding / 2 + (i - scrollOffset) * items[i].height);
        }

        if (scrollEnabled) {
            g.setColor(accentColor);
            g.drawRect((x + sx + width) - scrollBarWidth - 1, y + sy, scrollBarWidth + 1, height);
            // Thumb top and length are the share of rows above and inside the window, scaled to
            // height - 3. For example, 20 rows with offset 5, 5 visible and height 103 give a top
            // of 25 and a length of 25.
            g.fillRect((x + sx + width) - scrollBarWidth + 1, (y + sy) - 1 + 3 + (scrollOffset * (height - 3)) / itemCount, scrollBarWidth - 2, ((visibleEnd - scrollOffset) * (height - 3)) / itemCount);
            g.setColor(accentColor);
            g.drawRect(x + sx, y + sy, width, height);
        }
    }
}
