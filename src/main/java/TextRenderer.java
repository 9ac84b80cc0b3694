/**
 * Paints a TextEditor as a filled box, using the focus colour when focused, with a border. The
 * first text buffer is drawn inside a clip narrowed by the padding and shifted left when the text
 * up to the cursor is too wide. A caret blinks on a static frame counter shared by all renderers.
 * Preferred width and height are reported as well.
 */
public final class TextRenderer extends ScreenHandler {
    // Frame counter that makes the caret blink
    private static int index = 0;

    public final void paint(Widget widget) {
        TextEditor textEditor = (TextEditor) widget;
        int x = textEditor.getX();
        int y = textEditor.getY();
        int width = textEditor.getWidth();
        int height = textEditor.getHeight();
        int padding = textEditor.padding + TextEditor.margin;
        int cursor = textEditor.cursor;
        int caret = textEditor.getCaret();
        int markPos = textEditor.getMarkPos();
        int cellWidth = textEditor.getCellWidth();
        StringBuffer[] buffers = textEditor.getBuffers();
        if (textEditor.focused) {
            Graphics.setColor(Graphics.focusedColor);
        } else {
            Graphics.setColor(Graphics.backgroundColor);
        }
        Graphics.fillRect(x, y, width, height);
        Graphics.setColor(Graphics.borderColor);
        Graphics.drawRect(x, y, width - 1, height - 1);
        // Only the text up to and including the cursor is measured, so cursor + 1 must not exceed
        // the buffer length.
        String substring = buffers[0].toString().substring(0, cursor + 1);
        Graphics.saveClip();
        Graphics.clipRect((x + padding), y, width - (padding << 1), height - 1);
        short textWidth = Graphics.stringWidth(substring, Fonts.textFont);
        short caretX = Graphics.stringWidth(buffers[0].toString().substring(0, caret >= 0 ? caret : markPos + 1), Fonts.textFont);
        // Scroll the text left when it does not fit into the field
        int scrollOffset = width - ((padding << 1) + (padding >> 1)) - textWidth;
        // Example: width 100 and padding 8 leave 100 - 20 = 80; text 95 wide gives -15, so the
        // drawing moves 15 pixels left.
        if (scrollOffset < 0) {
            Graphics.translate(scrollOffset, 0);
        }
        Graphics.drawString(buffers[0].toString(), (short) (textEditor.getX() + padding), (short) (textEditor.getY() + height / 2), Graphics.anchorMiddle, false, Fonts.textFont);
        // The caret shows during the first half of each cycle of cellWidth frames; with 10, frames
        // 0 to 4 show it and frames 5 to 9 hide it.
        if (textEditor.focused && textEditor.getCellWidth() > 0 && index < cellWidth >> 1) {
            Graphics.drawString(TextEditor.separator, (short) (caretX + textEditor.getX() + padding), (short) (textEditor.getY() + height / 2), Graphics.anchorMiddle, false, Fonts.textFont);
        }
        if (index == cellWidth - 1) {
            index = 0;
        } else {
            index++;
        }
        if (scrollOffset < 0) {
            Graphics.translate(-scrollOffset, 0);
        }
        Graphics.restoreClip();
    }

    public final boolean isTransparent(Widget widget) {
        return false;
    }

    public final int getPreferredWidth(Widget widget) {
        int i = Graphics.FULL_WIDTH;
        int offsetX = ((TextEditor) widget).getOffsetX();
        // Dirty widgets report offsetX; all others report the full width.
        if (widget.isDirty()) {
            i = offsetX;
        }
        return i;
    }

    public final int getPreferredHeight(Widget widget) {
        int lineHeight = Graphics.fontHeight(Fonts.textFont) * 100 / 100;
        return lineHeight + (widget.padding << 1);
    }
}
