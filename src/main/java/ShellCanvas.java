import javax.microedition.lcdui.Canvas;

/**
 * The canvas the shell paints on. It hands paint, keys and the pointer to Graphics, and keeps
 * the input state of the focused text field: its constraints, its input mode and the multi-tap
 * of the number keys.
 */
public final class ShellCanvas extends Canvas {
    /** The letters of the number keys 0-9; the digit itself follows them. */
    static final String[] KEY_CHARS = { " ", ".,?!'\"-@:/", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv",
            "wxyz" };
    /** A second press of the same key within this time replaces the character. */
    private static final long MULTI_TAP_MILLIS = 1000;

    boolean layoutPending;
    boolean sameKey;
    private int constraints;
    private int inputMode = 7;
    private char lastKey;
    private int tapIndex;
    private long lastTime;

    ShellCanvas() {
        setFullScreenMode(true);
    }

    /**
     * One paint at a time: the shell keeps the Graphics of the paint under way in a static.
     */
    protected final synchronized void paint(javax.microedition.lcdui.Graphics g) {
        Graphics.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        Graphics.keyPressed(keyCode, gameAction(keyCode), false);
    }

    protected final void keyRepeated(int keyCode) {
        Graphics.keyPressed(keyCode, gameAction(keyCode), true);
    }

    protected final void pointerPressed(int x, int y) {
        Graphics.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        Graphics.pointerDragged(x, y);
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Every repaint draws the whole screen.
     */
    public final boolean isFullRepaint() {
        return true;
    }

    /**
     * Lays the screen out again, as a widget changed its size.
     */
    public final void relayout() {
        Graphics.layout();
        repaint();
    }

    /**
     * The input constraints of the focused text field (its mode: 1 abc, 3 ABC, 4 123, 7 default,
     * 8 digits 0 and 1).
     */
    public final void setConstraints(int mode, boolean active) {
        constraints = mode;
        inputMode = mode;
    }

    public final void setInputMode(int mode) {
        inputMode = mode;
    }

    /**
     * The character a number key gives: its digit outside text fields and in the number modes,
     * else the next letter of the key; sameKey tells whether it replaces the last one.
     */
    final char typedChar(char digit, boolean noText) {
        long now = System.currentTimeMillis();
        if (noText || inputMode == 4 || inputMode == 8 || constraints == 4 || constraints == 8) {
            sameKey = false;
            lastKey = 0;
            return digit;
        }
        sameKey = digit == lastKey && now - lastTime < MULTI_TAP_MILLIS;
        tapIndex = sameKey ? tapIndex + 1 : 0;
        lastKey = digit;
        lastTime = now;
        String chars = KEY_CHARS[digit - '0'] + digit;
        char c = chars.charAt(tapIndex % chars.length());
        return inputMode == 3 ? Character.toUpperCase(c) : c;
    }
}
