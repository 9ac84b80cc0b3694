/**
 * Text field that keeps two copies of its content, buffers[0] and visibleText, and edits them in
 * step from key events. caret indexes buffers[0] and bufCaret indexes visibleText, and markPos
 * remembers the previous position. When the text is wider than the field, cursor marks the
 * rightmost visible character. setConstraints must run before onKey, setInputMode or
 * setFocus(true), because they read modes[0]. onTap turns a tap into a caret index, and dragTo
 * scrolls cursor by the horizontal drag since the last recorded point.
 */
public class TextEditor extends Widget {
    /**
     * One-element array holding the mode given to setConstraints; it stays null until then, and
     * every key, focus and input-mode path reads modes[0].
     */
    private int[] modes;
    /**
     * Character limit for visibleText; at this length onKey stops growing the text and replaces or
     * shifts out the last character instead.
     */
    private int maxLength;
    private int cellWidth;
    private StringBuffer[] buffers;
    private int caret = 0;
    /**
     * Moves together with caret so both copies are edited at the same place; key 3 uses the gap
     * between markPos and caret to find its target in visibleText.
     */
    private int bufCaret = 0;
    /**
     * Position before the last move or the index of the character just typed; key 3 overwrites the
     * character here.
     */
    private int markPos = 0;
    private int offset;
    private int anchor;
    private StringBuffer visibleText;
    private boolean j2meInput = false;
    public static String separator;
    /**
     * Index of the rightmost character shown when the text overflows; -1 for an empty editor, and
     * setText sets it to length - 1.
     */
    public int cursor;
    /**
     * Static, so the inset on each side is shared by every editor; the constructor sets it to 2
     * each time an editor is built.
     */
    public static int margin;
    /**
     * When false, key 10 is turned into key 0 and key 9 is refused, so the caret can't be moved by
     * key.
     */
    private boolean multiline;

    /**
     * True only for a focused editor with a positive cellWidth, and in that case it also calls
     * setFocused(true).
     */
    public final boolean isScrollable() {
        if (!this.focused || this.cellWidth <= 0) {
            return false;
        }
        setFocused(true);
        return true;
    }

    /**
     * Replaces modes with a new one-element array, so any earlier mode is dropped, and sends the
     * mode to the canvas at once.
     */
    public final void setConstraints(int mode, int length) {
        this.maxLength = length;
        this.modes = new int[1];
        this.modes[0] = mode;
        Graphics.getCanvas().setConstraints(this.modes[0], true);
    }

    /**
     * null becomes an empty string. Both copies get the same text, and caret, bufCaret and markPos
     * all end at its length with cursor one less; for example "abc" gives caret 3 and cursor 2,
     * while anchor and offset are cleared.
     */
    public final void setText(String text) {
        String value = text;
        if (text == null) {
            value = "";
        }
        this.visibleText = new StringBuffer(value);
        this.markPos = 0;
        this.anchor = 0;
        this.offset = 0;
        this.buffers[0] = new StringBuffer(value);
        this.caret = 0;
        int length = this.buffers[0].length();
        this.caret = length;
        this.markPos = length;
        this.bufCaret = length;
        this.cursor = this.caret - 1;
    }

    // true when the text from start to end (inclusive) no longer fits inside the margins
    private boolean overflowsBetween(int start, int end) {
        // Adds padding and margin on both sides to the width of buffers[0] from start to end
        // inclusive, so end must be a valid index; padding 1 and margin 2 add 6 pixels.
        return Graphics.stringWidth(this.buffers[0].toString().substring(start, end + 1), getFontIndex()) + (2 * (this.padding + margin)) >= getWidth();
    }

    /**
     * Starts empty with cursor -1, multiline on and alignment 7, which also becomes the canvas
     * input mode; modes stays null until setConstraints.
     */
    public TextEditor() {
        this.modes = null;
        this.markPos = 0;
        this.maxLength = 0;
        this.multiline = true;
        this.cellWidth = 8;
        this.separator = "|";
        this.margin = 2;
        this.visibleText = new StringBuffer();
        this.buffers = new StringBuffer[1];
        this.offset = 0;
        this.anchor = 0;
        this.buffers[0] = new StringBuffer();
        this.cursor = -1;
        this.alignment = 7;
        Graphics.getCanvas().setInputMode(this.alignment);
        this.layout = Graphics.painterFactory.createEditorPainter();
    }

    public final void setJ2meInput(boolean enabled) {
        this.j2meInput = enabled;
    }

    /**
     * Returns the live array, so callers see and change the same buffer that caret and cursor
     * index.
     */
    public final StringBuffer[] getBuffers() {
        return this.buffers;
    }

