public final class TextRenderer extends ScreenHandler {
    // Frame counter that makes the caret blink
    private static int index = 0;

    public final void handle(Widget widget) {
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
            Engine.setColor(Engine.focusedColor);
        } else {
            Engine.setColor(Engine.backgroundColor);
        }
        Engine.fillRect(x, y, width, height);
        Engine.setColor(Engine.borderColor);
        Engine.drawRect(x, y, width - 1, height - 1);
        // Requires cursor to be less than the text length.
        String substring = buffers[0].toString().substring(0, cursor + 1);
        Engine.saveClip();
        Engine.clipRect((x + padding), y, width - (padding << 1), height - 1);
        short textWidth = Engine.stringWidth(substring, Theme.selectedColor);
        // When caret is negative, falls back to markPos + 1.
        short caretX = Engine.stringWidth(buffers[0].toString().substring(0, caret >= 0 ? caret : markPos + 1), Theme.selectedColor);
        // Scroll the text left when it does not fit into the field
        int scrollOffset = width - ((padding << 1) + (padding >> 1)) - textWidth;
        if (scrollOffset < 0) {
            Engine.translate(scrollOffset, 0);
        }
        Engine.drawString(buffers[0].toString(), (short) (textEditor.getX() + padding), (short) (textEditor.getY() + height / 2), Engine.textAnchor, false, Theme.selectedColor);
        // The caret shows during the first half of each cycle of cellWidth frames.
        if (textEditor.focused && textEditor.getCellWidth() > 0 && index < cellWidth >> 1) {
            Engine.drawString(TextEditor.separator, (short) (caretX + textEditor.getX() + padding), (short) (textEditor.getY() + height / 2), Engine.textAnchor, false, Theme.selectedColor);
        }
        // The counter wraps to give a cycle of cellWidth frames.
        if (index == cellWidth - 1) {
            index = 0;
        } else {
            index++;
        }
        // Undoes the shift before the clip is restored.
        if (scrollOffset < 0) {
            Engine.translate(-scrollOffset, 0);
        }
        Engine.restoreClip();
    }

    public final boolean handleBack(Widget widget) {
        return false;
    }

    public final int getNextScreen(Widget widget) {
        int i = Engine.defaultScreen;
        int offsetX = ((TextEditor) widget).getOffsetX();
        if (widget.isDirty()) {
            i = offsetX;
        }
        return i;
    }

    public final int getPreviousScreen(Widget widget) {
        int lineHeight = Engine.fontHeight(Theme.selectedColor) * 100 / 100;
        // One line height plus padding on both sides.
        return lineHeight + (widget.padding << 1);
    }
}
