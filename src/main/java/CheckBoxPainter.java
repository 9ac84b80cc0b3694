/**
 * Draws a checkable item as a filled background in the focused or normal colour, a square box
 * crossed by two diagonals when checked, and truncated text to its right. The box side is four
 * fifths of the item height, and both the text height and the preferred height use the font at
 * index Fonts.textFont.
 */
public final class CheckBoxPainter extends ScreenHandler {
    public final void paint(Widget item) {
        CheckableMenuItem checkableMenuItem = (CheckableMenuItem) item;
        int x = checkableMenuItem.getX() + 4;
        int y = checkableMenuItem.getY();
        int width = checkableMenuItem.getWidth();
        int height = checkableMenuItem.getHeight();
        // Height 20 gives a 16-pixel box, placed 2 pixels below y so it is vertically centred.
        int boxSize = (checkableMenuItem.getHeight() << 2) / 5;
        int boxY = y + ((height - boxSize) / 2);
        if (checkableMenuItem.focused) {
            Graphics.setColor(Graphics.focusedFillColor);
        } else {
            Graphics.setColor(Graphics.fillColor);
        }
        Graphics.fillRect(x, y, width, height);
        Graphics.setColor(Graphics.boxColor);
        Graphics.drawRect(x, boxY, boxSize - 1, boxSize - 1);
        if (checkableMenuItem.checked) {
            Graphics.drawLine(x + 2, boxY + 2, x + boxSize - 3, boxY + boxSize - 3);
            Graphics.drawLine(x + 2, boxY + boxSize - 3, x + boxSize - 3, boxY + 2);
        }
        // The text starts one item height plus 4 to the right of x and is truncated to the room
        // from textX to the item's right edge.
        int textX = x + (height + 4);
        int textY = y + (height - Graphics.fontHeight(Fonts.textFont) >> 1);
        String text = checkableMenuItem.label;
        String shown = Graphics.truncate(text, checkableMenuItem.getX() + width - textX, checkableMenuItem.name, Fonts.textFont);
        Graphics.drawString(shown, textX, textY, Graphics.TOP_LEFT, false, Fonts.textFont);
    }

    public final int getPreferredWidth(Widget item) {
        return Graphics.itemWidth;
    }

    public final int getPreferredHeight(Widget item) {
        return Graphics.fontHeight(Fonts.textFont) * 100 / 100;
    }
}