    public final int getCellWidth() {
        return this.cellWidth;
    }

    /**
     * Reads visibleText, not buffers[0]; the two hold the same text because every edit is applied
     * to both.
     */
    public final String getText() {
        return this.visibleText.toString();
    }

    private boolean fitsInWidth() {
        // Strictly narrower than the space inside both insets; when false, the text is treated as
        // scrolled and cursor decides which part is drawn.
        return Graphics.stringWidth(this.buffers[0].toString(), getFontIndex()) < getWidth() - (2 * (this.padding + margin));
    }

    public final int getCaret() {
        return this.caret;
    }

    public final int getMarkPos() {
        return this.markPos;
    }

    /**
     * alignment always ends up as mode whatever modes[0] holds, but modes[0] is still read, so
     * setConstraints must come first.
     */
    public final void setInputMode(int mode) {
        if (this.modes[0] != 4) {
            this.alignment = mode;
        }
        this.alignment = mode;
        Graphics.getCanvas().setInputMode(this.alignment);
    }

    public boolean setFocus(boolean focus, int x, int y) {
        // Losing focus marks input inactive; gaining focus sends the constraint mode to the canvas
        // again before the superclass decides the result.
        Graphics.setInputInactive(!focus);
        if (focus) {
            Graphics.getCanvas().setConstraints(this.modes[0], true);
        }
        return super.setFocus(focus, x, y);
    }

    private int charWidthAt(int index) {
        // index must lie within buffers[0].
        return Graphics.charWidth(this.buffers[0].charAt(index), getFontIndex());
    }

