import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The shell of the program: drawing on the current paint, fonts and images by id, the screen
 * state machine, the stores, the strings and the tasks. Every member is static. This is not
 * lcdui's Graphics, which is named in full here.
 */
public final class Graphics {
    /** Size of the screen the program lays itself out for. */
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    /* Anchors */
    public static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;
    public static final int TOP_CENTER = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER;
    public static final int anchorRight = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT;
    public static final int BOTTOM_CENTER = javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.HCENTER;
    /** Left and vertically centred: drawString handles the centring, which lcdui lacks for text. */
    public static final int anchorMiddle = javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.VCENTER;
    public static final int ARROW_UP = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT;
    public static final int ARROW_DOWN = javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT;
    /** Preferred widths: the whole screen width, and that of a checkable item. */
    public static final int FULL_WIDTH = SCREEN_WIDTH;
    public static final int itemWidth = SCREEN_WIDTH;

    /* Palette */
    public static final int COLOR_SCROLL = 0xDDEEFF;
    public static final int COLOR_HIGHLIGHT = 0xFFE9A0;
    public static final int COLOR_UNFOCUSED = 0xFFFFFF;
    public static final int COLOR_BORDER = 0x4060A0;
    public static final int focusedFillColor = 0xFFE9A0;
    public static final int fillColor = 0xFFFFFF;
    public static final int boxColor = 0x4060A0;
    public static final int focusedColor = 0xFFF6D0;
    public static final int backgroundColor = 0xFFFFFF;
    public static final int borderColor = 0x4060A0;
    public static final int focusedTextColor = 0xFFE9A0;
    public static final int normalTextColor = 0xFFFFFF;
    public static final int frameColor = 0x4060A0;
    public static final int shadowColor = 0xB0B8C8;
    public static final int defaultColor = 0x000000;
    private static final int SCREEN_COLOR = 0xF0F0F0;
    private static final int BAR_TEXT_COLOR = 0xFFFFFF;

    /* Lifecycle */
    public static GameMidlet currentGame;
    private static Display display;
    private static ShellCanvas canvas;
    public static PainterFactory painterFactory;

    /* Drawing */
    private static javax.microedition.lcdui.Graphics gfx;
    private static int[] clipStack = new int[64];
    private static int clipDepth;

    /* Fonts: id -> font, colour, system font flag, in use */
    private static Font[] fonts = new Font[16];
    private static int[] fontColors = new int[16];
    private static boolean[] systemFonts = new boolean[16];
    private static int defaultFont = 0;

    /* Images by id; slots 20-23 hold pictures */
    public static Image[] images = new Image[24];
    public static int[] widths = new int[24];
    public static int[] heights = new int[24];
    private static Image[] scaledImages = new Image[24];
    private static int shownSnapshot = -1;
    public static int maxDisplayWidth = SCREEN_WIDTH;
    public static int maxDisplayHeight;

    /* Screens */
    private static Widget root;
    /** The widget the pointer last went down on. */
    private static Widget pressed;
    private static int screenIndex = -1;
    private static int previousScreen = 0;
    private static int activeScreen = 0;
    private static int menuItem;
    /** The history row selected as the history screen was left. */
    private static int historyRow = -1;
    private static String title = "";
    private static int state = -1;
    private static boolean commandBar;
    private static boolean dirtyBar;
    private static int flags;
    private static boolean inputInactive = true;
    public static Object pending;
    public static boolean languageChanging;
    public static int areaX, areaY, areaWidth, areaHeight;
    public static int rowSpacing;
    public static WrappedText leftKey, rightKey;
    public static TextEditor alphaScreen, symbolScreen;

    /* Alert and dialog */
    private static String alertText;
    private static int alertIcon;
    private static int alertLabel;
    private static int alertNext;
    private static int alertFont;
    private static Widget dialog;

    /* Tasks */
    private static CaptureCommand command;
    private static boolean serviceRunning;

    /* Stores */
    public static int currentStore;
    private static final int STORE_COUNT = 8;
    private static boolean[] dirtyStores = new boolean[STORE_COUNT];
    public static DataInputStream in;
    public static DataOutputStream output;
    private static ByteArrayOutputStream bytes;
    /** Layout of the options record that SettingsSerializer writes (four flags). */
    private static final int OPTIONS_VERSION = 4;

    /* Strings */
    public static String[] messages = new String[0];
    public static String[] languageCodes;
    private static String language;
    private static String languageCode = "en";

    /* Camera */
    private static Player player;
    private static VideoControl video;
    private static boolean cameraActive;
    private static boolean cancelled;

    /**
     * Where the scanning state paints the picture it took.
     */
    private static final int PICTURE_TOP = 24;

    private Graphics() {
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Loads images, ids, fonts, strings and stores, then shows the main menu on the canvas.
     */
    public static final void start(GameMidlet midlet) {
        currentGame = midlet;
        painterFactory = new PainterFactory();
        display = Display.getDisplay(midlet);
        loadImages();
        IdAssigner.assignIds();
        fonts[0] = Font.getDefaultFont();
        fontColors[0] = defaultColor;
        canvas = new ShellCanvas();
        maxDisplayHeight = SCREEN_HEIGHT - heights[4] - heights[5];
        loadLanguages();
        loadStores();
        Fonts.loadSystemFontSetting();
        loadStrings();
        areaX = 0;
        areaWidth = SCREEN_WIDTH;
        areaHeight = heights[8];
        areaY = SCREEN_HEIGHT - heights[5] - areaHeight;
        CommandQueue.initLayout(0);
        serviceRunning = true;
        pushTask(new ServiceHandler(), 0);
        showScreen(0);
        display.setCurrent(canvas);
    }

    public static final void pause(boolean paused) {
        turnOff();
        serviceRunning = false;
        saveStores();
    }

    public static final void resume(boolean resumed) {
        display.setCurrent(canvas);
        if (!serviceRunning) {
            serviceRunning = true;
            pushTask(new ServiceHandler(), 0);
        }
        setMode(state);
    }

    /**
     * Saves the stores, stops the threads and ends the MIDlet.
     */
    public static final void shutdown() {
        serviceRunning = false;
        turnOff();
        keepSettings();
        saveStores();
        ThreadPool.stopAll();
        if (currentGame != null) {
            currentGame.notifyDestroyed();
        }
    }

    // ------------------------------------------------------------------ drawing

    public static final void setColor(int rgb) {
        gfx.setColor(rgb);
    }

    public static final void fillRect(int x, int y, int w, int h) {
        gfx.fillRect(x, y, w, h);
    }

    public static final void drawRect(int x, int y, int w, int h) {
        gfx.drawRect(x, y, w, h);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1, y1, x2, y2);
    }

