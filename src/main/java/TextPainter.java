/**
 * Draws the lines of a wrapped text item.
 */
public final class TextPainter extends ItemPainter {

    /** {@inheritDoc} */
    public final void paint(Widget item) {
        WrappedText text;
        String[] lines;
        int i, font, height, textx, texty, anchor;
        int linex;
        final int width, style;

        /* Nothing to draw without lines */
        text = (WrappedText) item;
        // The item must be a WrappedText. With no lines nothing is drawn, not even the key
        // captions.
        font = item.getFontIndex();
        if ((lines = text.lines) == null) {
            return;
        }
        
        /* Line step and vertical start */
        i = 0;
        textx = linex = text.getX();
        width = text.getWidth();
        // Each line advances by the font height plus lineSpacing. The height of all lines
        // together decides the vertical start.
        height = (short) (Graphics.fontHeight(font) + text.lineSpacing);
        texty = (short) Graphics.textTop(text, height * lines.length);
        style = item.style;

        /* Left aligned */
        if ((style & 1) > 0) {
            // Bit 1 wins over bit 2 when both are set. Each alignment also picks its own anchor.
            textx = linex + text.indent + text.padding;
            anchor = Graphics.TOP_LEFT;
            
        /* Right aligned */
        } else if ((style & 2) > 0) {
            textx = linex + width - text.indent - text.padding;
            anchor = Graphics.anchorRight;

        /* Centred */
        } else {
            // Example: width 100, indent 4 and padding 6 give linex + 55.
            textx = linex + ((width + text.indent + text.padding) >> 1);
            anchor = Graphics.TOP_CENTER;
        }

        /* Plain items draw each line */
        if (item != Graphics.leftKey && item != Graphics.rightKey) {
            for (i = 0; i < lines.length; i++) {
                Graphics.drawString(lines[i], 
                        (short) textx, (short) texty, anchor, false, font);
    
                texty += height;
            }
        }else {
            
            /* Icon at the left edge of the item */
            Graphics.drawImage(18, 
                    text.getX() + 4, text.getY(), Graphics.TOP_LEFT, 0);
            
            /* Caption starts after the icon */
            linex = textx + Graphics.widths[18];
            
            /* Caption shows the input mode of the linked screen */
            if (item == Graphics.leftKey) {
                // Input mode 7 reads as lower case on the left key but as upper case on the right
                // key.
                if (Graphics.alphaScreen.alignment == 1
                        || Graphics.alphaScreen.alignment == 7) {
                    // The caption is written back into text.text on every draw.
                    text.text = " abc";
                } else if (Graphics.alphaScreen.alignment
                        == 3) {
                    text.text = " ABC";
                } else {
                    text.text = " 123";
                }
            } else if (item == Graphics.rightKey) {
                if (Graphics.symbolScreen.alignment == 1) {
                    text.text = " abc";
                } else if (Graphics.symbolScreen.alignment
                        == 3 
                    || Graphics.symbolScreen.alignment 
                        == 7) {
                    
                    text.text = " ABC";
                } else {
                    text.text = " 123";
                }
            }
            
            Graphics.drawString(text.text, 
                    linex, (short) texty, anchor, false, font);
        }
    }

    /** {@inheritDoc} */
    public final int getPreferredWidth(Widget item) {
        WrappedText text = (WrappedText) item;
        // Multiplying first keeps precision. A width of 240 gives 180, and 241 also gives 180.
        return text.tag == 201 ? Graphics.getCanvas().getWidth() * 3 / 4 : text.getOffsetX();
    }
}
