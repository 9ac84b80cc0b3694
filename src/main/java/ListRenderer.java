/**
 * Draws a list widget and reports its preferred size. getPreferredHeight works out how many rows
 * fit and stores that count with setVisibleCount, and paint throws until that count is positive,
 * so a height query must come before the first paint. paint also forces padding to 1, which later
 * height queries then read. In scroll mode a window of rows starting at computeTopIndex() is
 * drawn; otherwise only that one row is shown, with both arrows.
 */
public final class ListRenderer extends ScreenHandler
{
    @Override
    public final void paint(final Widget widget) {
        final ItemList list = (ItemList)widget;
        list.padding = 1;

        final int x = list.getX();
        final int y = list.getY();
        final int width = list.getWidth();
        final int height = list.getHeight();
        final int spacing = list.getStartIndex();
        final int padding = list.padding;
        // Multiplying by 100 and dividing by 100 leaves the font height unchanged, so a 12-pixel
        // font with spacing 2 gives 14-pixel rows.
        final int rowHeight = Graphics.fontHeight(Fonts.textFont) * 100 / 100 + spacing;

        final String[] items = list.getItems();
        int visibleCount = list.getVisibleCount();
        if (visibleCount <= 0) {
            throw new IllegalArgumentException("the displayedLines  field is NOT initialized");
        }
        final int selected = list.getSelected();
        final int computeTopIndex = list.computeTopIndex();

        int rowY = y + padding;
        int displayedItems;
        // Near the end of the list the window shrinks: 10 items with top index 8 and 4 visible
        // rows show only 2.
        if (computeTopIndex + visibleCount < items.length) {
            displayedItems = visibleCount;
        }
        else {
            displayedItems = items.length - computeTopIndex;
        }
        // The background colour shows focus and, when focused, whether scroll mode is on.
        if (list.focused) {
            if (list.isScrollMode()) {
                Graphics.setColor(Graphics.COLOR_SCROLL);
            }
            else {
                Graphics.setColor(Graphics.COLOR_HIGHLIGHT);
            }
        }
        else {
            Graphics.setColor(Graphics.COLOR_UNFOCUSED);
        }
        Graphics.fillRect(x, y, width, height);
        Graphics.setColor(Graphics.COLOR_BORDER);
        Graphics.drawRect(x, y, width - padding, height - padding);
        // outside scroll mode only the top item is drawn
        for (int index = computeTopIndex; index < computeTopIndex + (list.isScrollMode() ? displayedItems : 1); index++) {
            // The selected row is highlighted only when the list is both focused and in scroll
            // mode.
            if (index == selected) {
                if (list.focused && list.isScrollMode()) {
                    Graphics.setColor(Graphics.COLOR_HIGHLIGHT);
                    Graphics.fillRect(x + padding, rowY, width - padding * 2, rowHeight + spacing);
                }
            }
            Graphics.saveClip();
            // The clip and the text width both leave out Graphics.widths[15] at the right edge;
            // the text starts 4 pixels in and is centred vertically in its row.
            Graphics.setClip(x, rowY, width - Graphics.widths[15], height + 1);
            final String s = items[index];
            final int textWidth = width - 4 - Graphics.widths[15];
            Graphics.drawString(Graphics.truncate(s, textWidth, list.name, list.getFontIndex()), x + 4, rowY + rowHeight / 2, Graphics.anchorMiddle, false, Fonts.textFont);
            rowY += rowHeight;
            Graphics.restoreClip();
        }
        // Outside scroll mode both arrows are always drawn; in scroll mode each arrow shows only
        // when rows lie beyond that edge.
        if (!list.isScrollMode() || computeTopIndex > 0) {
            Graphics.drawFrame(15, 0, x + width, y, Graphics.ARROW_UP, 0);
        }
        if (!list.isScrollMode() || computeTopIndex + displayedItems < items.length) {
            Graphics.drawFrame(15, 0, x + width, y + height, Graphics.ARROW_DOWN, 6);
        }
    }
    
    @Override
    public final int getPreferredWidth(final Widget widget) {
        // Full width unless isDirty() is true, in which case getOffsetX() is used.
        int n = Graphics.FULL_WIDTH;
        final ItemList list = (ItemList)widget;
        final int opcodeButtonB = list.getOffsetX();
        if (list.isDirty()) {
            n = opcodeButtonB;
        }
        return n;
    }
    
    @Override
    public final int getPreferredHeight(final Widget widget) {
        final ItemList list = (ItemList)widget;
        final int fontHeight = Graphics.fontHeight(Fonts.textFont) * 100 / 100;
        final int spacing = list.getStartIndex();
        final int padding = list.padding;
        final int rowHeight = fontHeight + spacing;

        if (list.isScrollMode()) {
            // Visible rows are the smallest of the rows that fit in the container, the page size
            // and the item count: a 100-pixel container with 14-pixel rows fits 7, so a page size
            // of 5 and 3 items give 3. An empty list gives 0, which makes paint throw.
            int min = Math.min(Math.min(list.getContainer().getHeight() / rowHeight, list.getPageSize()), list.getItems().length);
            list.setVisibleCount(min);
            // Each row's font height, plus spacing above every row and below the last, plus
            // padding on both sides: 3 rows of 12 with spacing 2 and padding 1 give 36 + 8 + 2 =
            // 46.
            int n2 = min * fontHeight + (min + 1) * list.getStartIndex();
            final int n3 = n2 + 2 * list.padding;
            return n3;
        }
        list.setVisibleCount(1);
        final int n3 = fontHeight + padding * 2 + spacing * 2;
        return n3;
    }
}
