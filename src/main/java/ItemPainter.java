/**
 * Paints a WrappedText's lines one under another with a step of font height plus lineSpacing, and
 * computes the height those lines need. The low bits of the widget's style field choose the
 * horizontal alignment.
 */
public class ItemPainter extends ScreenHandler {
    public void paint(Widget item) {
        WrappedText wrappedText = (WrappedText) item;
        int font = wrappedText.getFontIndex();
        String[] lines = wrappedText.lines;
        if (lines == null) {
            return;
        }
        int x = wrappedText.getX();
        int width = wrappedText.getWidth();
        short lineStep = (short) (Graphics.fontHeight(font) + wrappedText.lineSpacing);
        // textTop receives the whole block height, lineStep times the number of lines, to place
        // the first line.
        short y = (short) Graphics.textTop(wrappedText, lineStep * lines.length);
        int textX;
        int anchor;
        // Bit 1 aligns left and bit 2 right, each inset by indent plus padding; otherwise the
        // text is centred on half of width plus that inset.
        if ((wrappedText.style & 1) > 0) {
            textX = x + wrappedText.indent + wrappedText.padding;
            anchor = Graphics.TOP_LEFT;
        } else if ((wrappedText.style & 2) > 0) {
            textX = x + width - wrappedText.indent - wrappedText.padding;
            anchor = Graphics.anchorRight;
        } else {
            textX = x + (width + wrappedText.indent + wrappedText.padding >> 1);
            anchor = Graphics.TOP_CENTER;
        }
        for (String line : lines) {
            Graphics.drawString(line, (short) textX, y, anchor, false, font);
            y += lineStep;
        }
    }

    public int getPreferredWidth(Widget item) {
        return item.getOffsetY();
    }

    public final int getPreferredHeight(Widget item) {
        WrappedText wrappedText = (WrappedText) item;
        int spacing = wrappedText.lineSpacing;
        String[] lines = wrappedText.lines;
        int minHeight = wrappedText.getOffsetY();
        int padding = wrappedText.padding;
        // With no lines, or while the item is dirty, only the minimum height is reported.
        if (lines == null || wrappedText.isDirty()) {
            return minHeight;
        }
        // Three lines of 12 pixels with spacing 2 and padding 4 give 3 × 14 + 8 = 50, and the
        // result is never below the minimum height.
        int textHeight = (spacing + Graphics.fontHeight(wrappedText.getFontIndex())) * lines.length + (padding << 1);
        if (minHeight > textHeight) {
            return minHeight;
        }
        return textHeight;
    }

    public final boolean isTransparent(Widget item) {
        return true;
    }
}