    public static final void translate(int dx, int dy) {
        gfx.translate(dx, dy);
    }

    public static final void drawImage(int id, int x, int y, int anchor, int transform) {
        Image image = images[id];
        if (image == null) {
            return;
        }
        if (transform == 0) {
            gfx.drawImage(image, x, y, anchor);
        } else {
            gfx.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Draws one frame of a strip image whose frames are square, as wide as the image is high.
     */
    public static final void drawFrame(int id, int frame, int x, int y, int anchor, int transform) {
        Image image = images[id];
        if (image == null) {
            return;
        }
        int size = image.getHeight();
        int count = image.getWidth() / size;
        gfx.drawRegion(image, (frame % count) * size, 0, size, size, transform, x, y, anchor);
    }

    /**
     * Draws text in the font's face and colour; a vertically centred anchor is resolved here.
     */
    public static final void drawString(String text, int x, int y, int anchor, boolean outline, int font) {
        if (text == null) {
            return;
        }
        Font f = font(font);
        gfx.setFont(f);
        if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
            anchor = anchor & ~javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.TOP;
        }
        if (outline) {
            gfx.setColor(0xFFFFFF);
            gfx.drawString(text, x + 1, y + 1, anchor);
        }
        gfx.setColor(fontColors[validFont(font)]);
        gfx.drawString(text, x, y, anchor);
    }

    public static final void saveClip() {
        if (clipDepth + 4 > clipStack.length) {
            int[] grown = new int[clipStack.length * 2];
            System.arraycopy(clipStack, 0, grown, 0, clipStack.length);
            clipStack = grown;
        }
        clipStack[clipDepth++] = gfx.getClipX() + gfx.getTranslateX();
        clipStack[clipDepth++] = gfx.getClipY() + gfx.getTranslateY();
        clipStack[clipDepth++] = gfx.getClipWidth();
        clipStack[clipDepth++] = gfx.getClipHeight();
    }

    public static final void restoreClip() {
        if (clipDepth < 4) {
            return;
        }
        clipDepth -= 4;
        gfx.setClip(clipStack[clipDepth] - gfx.getTranslateX(), clipStack[clipDepth + 1] - gfx.getTranslateY(),
                clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    public static final void setClip(int x, int y, int w, int h) {
        gfx.setClip(x, y, w, h);
    }

    public static final void clipRect(int x, int y, int w, int h) {
        gfx.clipRect(x, y, w, h);
    }

    /**
     * Whether a rectangle in screen coordinates meets the clip of the paint under way.
     */
    public static final boolean isInClip(int x, int y, int w, int h) {
        if (gfx == null) {
            return false;
        }
        int cx = gfx.getClipX() + gfx.getTranslateX();
        int cy = gfx.getClipY() + gfx.getTranslateY();
        return x < cx + gfx.getClipWidth() && x + w > cx && y < cy + gfx.getClipHeight() && y + h > cy;
    }

    public static final void requestRepaint(int x, int y, int w, int h) {
        if (canvas != null) {
            canvas.repaint(x, y, w, h);
        }
    }

    public static final void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Builds the current screen again and paints it now, so what was stored after it opened (the
     * scan's result) shows before the pause that follows.
     */
    public static final void flushDisplay() {
        showScreen(screenIndex);
        canvas.serviceRepaints();
    }

    /**
     * Lays the screen out again on its next paint.
     */
    public static final void invalidate(boolean all) {
        canvas.layoutPending = true;
        canvas.repaint();
    }

    /**
     * A widget leaving the screen gives up its focus.
     */
    public static final void release(Widget widget) {
        if (widget != null && widget.focused) {
            widget.setFocus(false, 0, 0);
        }
    }

    public static final ShellCanvas getScreen() {
        return canvas;
    }

    public static final ShellCanvas getCanvas() {
        return canvas;
    }

    public static final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= 1 << flag;
        } else {
            flags &= ~(1 << flag);
        }
    }

    /**
     * Where a block of the given width starts inside the widget: bit 1 of its style left, bit 2
     * right, otherwise centred.
     */
    public static final int alignX(Widget widget, int blockWidth) {
        return align(widget.style, 1, 2, widget.getX(), widget.getWidth(), widget.padding, blockWidth);
    }

    /**
     * Where a block of the given height starts inside the widget: bit 4 of its style top, bit 8
     * bottom, otherwise centred.
     */
    public static final int alignY(Widget widget, int blockHeight) {
        return align(widget.style, 4, 8, widget.getY(), widget.getHeight(), widget.padding, blockHeight);
    }

    private static int align(int style, int startBit, int endBit, int start, int size, int padding, int block) {
        if ((style & startBit) != 0) {
            return start + padding;
        }
        if ((style & endBit) != 0) {
            return start + size - padding - block;
        }
        return start + (size - block >> 1);
    }

    public static final int textTop(Widget widget, int blockHeight) {
        return alignY(widget, blockHeight);
    }

    /**
     * The squared distance of two points.
     */
    public static final long distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * -1 for a drag to the left, 1 to the right, 0 when the move is shorter than the threshold
     * or mostly vertical.
     */
    public static final int dragDirection(int x0, int y0, int x1, int y1, int threshold) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (Math.abs(dx) < threshold || Math.abs(dx) < Math.abs(dy)) {
            return 0;
        }
        return dx < 0 ? -1 : 1;
    }

    // ------------------------------------------------------------------ fonts

    private static int validFont(int id) {
        if (id < 0 || id >= fonts.length || fonts[id] == null) {
            return 0;
        }
        return id;
    }

    private static Font font(int id) {
        return fonts[validFont(id)];
    }

    public static final short fontHeight(int font) {
        return (short) font(font).getHeight();
    }

    public static final int getFontHeight() {
        return font(defaultFont).getHeight();
    }

    public static final int getDefaultFontIndex() {
        return defaultFont;
    }

    public static final void selectFont(byte font) {
        defaultFont = validFont(font);
    }

    public static final short stringWidth(String text, int font) {
        if (text == null) {
            return 0;
        }
        return (short) font(font).stringWidth(text);
    }

    public static final int charWidth(char c, int font) {
        return font(font).charWidth(c);
    }

    /**
     * The text as it is when it fits the width, else cut and ended with the suffix.
     */
    public static final String truncate(String text, int width, String suffix, int font) {
        if (text == null) {
            return "";
        }
        Font f = font(font);
        if (f.stringWidth(text) <= width) {
            return text;
        }
        if (suffix == null) {
            suffix = "";
        }
        int room = width - f.stringWidth(suffix);
        int end = text.length();
        while (end > 0 && f.substringWidth(text, 0, end) > room) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    /**
     * Breaks text into lines no wider than width in the default font, at spaces where it can and
     * at line feeds always; the first line is shorter by indent.
     */
    public static final String[] wrapText(String text, short width, short indent, boolean words) {
        if (text == null) {
            return new String[0];
        }
        Font f = font(defaultFont);
        Vector lines = new Vector();
        int start = 0;
        int room = width - indent;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && f.substringWidth(text, start, end - start + 1) <= room) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && words && lastSpace > start) {
                end = lastSpace;
            }
            if (end == start && text.charAt(end) != '\n') {
                end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            if (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                start++;
            }
            room = width;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int newFont(Font f, int rgb, boolean system) {
        for (int i = 1; i < fonts.length; i++) {
            if (fonts[i] == null) {
                fonts[i] = f;
                fontColors[i] = rgb;
                systemFonts[i] = system;
                return i;
            }
        }
        throw new IllegalStateException("No free font id");
    }

    /**
     * A new font id of the program's own face: size 1 small, 2 medium; style bit 1 bold.
     */
    public static final int allocFont(int size, int style) {
        return newFont(Font.getFont(Font.FACE_PROPORTIONAL, (style & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                size >= 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL), defaultColor, false);
    }

    /**
     * Releases a font id; -1 and unknown ids are ignored.
     */
    public static final void releaseFont(int id, int size, int style) {
        if (id > 0 && id < fonts.length) {
            fonts[id] = null;
        }
    }

    /**
     * A new system font id whose height is nearest to the given one, drawn in rgb.
     */
    public static final int allocSystemFont(int height, int rgb) {
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        Font best = null;
        for (int i = 0; i < sizes.length; i++) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
            if (best == null || Math.abs(f.getHeight() - height) < Math.abs(best.getHeight() - height)) {
                best = f;
            }
        }
        return newFont(best, rgb, true);
    }

    /**
     * A new font id for the characters of the picture in the given slot, drawn in rgb. Without
     * the picture's glyphs the program's own face stands for them.
     */
    public static final int allocImageFont(int slot, int size, int style, char[] chars, int rgb) {
        int id = allocFont(size, style);
        fontColors[id] = rgb;
        return id;
    }

    public static final int toColor(int rgb) {
        return rgb & 0xFFFFFF;
    }

    public static final boolean isSystemFont(int id) {
        return id >= 0 && id < fonts.length && fonts[id] != null && systemFonts[id];
    }

    // ------------------------------------------------------------------ images

    /**
     * Loads the images the code draws by id from /img/ID.png; a missing one stays null.
     */
    private static void loadImages() {
        for (int id = 0; id < 20; id++) {
            try {
                InputStream stream = Graphics.class.getResourceAsStream("/img/" + id + ".png");
                if (stream != null) {
                    stream.close();
                    setImage(id, Image.createImage("/img/" + id + ".png"));
                }
            } catch (IOException e) {
                logError(1, e);
            }
        }
    }

    private static void setImage(int id, Image image) {
        images[id] = image;
        widths[id] = image == null ? 0 : image.getWidth();
        heights[id] = image == null ? 0 : image.getHeight();
    }

    /**
     * Makes the image of encoded bytes (PNG, JPEG) in the slot and sets its width and height.
     */
    public static final void storeSnapshot(int slot, byte[] encoded) {
        scaledImages[slot] = null;
        setImage(slot, Image.createImage(encoded, 0, encoded.length));
    }

    public static final void releaseSnapshot(int slot) {
        images[slot] = null;
        scaledImages[slot] = null;
        if (shownSnapshot == slot) {
            shownSnapshot = -1;
        }
    }

    public static final void clearSnapshot(int slot) {
        widths[slot] = 0;
        heights[slot] = 0;
    }

    public static final void selectSnapshot(int slot) {
        shownSnapshot = slot;
        repaint();
    }

    /**
     * Makes an empty picture of the size in the slot, for copyImage to draw into.
     */
    public static final void setImageSize(int slot, int height, int width) {
        setImage(slot, Image.createImage(width, height));
    }

    public static final void copyImage(int source, int target, int x, int y, int anchor, int transform) {
        Image from = images[source];
        javax.microedition.lcdui.Graphics to = images[target].getGraphics();
        to.drawRegion(from, 0, 0, from.getWidth(), from.getHeight(), transform, x, y, anchor);
    }

    /**
     * Scales the picture in the slot to the size it is shown in.
     */
    public static final void setDisplaySize(int slot, int width, int height) {
        Image image = images[slot];
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (y * h / height) * w;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * w / width];
            }
        }
        scaledImages[slot] = Image.createRGBImage(target, width, height, false);
    }

    /**
     * [2] and [3]: the preset width and height a picture is shown in.
     */
    public static final int[] getScaledSizes() {
        return new int[] { SCREEN_WIDTH, maxDisplayHeight, maxDisplayWidth, maxDisplayHeight };
    }

    /**
     * a / b, rounded at the given tenth: 5 rounds half up, 4 a little below that.
     */
    public static final long scaleValue(long a, long b, int rounding) {
        return (a * 10 / b + rounding) / 10;
    }

    // ------------------------------------------------------------------ camera

    public static final String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * The first encoding the camera names in video.snapshot.encodings, or null for its default.
     */
    public static final String getSnapshotEncoding() {
        String encodings = getProperty("video.snapshot.encodings");
        if (encodings == null || encodings.trim().length() == 0) {
            return null;
        }
        encodings = encodings.trim();
        int space = encodings.indexOf(' ');
        return space < 0 ? encodings : encodings.substring(0, space);
    }

    /**
     * Opens the camera player once and shows its video on the canvas.
     */
    public static final synchronized void openCamera() throws IOException, javax.microedition.media.MediaException {
        if (player == null) {
            player = Manager.createPlayer("capture://video");
            if (player == null) {
                throw new DecodeException("No camera", 6);
            }
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            if (video == null) {
                throw new DecodeException("No video control", 6);
            }
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            video.setDisplayLocation(0, PICTURE_TOP);
            video.setDisplaySize(maxDisplayWidth, maxDisplayHeight);
        }
        player.start();
    }

    public static final void showViewfinder() {
        if (video != null) {
            video.setVisible(true);
        }
    }

    public static final void hideViewfinder() {
        if (video != null) {
            video.setVisible(false);
        }
    }

    public static final void setCameraActive(boolean active) {
        cameraActive = active;
    }

    /**
     * The camera's picture in the encoding; DecodeException code 6 without a camera, 4 when it
     * fails.
     */
    public static final byte[] takeSnapshot(String encoding) {
        if (video == null) {
            throw new DecodeException("Camera is not open", 6);
        }
        try {
            return video.getSnapshot(encoding);
        } catch (javax.microedition.media.MediaException e) {
            throw new DecodeException(e.getMessage(), 4);
        }
    }

    /**
     * Starts the camera for the scanning state (CameraTask).
     */
    public static final void turnOn() {
        try {
            openCamera();
            showViewfinder();
        } catch (Throwable t) {
            logError(2, t);
        }
    }

    /**
     * Closes the camera; a capture that is still running counts as cancelled.
     */
    public static final synchronized void turnOff() {
        cameraActive = false;
        cancelled = true;
        if (player != null) {
            player.close();
            player = null;
            video = null;
        }
    }

    /**
     * After a capture: 0 a code was found, the result stays on screen; 1 none, back to the
     * viewfinder.
     */
    public static final void processResult(int result) {
        if (result != 0) {
            setMode(1);
        }
    }

    /**
     * The captures go back to the scanning state by themselves.
     */
    public static final boolean isAutoReturn() {
        return true;
    }

    /**
     * A capture without the viewfinder starts: the camera opens now.
     */
    public static final void beginCapture() {
        cancelled = false;
        turnOn();
    }

    /**
     * The picture the camera takes; DecodeException code 3 when it gives none.
     */
    public static final byte[] captureImage() {
        byte[] picture = null;
        try {
            openCamera();
            picture = takeSnapshot(getSnapshotEncoding());
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            logError(13, e);
        }
        if (picture == null || picture.length == 0) {
            throw new DecodeException("The camera gave no picture", 3);
        }
        return picture;
    }

    /**
     * Whether the user backed out of the scanning state while the capture ran.
     */
    public static final boolean isCancelled() {
        return cancelled;
    }

    public static final void startCapture() {
        setCameraActive(true);
    }

    public static final void stopCapture() {
        setCameraActive(false);
        hideViewfinder();
    }

    public static final void processFrame(int result, boolean wait) {
        processResult(result);
    }

    /**
     * The scanning state's fire: the capture the build's flags choose runs on a worker, one at a
     * time.
     */
    private static void scan() {
        if (command == null) {
            new RunCaptureAction(CapabilityChecks.isSupported() ? (CaptureCommand) new DataReader(1)
                    : new SnapshotCapture(1)).execute();
        }
    }

    /**
     * A text that is drawn but takes no focus (a WrappedText stays invisible to the focus).
     */
    private static WrappedText addNote(Container list, String text) {
        WrappedText note = new WrappedText();
        note.setText(text, 0, 0);
        addWidget(list, note);
        // A text's height offset is its least height: as tall as its lines.
        note.setOffset(note.getOffsetX(), 0);
        return note;
    }

    /**
     * Shows the input mode of a text field under it: TextPainter draws leftKey as the input-mode
     * icon and the mode of alphaScreen.
     */
    private static void addInputMode(Container list, TextEditor field) {
        alphaScreen = field;
        leftKey = addNote(list, " abc");
        leftKey.style = 1;
    }

    // ------------------------------------------------------------------ screens

    /**
     * The one state setter: 3 shows the alert last set, -1 goes back, any other value a screen.
     */
    public static final void setMode(int newState) {
        if (newState == 3) {
            state = 3;
            repaint();
        } else if (newState == -1) {
            goBack();
        } else {
            showScreen(newState);
        }
    }

    public static final void selectScreen(int id) {
        setMode(id);
    }

    public static final void switchScreen(int id) {
        setMode(id);
    }

    /**
     * Saves the stores, then shows the screen.
     */
    public static final void flush(int id) {
        markDirty(2);
        saveStores();
        showScreen(id);
    }

    /**
     * Builds and shows a screen.
     */
    public static final void showScreen(int id) {
        if (id == 10) {
            saveStore(2);
        }
        if (screenIndex != id && screenIndex != 3) {
            previousScreen = screenIndex;
        }
        if (screenIndex == 10) {
            historyRow = getSelectedIndex();
        }
        keepSettings();
        if (root != null) {
            release(root);
        }
        commandBar = false;
        Widget next = buildScreen(id);
        if (id == 7) {
            shutdown();
            return;
        }
        if (id == 1) {
            pushTask(new CameraTask(), 0);
        } else if (state == 1) {
            turnOff();
        }
        state = id;
        screenIndex = id;
        root = next;
        layout();
        if (root != null) {
            root.setFocus(true, 0, 0);
        }
        repaint();
    }

    /**
     * The widgets of a screen; they are laid out between the title bar and the bottom bar.
     */
    private static Widget buildScreen(int id) {
        Container list;
        switch (id) {
        case 0:
            title = messages[1];
            list = new Container();
            addMenuItem(list, messages[2], 1);
            addMenuItem(list, messages[3], 10);
            addMenuItem(list, messages[4], 4);
            addMenuItem(list, messages[5], 5);
            addMenuItem(list, messages[6], 6);
            addMenuItem(list, messages[7], 7);
            return list;
        case 1:
            // The viewfinder is a top screen: back leads to the main menu.
            previousScreen = 0;
            title = messages[2];
            list = new Container();
            addNote(list, messages[12]);
            NamedItem scan = new NamedItem(messages[18]);
            scan.keyListener = new EventHandler() {
                public boolean handleEvent(Widget sender, int event) {
                    if (event != 4) {
                        return false;
                    }
                    scan();
                    return true;
                }
            };
            addWidget(list, scan);
            return list;
        case 14:
            title = messages[20];
            list = new Container();
            addNote(list, CodeState.name);
            if (CodeState.value != null && !CodeState.value.equals(CodeState.name)) {
                addNote(list, CodeState.value);
            }
            addNote(list, new StringBuffer().append(messages[23]).append(": ")
                    .append(BarcodeDecoder.typeName(CodeState.flags)).toString());
            NamedItem act = new NamedItem(messages[24]);
            act.keyListener = new CommandHandler();
            addWidget(list, act);
            return list;
        case 15:
            title = messages[20];
            list = new Container();
            addNote(list, messages[21]);
            addMenuItem(list, messages[18], 1);
            return list;
        case 13:
            return dialog;
        case 10:
            // The history is a top screen: back leads to the main menu.
            previousScreen = 0;
            title = messages[3];
            commandBar = true;
            if (RecentEntries.hasEntries()) {
                CommandQueue.populate();
            } else {
                CommandQueue.rebuild();
            }
            list = new Container();
            // Its layout needs the gap arrays also when the history is empty.
            list.adjustOffsets(0, 0);
            for (int i = 0; i < RecentEntries.count; i++) {
                String value = RecentEntries.getValue(i);
                addWidget(list, new NamedItem(value == null || value.length() == 0 ? RecentEntries.getName(i) : value));
            }
            return list;
        case 12:
            previousScreen = 10;
            title = messages[13];
            list = new Container();
            addNote(list, CodeState.name);
            addCaption(list, messages[22]);
            KeyAwareScreen name = new KeyAwareScreen();
            name.setConstraints(7, NAME_LENGTH);
            name.setText(CodeState.value);
            name.keyListener = new NameSaveHandler();
            name.setJ2meInput(Config.useNativeKeys);
            addWidget(list, name);
            addInputMode(list, name);
            NamedItem menu = new NamedItem(messages[25]);
            menu.tag = CodeState.id;
            menu.keyListener = new MenuKeyHandler();
            addWidget(list, menu);
            return list;
        case 4:
            title = messages[4];
            list = new Container();
            addOption(list, messages[26], Options.enabled, 0);
            addOption(list, messages[27], Options.isVisible(), 1);
            addOption(list, messages[28], Options.isBusy(), 3);
            addOption(list, messages[29], Options.isPaused(), 4);
            addOption(list, messages[30], false, 2);
            return list;
        case 5:
            title = messages[5];
            list = new Container();
            addChoice(list, messages[31], new String[] { messages[36], messages[37] }, PersistentSettings.gender + 1);
            addChoice(list, messages[32], AGES, PersistentSettings.ageGroup);
            addChoice(list, messages[33], COUNTRIES, PersistentSettings.country);
            addCaption(list, messages[34]);
            TextEditor label = new TextEditor();
            label.setConstraints(7, NAME_LENGTH);
            label.setText(PersistentSettings.name);
            label.setJ2meInput(Config.useNativeKeys);
            addWidget(list, label);
            addInputMode(list, label);
            return list;
        case 6:
            title = messages[6];
            list = new Container();
            ItemList languages = new ItemList();
            languages.setItems(LanguageTable.languageNames, SCREEN_WIDTH, 0);
            for (int i = 0; i < LanguageTable.languageNames.length; i++) {
                if (LanguageTable.languageNames[i].startsWith(languageCode)) {
                    languages.setSelected(i);
                }
            }
            // Every row is a language: the search by letter starts at the first.
            languages.setMinIndex(0);
            languages.keyListener = new LanguageKeyHandler();
            addWidget(list, languages);
            return list;
        default:
            return null;
        }
    }

    /** Longest name the rename and personal data editors take. */
    private static final int NAME_LENGTH = 64;

    /**
     * A label row that takes no focus.
     */
    private static void addCaption(Container list, String label) {
        NamedItem caption = new NamedItem(label);
        caption.setVisible(false);
        addWidget(list, caption);
    }

    /**
     * An option's check box; fire toggles it, and on the item with tag 2 goes back.
     */
    private static void addOption(Container list, String label, boolean checked, int tag) {
        CheckableMenuItem item = new CheckableMenuItem(label, checked);
        item.tag = tag;
        item.keyListener = new BackKeyHandler();
        addWidget(list, item);
    }

    /**
     * A caption and a drop-down of "not given" and the choices; selected is the row, 0 "not given".
     */
    private static void addChoice(Container list, String caption, String[] choices, int selected) {
        addCaption(list, caption);
        String[] items = new String[choices.length + 1];
        items[0] = messages[35];
        System.arraycopy(choices, 0, items, 1, choices.length);
        ItemList choice = new ItemList();
        choice.setItems(items, SCREEN_WIDTH, 0);
        choice.setSelected(selected);
        addWidget(list, choice);
    }

    /**
     * Keeps what the options or the personal data screen shows as it is left: the options in
     * stores 4 and 7, the personal data in store 3.
     */
    private static void keepSettings() {
        if (screenIndex != 4 && screenIndex != 5 || !(root instanceof Container)) {
            return;
        }
        Container list = (Container) root;
        if (screenIndex == 4) {
            Options.enabled = ((CheckableMenuItem) list.getItem(0)).checked;
            Options.setVisible(((CheckableMenuItem) list.getItem(1)).checked);
            Options.setBusy(((CheckableMenuItem) list.getItem(2)).checked);
            Options.setPaused(((CheckableMenuItem) list.getItem(3)).checked);
            markDirty(4);
            markDirty(7);
        } else {
            PersistentSettings.gender = ((ItemList) list.getItem(1)).getSelected() - 1;
            PersistentSettings.ageGroup = ((ItemList) list.getItem(3)).getSelected();
            PersistentSettings.country = ((ItemList) list.getItem(5)).getSelected();
            PersistentSettings.name = ((TextEditor) list.getItem(7)).getText();
            markDirty(3);
        }
        saveStores();
    }

    private static void addMenuItem(Container list, String label, int target) {
        NamedItem item = new NamedItem(label);
        item.tag = target;
        item.keyListener = new ExitKeyHandler();
        addWidget(list, item);
    }

    /**
     * Adds a widget to a screen's list, as wide as the screen, a few pixels below the one
     * before.
     */
    static final void addWidget(Container list, Widget widget) {
        widget.setOffset(SCREEN_WIDTH - (list.padding << 1), SCREEN_HEIGHT);
        list.adjustOffsets(4, 0);
        list.addItem(widget, 0, (byte) 0);
    }

    /**
     * Lays the current screen out in the room between the bars.
     */
    static final void layout() {
        canvas.layoutPending = false;
        if (root == null) {
            return;
        }
        int top = heights[4];
        int bottom = SCREEN_HEIGHT - heights[5] - (commandBar ? areaHeight : 0);
        root.setPosition(0, top);
        root.setOffset(SCREEN_WIDTH, bottom - top);
        root.updateLayout();
    }

    /**
     * The history row selected on the history screen (on its delete dialog the one selected as
     * it opened), -1 when none.
     */
    public static final int getSelectedIndex() {
        if (screenIndex == 13) {
            return historyRow;
        }
        if (screenIndex != 10 || !(root instanceof Container)) {
            return -1;
        }
        return ((Container) root).getSelectedIndex();
    }

    public static final int getScreenIndex() {
        return screenIndex;
    }

    public static final void setTitle(String text) {
        title = text;
        repaint();
    }

    /**
     * Back to the screen set with setActive, or the one shown before.
     */
    public static final void goBack() {
        int target = activeScreen > 0 ? activeScreen : previousScreen;
        activeScreen = 0;
        if (target < 0 || target == screenIndex) {
            target = 0;
        }
        showScreen(target);
    }

    public static final void setActive(int id) {
        activeScreen = id;
    }

    public static final void setMenuItem(int item) {
        menuItem = item;
    }

    public static final void setDirty(boolean dirty) {
        dirtyBar = dirty;
    }

    /**
     * Clears what the screens keep of a code before the next screen opens, on a worker.
     */
    public static final void resetState() {
        pending = new Integer(screenIndex);
        pushTask(new ClearTask(), 0);
    }

    /**
     * Drops the pictures and the pending value.
     */
    public static final void resetAll() {
        for (int slot = 20; slot < images.length; slot++) {
            releaseSnapshot(slot);
        }
        pending = null;
    }

    /**
     * Runs an action pushed from a screen on a worker: it waits for the phone (the request, the
     * message, TransitionGate until the canvas is shown again), which must not hold the key
     * events. An action pushed with 3 leaves its message set with showAlert: shown when it ends.
     */
    public static final void pushScreen(final AbstractScreen screen, final int direction) {
        repaint();
        pushTask(new WorkerBase() {
            public void execute() {
                screen.execute();
                if (direction == 3) {
                    setMode(3);
                }
            }

            public void cancel() {
            }
        }, 0);
    }

    /**
     * An alert: text in a font, an icon and a soft-key label by id; setMode(3) shows it and a key
     * goes on to next.
     */
    public static final void showAlert(String text, int icon, int label, int next, byte font, int flags) {
        alertText = text;
        alertIcon = icon;
        alertLabel = label;
        alertNext = next;
        alertFont = font;
    }

    /**
     * A question with two answers, both handled by the handler: the first carries tag, the second
     * cancelTag. setMode(13) shows it.
     */
    public static final void showDialog(String text, EventHandler handler, int tag, int cancelTag) {
        Container list = new Container();
        addNote(list, text);
        NamedItem yes = new NamedItem(messages[8]);
        yes.tag = tag;
        yes.keyListener = handler;
        addWidget(list, yes);
        NamedItem no = new NamedItem(messages[9]);
        no.tag = cancelTag;
        no.keyListener = handler;
        addWidget(list, no);
        dialog = list;
    }

    public static final void handleMarkedItem() {
        CodeState.id = -1;
    }

    public static final boolean canChangeLanguage() {
        return !languageChanging;
    }

    // ------------------------------------------------------------------ painting and keys

    /**
     * Paints the bars, the current screen, the picture, the command bar and the alert.
     */
    static final void paint(javax.microedition.lcdui.Graphics g) {
        gfx = g;
        clipDepth = 0;
        if (canvas.layoutPending) {
            layout();
        }
        g.setColor(SCREEN_COLOR);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (state == 1 || state == 3 && shownSnapshot >= 0) {
            Image picture = shownSnapshot >= 0 ? scaledImages[shownSnapshot] != null ? scaledImages[shownSnapshot]
                    : images[shownSnapshot] : null;
            if (picture != null) {
                g.drawImage(picture, SCREEN_WIDTH >> 1, PICTURE_TOP, TOP_CENTER);
            }
        }
        if (root != null && state != 3) {
            root.repaint();
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawImage(4, 0, 0, TOP_LEFT, 0);
        drawBarText(truncate(title, SCREEN_WIDTH - 8, "..", defaultFont), SCREEN_WIDTH >> 1, heights[4] >> 1);
        int barTop = SCREEN_HEIGHT - heights[5];
        drawImage(5, 0, barTop, TOP_LEFT, 0);
        if (state == 3) {
            paintAlert(g);
        } else {
            drawBarText(messages[10], widths[5] >> 1, barTop + (heights[5] >> 1));
        }
        if (commandBar) {
            drawImage(8, areaX, areaY, TOP_LEFT, 0);
            CommandQueue.drawPrevious();
            CommandQueue.drawAll();
            CommandQueue.drawNext();
            CommandQueue.drawTitle();
        }
        gfx = null;
    }

    private static void drawBarText(String text, int x, int y) {
        Font f = font(defaultFont);
        gfx.setFont(f);
        gfx.setColor(BAR_TEXT_COLOR);
        gfx.drawString(text, x, y - (f.getHeight() >> 1), TOP_CENTER);
    }

    private static void paintAlert(javax.microedition.lcdui.Graphics g) {
        int top = heights[4] + 8;
        g.setColor(backgroundColor);
        g.fillRect(8, top, SCREEN_WIDTH - 16, SCREEN_HEIGHT - top - heights[5] - 8);
        g.setColor(borderColor);
        g.drawRect(8, top, SCREEN_WIDTH - 17, SCREEN_HEIGHT - top - heights[5] - 9);
        drawImage(alertIcon, SCREEN_WIDTH >> 1, top + 8, TOP_CENTER, 0);
        int y = top + 16 + heights[alertIcon];
        int previous = defaultFont;
        defaultFont = validFont(alertFont);
        String[] lines = wrapText(alertText, (short) (SCREEN_WIDTH - 32), (short) 0, true);
        defaultFont = previous;
        for (int i = 0; i < lines.length; i++) {
            drawString(lines[i], SCREEN_WIDTH >> 1, y, TOP_CENTER, false, alertFont);
            y += fontHeight(alertFont);
        }
        drawBarText(alertLabel >= 0 && alertLabel < messages.length ? messages[alertLabel] : "",
                SCREEN_WIDTH >> 1, SCREEN_HEIGHT - (heights[5] >> 1));
    }

    /**
     * Turns a phone key into the toolkit's key code for the screen: arrows 7-10, fire 4, * clear
     * 0, # input mode 11, number keys 2 (a character) or 3 (the same key again, multi-tap), the
     * right soft key back.
     */
    static final void keyPressed(int keyCode, int gameAction, boolean repeated) {
        if (state == 3) {
            if (!repeated) {
                setMode(alertNext);
            }
            return;
        }
        if (keyCode == -7) {
            goBack();
            return;
        }
        int code = -1;
        char c = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            c = canvas.typedChar((char) keyCode, inputInactive);
            code = canvas.sameKey ? 3 : 2;
        } else if (keyCode == '*') {
            code = 0;
        } else if (keyCode == '#') {
            code = 11;
        } else if (keyCode == -6) {
            code = 4;
        } else {
            switch (gameAction) {
            case Canvas.UP:
                code = 7;
                break;
            case Canvas.DOWN:
                code = 8;
                break;
            case Canvas.RIGHT:
                code = 9;
                break;
            case Canvas.LEFT:
                code = 10;
                break;
            case Canvas.FIRE:
                code = 4;
                break;
            default:
                return;
            }
        }
        if (commandBar && (code == 9 || code == 10 || code == 4)) {
            if (code == 9) {
                CommandQueue.advance();
            } else if (code == 10) {
                CommandQueue.retreat();
            } else {
                CommandQueue.executeCurrent();
            }
            repaint();
            return;
        }
        if (root != null) {
            root.onKey(code, c);
        }
        repaint();
    }

    static final void pointerPressed(int x, int y) {
        if (state == 3) {
            setMode(alertNext);
            return;
        }
        if (commandBar) {
            int hit = HitRegions.hitTest(x, y);
            if (hit >= 0) {
                CommandQueue.select(hit);
                CommandQueue.executeCurrent();
                repaint();
                return;
            }
        }
        if (y >= SCREEN_HEIGHT - heights[5] && x < widths[5]) {
            goBack();
            return;
        }
        if (root instanceof Container) {
            Container list = (Container) root;
            pressed = root;
            for (int i = 0; i < list.getItemCount(); i++) {
                Widget item = list.getItem(i);
                if (item.isActive() && item.contains(x, y)) {
                    pressed = item;
                    list.selectItem(item, x, y);
                }
            }
            // A drag measures from here.
            pressed.pressAt(x, y);
        }
        repaint();
    }

    /**
     * Drags the widget the pointer went down on: lists and text fields scroll by it.
     */
    static final void pointerDragged(int x, int y) {
        if (pressed != null && state != 3) {
            pressed.dragTo(x, y);
            repaint();
        }
    }

    /**
     * The digit of the phone key a character is on; 'a' lets a key that types nothing (clear,
     * the arrows: no character) through as it is, 'b' stops a character no number key has.
     */
    public static final char mapKeyChar(char c) {
        if (c >= '0' && c <= '9') {
            return c;
        }
        char lower = Character.toLowerCase(c);
        for (int key = 0; key < ShellCanvas.KEY_CHARS.length; key++) {
            if (ShellCanvas.KEY_CHARS[key].indexOf(lower) >= 0) {
                return (char) ('0' + key);
            }
        }
        return c < ' ' ? 'a' : 'b';
    }

    /**
     * Shows the phone's own text box with the text and returns the text as it is: the key that
     * asks runs on the event thread, which also delivers the box's command, so it cannot wait for
     * the answer. The box's command puts the answer into the focused text field and shows the
     * canvas again.
     */
    public static final String readJ2meInput(String text, int type, int maxLength) {
        final TextBox box = new TextBox(title, text, Math.max(maxLength, 1),
                type == 2 ? TextField.NUMERIC : TextField.ANY);
        final Widget field = root instanceof Container ? ((Container) root).getItem(((Container) root)
                .getSelectedIndex()) : null;
        box.addCommand(new Command(messages[11], Command.OK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (field instanceof TextEditor) {
                    ((TextEditor) field).setText(box.getString());
                    field.updateLayout();
                }
                display.setCurrent(canvas);
            }
        });
        display.setCurrent(box);
        return text;
    }

    public static final void setInputInactive(boolean inactive) {
        inputInactive = inactive;
    }

    // ------------------------------------------------------------------ tasks

    public static final void pushTask(WorkerBase task, int priority) {
        ThreadPool.submit(task);
    }

    /**
     * Runs the capture command on a worker.
     */
    public static final void handleCommand(CaptureCommand capture, int next, boolean wait) {
        command = capture;
        pushTask(new ExecuteCommandTask(), next);
    }

    public static final CaptureCommand getCommand() {
        return command;
    }

    public static final void commandDone() {
        command = null;
    }

    public static final void handleError(Throwable error) {
        command = null;
        logError(4, error);
        showAlert(messages[84], 7, 18, 1, (byte) Fonts.errorFont, 16);
        setMode(3);
    }

    public static final void logError(int where, Throwable error) {
        System.out.println(new StringBuffer().append("Error ").append(where).append(": ").append(error).toString());
    }

    /**
     * The shell's running service: repaints a focused text field so its caret blinks.
     */
    public static final void handleExecute() {
        while (serviceRunning) {
            if (!inputInactive) {
                repaint();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static final void handleCancel() {
        serviceRunning = false;
    }

    // ------------------------------------------------------------------ stores

    /**
     * Loads every store in use; store 1 gets its GUID once, when it is empty.
     */
    private static void loadStores() {
        for (int store = 1; store < STORE_COUNT; store++) {
            currentStore = store;
            try {
                RmsStorage.loadFromRms(readRecord(store));
            } catch (RuntimeException e) {
                logError(6, e);
            }
        }
        if (Guid.text == null) {
            saveStore(1);
        }
    }

    private static byte[] readRecord(int store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("store" + store, true);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            logError(7, e);
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                logError(8, e);
            }
        }
    }

    /**
     * Writes one store back, as RmsStorage serializes it.
     */
    static final void saveStore(int store) {
        currentStore = store;
        byte[] data = RmsStorage.serialize();
        dirtyStores[store] = false;
        if (data == null) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("store" + store, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            logError(9, e);
        } finally {
            closeStore(rs);
        }
    }

    public static final void markDirty(int store) {
        dirtyStores[store] = true;
    }

    /**
     * Saves the stores marked dirty; the history is saved always.
     */
    static final void saveStores() {
        dirtyStores[2] = true;
        for (int store = 2; store < STORE_COUNT; store++) {
            if (dirtyStores[store] && store != 5) {
                saveStore(store);
            }
        }
    }

    public static final void open(byte[] data) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            logError(10, e);
        }
        in = null;
    }

    public static final void beginWrite() {
        bytes = new ByteArrayOutputStream();
        output = new DataOutputStream(bytes);
    }

    public static final byte[] toBytes() throws IOException {
        output.flush();
        return bytes.toByteArray();
    }

    public static final void endWrite() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            logError(11, e);
        }
        output = null;
        bytes = null;
    }

    /**
     * The layout of the options record; it is not stored in the record itself.
     */
    public static final int readVersion() {
        return OPTIONS_VERSION;
    }

    /**
     * Store 6 keeps the chosen language code.
     */
    public static final void restore(byte[] raw) {
        if (raw != null && raw.length > 0) {
            languageCode = new String(raw);
        }
    }

    public static final byte[] saveRaw() {
        return languageCode.getBytes();
    }

    // ------------------------------------------------------------------ strings and platform

    /**
     * Reads the language list /lang/languages.txt (lines "code|name|system font") and keeps
     * the languages that have strings.
     */
    private static void loadLanguages() {
        String[] lines = readLines("/lang/languages.txt");
        String[] codes = new String[lines.length];
        String[] names = new String[lines.length];
        String[] systemFont = new String[lines.length];
        Vector known = new Vector();
        for (int i = 0; i < lines.length; i++) {
            int first = lines[i].indexOf('|');
            int second = lines[i].indexOf('|', first + 1);
            codes[i] = lines[i].substring(0, first);
            names[i] = lines[i].substring(first + 1, second);
            systemFont[i] = lines[i].substring(second + 1);
            if (Graphics.class.getResourceAsStream("/lang/" + codes[i] + ".txt") != null) {
                known.addElement(codes[i]);
            }
        }
        languageCodes = new String[known.size()];
        known.copyInto(languageCodes);
        LanguageTable.selectLanguages(codes);
        LanguageTable.languageNames = LanguageTable.filterLanguages(names);
        LanguageTable.languageEnabled = LanguageTable.toBooleanArray(LanguageTable.filterLanguages(systemFont));
        int index = LanguageTable.detectLanguageIndex();
        languageCode = LanguageTable.getLanguage(index).substring(0, 2);
    }

    /**
     * Loads the strings of the chosen language and applies its fonts.
     */
    private static void loadStrings() {
        String name = null;
        for (int i = 0; i < LanguageTable.languageNames.length; i++) {
            if (LanguageTable.languageNames[i] != null && LanguageTable.languageNames[i].startsWith(languageCode)) {
                name = LanguageTable.languageNames[i];
            }
        }
        if (name == null) {
            name = LanguageTable.getLanguage(LanguageTable.detectLanguageIndex());
            languageCode = name.substring(0, 2);
        }
        language = name;
        String[] lines = readLines("/lang/" + languageCode + ".txt");
        String[] table = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            table[i] = unescape(lines[i]);
        }
        messages = table;
        Fonts.applyStyle(language);
    }

    /**
     * Reruns the start-up steps that depend on the language chosen on the language screen
     * (ApplyLanguageTask).
     */
    public static final void applyLanguage() {
        Widget choice = screenIndex == 6 ? ((Container) root).getItem(0) : null;
        if (choice instanceof ItemList) {
            String name = LanguageTable.getLanguage(((ItemList) choice).getSelected());
            languageCode = name.substring(0, 2);
        }
        loadStrings();
        CommandQueue.initLayout(0);
        markDirty(6);
        saveStores();
        showScreen(0);
        // Only now may the next choice run the steps again.
        languageChanging = false;
    }

    private static String unescape(String line) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The UTF-8 lines of a resource.
     */
    private static String[] readLines(String resource) {
        Vector lines = new Vector();
        try {
            InputStream stream = Graphics.class.getResourceAsStream(resource);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) != -1) {
                buffer.write(b);
            }
            stream.close();
            String text = new String(buffer.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
        } catch (IOException e) {
            logError(12, e);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The message with {0}, {1}... replaced by the arguments.
     */
    public static final String format(int id, String[] args) {
        String text = messages[id];
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = text.indexOf(key);
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    public static final String readProperty(String name) {
        return currentGame.getAppProperty(name);
    }

    /**
     * Codes of the personal data choices: gender, age group and country, by index. The age goes
     * into the gateway URL unencoded (OpenBrowserCommand), so its codes need no encoding.
     */
    static final String[] GENDERS = { "M", "F" };
    static final String[] AGES = { "0-17", "18-24", "25-34", "35-44", "45-54", "55-64", "65-99" };
    static final String[] COUNTRIES = { "US", "GB", "DE", "FR", "IT", "ES", "NL", "SE", "PL", "JP" };

    private static String choice(String[] codes, int index) {
        return index >= 0 && index < codes.length ? codes[index] : null;
    }

    /** PersistentSettings.gender: the gender, -1 when not given. */
    public static final String getGender() {
        return choice(GENDERS, PersistentSettings.gender);
    }

    /** PersistentSettings.ageGroup: the age group from 1, 0 when not given. */
    public static final String getAge() {
        return choice(AGES, PersistentSettings.ageGroup - 1);
    }

    /** PersistentSettings.country: the country from 1, 0 when not given. */
    public static final String getCountry() {
        return choice(COUNTRIES, PersistentSettings.country - 1);
    }

    /**
     * Sends the text as a text message to the number through the phone's messaging; true once
     * it is sent.
     */
    public static final boolean sendTextMessage(String number, String text) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } finally {
            connection.close();
        }
    }

    public static final String getLanguage() {
        return languageCode;
    }

    /**
     * Percent-encodes all but letters, digits and -_.~ as UTF-8; null gives "".
     */
    public static final String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        byte[] utf8;
        try {
            utf8 = text.getBytes("UTF-8");
        } catch (IOException e) {
            utf8 = text.getBytes();
        }
        for (int i = 0; i < utf8.length; i++) {
            int b = utf8[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_'
                    || b == '.' || b == '~') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /**
     * Asks the platform to open the URL; true means the MIDlet must exit first.
     */
    public static final boolean openUrl(String url) throws javax.microedition.io.ConnectionNotFoundException {
        return currentGame.platformRequest(url);
    }

    public static final boolean dial(String number) throws javax.microedition.io.ConnectionNotFoundException {
        return currentGame.platformRequest("tel:" + number);
    }
}