    public boolean onKey(int key, char c) {
        // With j2meInput, keys 0, 2 and 3 open the platform text entry prefilled with visibleText
        // and limited to maxLength, and setText replaces the whole content with the result; every
        // other key is refused.
        if (this.j2meInput) {
            if (key == 3 || key == 2 || key == 0) {
                int inputType = 0;
                if (this.modes[0] == 4 || this.modes[0] == 8) {
                    inputType = 2;
                } else if (this.modes[0] == 1 || this.modes[0] == 3) {
                    inputType = 0;
                }
                String input = Graphics.readJ2meInput(this.visibleText.toString(), inputType, this.maxLength);
                new StringBuffer().append("Read J2ME input [").append(input).append("]").toString();
                setText(input);
                updateLayout();
                return true;
            }
            return false;
        }
        // Mode 1 forces lower case and mode 3 upper case. Modes 4 and 8 swap c for its mapKeyChar
        // value, except that a key mapping to 'b' is swallowed and one mapping to 'a' keeps c
        // unchanged. Mode 7 applies the same rules chosen by alignment.
        switch (this.modes[0]) {
            case 1:
                c = Character.toLowerCase(c);
                break;
            case 3:
                c = Character.toUpperCase(c);
                break;
            case 4:
                if (Graphics.mapKeyChar(c) == 'a' || Graphics.mapKeyChar(c) == 'b') {
                    if (Graphics.mapKeyChar(c) == 'b') {
                        return true;
                    }
                } else {
                    c = Graphics.mapKeyChar(c);
                }
                break;
            case 7:
                switch (this.alignment) {
                    case 1:
                        c = Character.toLowerCase(c);
                        break;
                    case 3:
                        c = Character.toUpperCase(c);
                        break;
                    case 4:
                        if (Graphics.mapKeyChar(c) == 'a' || Graphics.mapKeyChar(c) == 'b') {
                            if (Graphics.mapKeyChar(c) == 'b') {
                                return true;
                            }
                        } else {
                            c = Graphics.mapKeyChar(c);
                        }
                        break;
                    case 8:
                        // Under alignment 8 only keys mapping to '0' or '1' become those digits,
                        // and a key mapping to 'a' passes with c unchanged; every other key is
                        // consumed without an edit.
                        if (Graphics.mapKeyChar(c) == '0' || Graphics.mapKeyChar(c) == '1') {
                            c = Graphics.mapKeyChar(c);
                        } else {
                            if (Graphics.mapKeyChar(c) != 'a' && (Graphics.mapKeyChar(c) == 'b' || (Graphics.mapKeyChar(c) != '0' && Graphics.mapKeyChar(c) != '1'))) {
                                return true;
                            }
                            if (Graphics.mapKeyChar(c) == 'b') {
                                return true;
                            }
                        }
                        break;
                }
                break;
            case 8:
                if (Graphics.mapKeyChar(c) == 'a' || Graphics.mapKeyChar(c) == 'b') {
                    if (Graphics.mapKeyChar(c) == 'b') {
                        return true;
                    }
                } else {
                    c = Graphics.mapKeyChar(c);
                }
                break;
        }
        if (!this.multiline && key == 10) {
            key = 0;
        }
        switch (key) {
            // Removes the character before the caret from both copies, using caret for buffers[0]
            // and bufCaret for visibleText; at position 0 nothing changes, but the key is still
            // consumed.
            case 0:
                if (this.visibleText.length() > 0 && this.caret <= this.buffers[0].length() && this.caret > 0) {
                    this.visibleText.deleteCharAt(this.bufCaret - 1);
                    this.buffers[0].deleteCharAt(this.caret - 1);
                    this.caret--;
                    this.markPos = this.caret;
                    this.bufCaret--;
                    // cursor steps back while the text fits or when it now equals the length,
                    // keeping it a valid index; "abcd" with cursor 3 and caret 4 becomes "abc"
                    // with cursor 2.
                    if (fitsInWidth() || this.cursor == this.buffers[0].length()) {
                        this.cursor--;
                    }
                }
                setFocused(true);
                return true;
            case 2:
            case 3:
                // inside means the caret is before the end of non-empty text, so the edit doesn't
                // simply extend the text.
                boolean inside = false;
                if (this.caret < this.buffers[0].length() && this.visibleText.length() > 0) {
                    inside = true;
                }
                // Below maxLength, or inside the text, key 2 inserts at the caret and key 3
                // overwrites at markPos. At the limit with the caret at the end, both keys replace
                // the final character instead.
                if (this.visibleText.length() < this.maxLength || inside) {
                    if (key == 2) {
                        if (!inside) {
                            this.buffers[0].append(c);
                            this.visibleText.append(c);
                            this.cursor++;
                        } else if (this.visibleText.length() == this.maxLength) {
                            this.buffers[0].deleteCharAt(this.buffers[0].length() - 1);
                            this.visibleText.deleteCharAt(this.visibleText.length() - 1);
                            this.buffers[0].insert(this.caret, c);
                            this.visibleText.insert(this.bufCaret, c);
                        } else {
                            this.buffers[0].insert(this.caret, c);
                            this.visibleText.insert(this.bufCaret, c);
                            this.cursor++;
                        }
                        // markPos becomes the index of the character just typed, the one a
                        // following key 3 overwrites.
                        if (this.caret >= 0) {
                            this.markPos = this.caret;
                        }
                        this.caret++;
                        this.bufCaret++;
                    } else {
                        this.buffers[0].setCharAt(this.markPos, c);
                        // The same distance back from bufCaret locates the matching character in
                        // visibleText, keeping the copies aligned.
                        this.visibleText.setCharAt(this.bufCaret + (this.markPos - this.caret), c);
                    }
                } else if (this.visibleText.length() > 0) {
                    this.visibleText.setCharAt(this.visibleText.length() - 1, c);
                    this.buffers[0].setCharAt(this.buffers[0].length() - 1, c);
                }
                setFocused(true);
                return true;
            case 9:
                // Moving right past the end, or in single-line mode, leaves the key unconsumed so
                // the container can use it.
                if (!this.multiline || this.caret >= this.buffers[0].length()) {
                    return false;
                }
                this.markPos = this.caret;
                this.caret++;
                this.bufCaret++;
                // cursor follows once the caret passes it, so the caret stays in view without
                // going beyond the last index.
                if (this.cursor + 1 < this.buffers[0].length() && this.caret > this.cursor) {
                    this.cursor++;
                }
                setFocused(true);
                return true;
            case 10:
                if (!this.multiline || this.caret <= 0) {
                    return false;
                }
                this.markPos = this.caret - 1;
                this.caret--;
                this.bufCaret--;
                // If the text from just before the caret through cursor no longer fits, cursor is
                // pulled back, scrolling the view left.
                if (overflowsBetween(this.caret > 0 ? this.caret - 1 : 0, this.cursor)) {
                    this.cursor--;
                }
                setFocused(true);
                return true;
            case 11:
                // Cycles alignment from 1 or 7 to 3, then to 4, then back to 1, telling the canvas
                // each time; other values stay unchanged, but the key is still consumed.
                switch (this.alignment) {
                    case 1:
                    case 7:
                        this.alignment = 3;
                        Graphics.getCanvas().setInputMode(this.alignment);
                        break;
                    case 3:
                        this.alignment = 4;
                        Graphics.getCanvas().setInputMode(this.alignment);
                        break;
                    case 4:
                        this.alignment = 1;
                        Graphics.getCanvas().setInputMode(this.alignment);
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    public final void onTap(int x, int y) {
        int index;
        int edge = this.padding + margin;
        search: {
            // A tap within padding plus margin of either edge gives -1, which leaves the caret
            // untouched.
            if (getScreenX() + edge >= x || getScreenX() + getWidth() - edge <= x) {
                index = -1;
            } else if (fitsInWidth()) {
                // Finds the shortest prefix whose right end reaches x; with 6-pixel characters
                // from textStart 10, a tap at x 20 gives index 2, and a tap beyond the text gives
                // the length.
                int textStart = getScreenX() + this.padding + margin;
                int textEnd = textStart + Graphics.stringWidth(this.buffers[0].toString(), getFontIndex());
                index = this.buffers[0].length();
                if (x < textEnd) {
                    int count = 0;
                    for (int pos = textStart; pos < textEnd; pos = textStart + Graphics.stringWidth(this.buffers[0].toString().substring(0, count), getFontIndex())) {
                        if (pos >= x) {
                            index = count;
                            break;
                        }
                        count++;
                    }
                }
            } else {
                // scrolled text is measured from the right edge back to the last visible character
                int fromRight = getScreenX() + getWidth() - x;
                // fromRight is the distance from the right edge. Walking left from cursor, each
                // character spans pos to pos + width; a tap on its left half puts the caret before
                // it and a tap on its right half puts it after. With pos 3 and width 6, fromRight
                // 7 gives cursor and fromRight 5 gives cursor + 1.
                int pos = this.padding + margin;
                int charIndex = this.cursor;
                if (fromRight >= pos) {
                    int limit = getWidth() - this.padding - margin;
                    int width;
                    for (; charIndex >= 0 && pos < limit; pos += width, charIndex--) {
                        width = Graphics.charWidth(this.buffers[0].charAt(charIndex), getFontIndex());
                        if (fromRight >= pos && fromRight <= pos + width) {
                            index = fromRight >= pos + width / 2 ? charIndex : charIndex + 1;
                            break search;
                        }
                    }
                    // No character matched before the text or width ran out, so the last charIndex
                    // reached is used, floored at 0.
                    index = charIndex > 0 ? charIndex : 0;
                } else {
                    index = charIndex + 1;
                }
            }
        }
        // A valid tap keeps the old caret in markPos and puts caret and bufCaret at the same
        // index.
        if (index != -1) {
            this.markPos = this.caret;
            this.bufCaret = index;
            this.caret = index;
            setFocused(true);
        }
    }

    public final void dragTo(int x, int y) {
        // The direction is measured from the last recorded point in extraWidth and extraHeight;
        // directions other than -1 and 1 pass the press to the container.
        switch (Graphics.dragDirection(this.extraWidth, this.extraHeight, x, y, 3)) {
            case -1:
                int remaining = this.extraWidth - x;
                if (!fitsInWidth()) {
                    // Advances cursor by whole characters that fit in the leftward drag, pushing
                    // the caret along so it stays visible; dragging 14 pixels over 6-pixel
                    // characters moves two and leaves 2 unused.
                    while (this.cursor + 1 < this.buffers[0].length() && charWidthAt(this.cursor + 1) <= remaining && remaining > 0) {
                        remaining -= charWidthAt(this.cursor + 1);
                        this.cursor++;
                        if (this.caret < this.cursor) {
                            this.markPos = this.caret;
                            this.bufCaret++;
                            this.caret++;
                        }
                    }
                }
                // The new point becomes the reference for the next press, so each call scrolls
                // only by the movement since the previous one.
                this.extraWidth = x;
                this.extraHeight = y;
                setFocused(true);
                return;
            case 1:
                int distance = x - this.extraWidth;
                if (!fitsInWidth()) {
                    // Moves cursor left only while the text from the start through cursor still
                    // overflows, so scrolling stops once the beginning is visible; the caret is
                    // pulled back with it.
                    while (this.cursor > 0 && ((overflowsBetween(0, this.cursor - 1) || overflowsBetween(0, this.cursor - 1) || overflowsBetween(0, this.cursor)) && charWidthAt(this.cursor) <= distance && distance > 0)) {
                        distance -= charWidthAt(this.cursor);
                        this.cursor--;
                        if (this.caret > this.cursor) {
                            this.markPos = this.caret;
                            this.bufCaret--;
                            this.caret--;
                        }
                    }
                }
                this.extraWidth = x;
                this.extraHeight = y;
                setFocused(true);
                return;
            default:
                getContainer().dragTo(x, y);
                return;
        }
    }

    public final void pressAt(int x, int y) {
        // Only records the point for the next dragTo and forwards the press; no scrolling happens
        // here.
        this.extraWidth = x;
        this.extraHeight = y;
        getContainer().pressAt(x, y);
    }
}
