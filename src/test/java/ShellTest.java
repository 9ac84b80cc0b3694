/*
 * Tests the shell two ways: through the running MIDlet with keys, taps and restarts, and directly
 * on its classes. Menu focus is found by scanning painted pixels. RmsStorage records are saved and
 * loaded per store mode, which Graphics.currentStore selects. Widgets are painted into off-screen
 * images by swapping Graphics' private gfx field. All tests share static state with the other test
 * classes, so several of them put back what they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell in the running MIDlet: its main menu and keys, its stores across a restart,
 * RmsStorage's record layouts and the language choice from the locale.
 */
public class ShellTest {
    private static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, FIRE = MidletHarness.FIRE,
            BACK = MidletHarness.BACK;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.start();
    }

    /** The first row of the painted screen filled with the focused row's colour. */
    private static int focusedRowY() {
        // Paints the current screen and walks the column at x = 2 from the top. It returns the
        // first y whose colour, with alpha masked off, equals focusedTextColor, or -1 when no
        // pixel matches.
        Image screen = MidletHarness.paint();
        int[] pixel = new int[1];
        for (int y = 0; y < 320; y++) {
            screen.getRGB(pixel, 0, 1, 2, y, 1, 1);
            if ((pixel[0] & 0xFFFFFF) == Graphics.focusedTextColor) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void mainMenuMovesFocusWithKeysAndFireOpensTheScreen() throws Exception {
        Graphics.showScreen(0);
        assertTrue(MidletHarness.current() instanceof ShellCanvas);
        int first = focusedRowY();
        // The first focused row must start below the height given by Graphics.heights[4].
        assertTrue(first > Graphics.heights[4]);
        MidletHarness.keys(DOWN);
        assertTrue(focusedRowY() > first);
        MidletHarness.keys(FIRE);
        // Fire on the second row opens screen 10.
        assertEquals(10, Graphics.getScreenIndex());

        // A tap focuses the row under it, and fire opens that row's screen.
        Graphics.showScreen(0);
        // Measures the third row's y, then moves the focus back to the first row, so only the tap
        // can bring it to the third.
        MidletHarness.keys(DOWN, DOWN);
        int options = focusedRowY();
        MidletHarness.keys(UP, UP);
        // Tapping 3 px inside the row's top edge; the sleep lets the event be handled before the
        // screen is painted again.
        MidletHarness.display().pointerPressed(120, options + 3);
        MidletHarness.display().pointerReleased(120, options + 3);
        Thread.sleep(100);
        assertEquals(options, focusedRowY());
        MidletHarness.keys(FIRE);
        // Fire on the tapped third row opens screen 4.
        assertEquals(4, Graphics.getScreenIndex());
    }

    private static void clearPersonalData() {
        // These values differ from what the key sequence sets, so a restart that failed to load
        // the personal data would leave them visible.
        PersistentSettings.gender = -1;
        PersistentSettings.ageGroup = 0;
        PersistentSettings.name = null;
    }

    @Test
    public void guidAndPersonalDataSurviveRestart() throws Exception {
        String guid = Guid.text;
        // The GUID must already exist before the restart; afterwards it must come back with the
        // same text.
        assertNotNull(guid);
        clearPersonalData();
        Graphics.showScreen(0);
        // Personal data: gender Female (third choice), age 18-24, name "g"; back keeps them.
        MidletHarness.keys(DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
        MidletHarness.keys(DOWN, DOWN, '*', '*', '*', '4', BACK);
        assertEquals(0, Graphics.getScreenIndex());
        // The Runnable runs after destroyApp has saved the stores, so the cleared statics can only
        // be refilled from the records the new MIDlet loads.
        MidletHarness.restart(new Runnable() {
            public void run() {
                Guid.text = null;
                clearPersonalData();
            }
        });
        assertEquals(guid, Guid.text);
        // Graphics reports the stored gender and age group as text, here "F" and "18-24".
        assertEquals("F", Graphics.getGender());
        assertEquals("18-24", Graphics.getAge());
        assertEquals("g", PersistentSettings.name);
    }

    private static byte[] save(int mode) {
        // The store mode picks which record layout serialize writes and loadFromRms reads.
        Graphics.currentStore = mode;
        return RmsStorage.serialize();
    }

    private static void load(int mode, byte[] record) {
        Graphics.currentStore = mode;
        RmsStorage.loadFromRms(record);
    }

    @Test
    public void rmsStorageRecordsLoadBackPerMode() throws Exception {
        String guid = Guid.text;
        try {
            // Mode 1 carries the GUID. The finally block puts back the original text even when an
            // assertion fails.
            byte[] record = save(1);
            String saved = Guid.text;
            Guid.text = null;
            load(1, record);
            assertEquals(saved, Guid.text);
        } finally {
            Guid.text = guid;
        }

        RecentEntries.clear();
        // Mode 2 carries the history; value and flags (0x21) must both survive the round trip.
        RecentEntries.add("http://example.com/x", "x", 0x21);
        byte[] history = save(2);
        RecentEntries.clear();
        load(2, history);
        assertEquals(1, RecentEntries.count);
        assertEquals("x", RecentEntries.getValue(0));
        assertEquals(0x21, RecentEntries.getFlags(0));

        PersistentSettings.gender = 1;
        PersistentSettings.ageGroup = 2;
        // Country is saved too but not checked after the load. Only age group and name are reset,
        // to prove the record brings them back.
        PersistentSettings.country = 3;
        PersistentSettings.name = "me";
        byte[] personal = save(3);
        PersistentSettings.name = null;
        PersistentSettings.ageGroup = 0;
        load(3, personal);
        assertEquals(2, PersistentSettings.ageGroup);
        assertEquals("me", PersistentSettings.name);

        // Mode 4 saves enabled and paused; busy is set only after that record is written and then
        // saved alone as mode 7.
        Options.enabled = false;
        Options.setPaused(true);
        byte[] options = save(4);
        Options.setBusy(true);
        byte[] flags = save(7);
        Options.enabled = true;
        Options.setPaused(false);
        load(4, options);
        assertFalse(Options.enabled);
        assertTrue(Options.isPaused());
        // Busy was true when mode 4's record was loaded, yet reads false afterwards. Only mode 7's
        // record brings true back.
        assertFalse(Options.isBusy());
        load(7, flags);
        assertTrue(Options.isBusy());
        // Puts the options back to enabled, not paused and not busy for the tests that follow.
        Options.enabled = true;
        Options.setPaused(false);
        Options.setBusy(false);

        // Mode 8 is no store: it saves nothing, and loading a record leaves the state.
        assertEquals(null, save(8));
        // Mode 8's load must not touch the age group, so it is reset beforehand to a value that
        // differs from the record's.
        PersistentSettings.ageGroup = 0;
        load(8, personal);
        assertEquals(0, PersistentSettings.ageGroup);
    }

    @Test
    public void emptyRecordsLeaveTheStateAndCorruptOnesRaiseCode5() {
        PersistentSettings.name = "kept";
        // An empty record and a null one both return without changing anything, so the name stays
        // "kept".
        load(3, new byte[0]);
        load(3, null);
        assertEquals("kept", PersistentSettings.name);
        // A one-byte record is not accepted by any of these five modes: each must throw
        // DecodeException with code 5, and fail() catches a mode that returns normally.
        int[] modes = { 1, 2, 3, 4, 7 };
        for (int i = 0; i < modes.length; i++) {
            try {
                load(modes[i], new byte[] { 1 });
                fail("store " + modes[i]);
            } catch (DecodeException e) {
                assertEquals(5, e.code);
            }
        }
    }

    /** Store 5's legacy record: personal data then the flag, or (the other layout) the flag first. */
    @Test
    public void legacyStore5LoadsEitherLayout() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // First layout: three bytes, the UTF name, then the flag.
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(3);
        out.writeUTF("old");
        out.writeBoolean(true);
        AppPersistence.flag = false;
        load(5, bytes.toByteArray());
        assertEquals("old", PersistentSettings.name);
        assertTrue(AppPersistence.flag);

        // Reusing the stream: reset drops the earlier bytes, so the second record holds only the
        // other layout. There the flag comes first, then three bytes, then the name.
        bytes.reset();
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeByte(4);
        out.writeByte(5);
        out.writeUTF("new");
        AppPersistence.flag = false;
        load(5, bytes.toByteArray());
        assertEquals("new", PersistentSettings.name);
        // In the flag-first layout the byte after the leading 0 becomes the age group, 4 here.
        assertEquals(4, PersistentSettings.ageGroup);
        assertTrue(AppPersistence.flag);
    }

    /** Main menu, Language, opens the drop-down, picks by letter key and waits for the menu. */
    private static void chooseLanguage(int... letter) throws Exception {
        Graphics.showScreen(0);
        // The fifth menu row is Language. Its first fire opens the screen and the second opens the
        // drop-down.
        MidletHarness.keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        MidletHarness.keys(letter);
        MidletHarness.keys(FIRE);
        // Waits up to 2 s for the language change to finish and the main menu to be back, since
        // the strings are reloaded while languageChanging is set.
        assertTrue(MidletHarness.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !Graphics.languageChanging && Graphics.getScreenIndex() == 0;
            }
        }, 2000));
    }

    /** The language screen: a letter key searches the rows, and a choice reloads the menu's strings. */
    @Test
    public void choosingALanguageShowsTheMenuInIt() throws Exception {
        // Key 3 pressed once reaches the German row and pressed twice the English one. Each choice
        // must reload messages in that language.
        chooseLanguage('3');
        assertEquals("Barcode-Leser", Graphics.messages[1]);
        assertEquals("Code scannen", Graphics.messages[2]);
        assertEquals("de", Graphics.getLanguage());
        chooseLanguage('3', '3');
        assertEquals("Scan a code", Graphics.messages[2]);
        assertEquals("en", Graphics.getLanguage());
    }

    /** The shipped language list: the locale's language, else English. */
    @Test
    public void languageFollowsTheLocaleElseEnglish() {
        // The locale property is saved so that the finally block can restore it, or clear it if it
        // was unset.
        String locale = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "de-AT");
            // "de-AT" matches by its language part. "fr-FR" finds no French row, so the lookup
            // falls back to English.
            assertEquals("de Deutsch", LanguageTable.getLanguage(LanguageTable.detectLanguageIndex()));
            System.setProperty("microedition.locale", "fr-FR");
            assertEquals("en English", LanguageTable.getLanguage(LanguageTable.detectLanguageIndex()));
        } finally {
            if (locale == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", locale);
            }
        }
    }

    /** Paints one widget through its painter into a new image, as the canvas's paint would. */
    private static Image paintWidget(Widget widget, int width, int height) throws Exception {
        Image image = Image.createImage(width, height);
        // Painting goes through Graphics' private gfx field. It is pointed at the image while the
        // canvas is locked, so the canvas cannot paint with it meanwhile, and it is set back to
        // null even when painting throws.
        java.lang.reflect.Field gfx = Graphics.class.getDeclaredField("gfx");
        gfx.setAccessible(true);
        synchronized (Graphics.getCanvas()) {
            gfx.set(null, image.getGraphics());
            try {
                widget.getLayout().paint(widget);
            } finally {
                gfx.set(null, null);
            }
        }
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        // Masks off alpha so the result compares directly with the 0xRRGGBB colour constants.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** A check box away from the screen's left edge still shows its label in the room to its right. */
    @Test
    public void checkBoxAtNonzeroXShowsItsWholeLabel() throws Exception {
        CheckableMenuItem item = new CheckableMenuItem("A label of some length", false);
        item.updateLayout();
        // Placed at x = 200 in a 480-wide image, the item has 280 px of room on its right.
        item.setPosition(200, 0);
        Image image = paintWidget(item, 480, item.getHeight());
        // textX estimates where the label begins past the box. Counting starts 40 px further on,
        // so ink found there proves the label was not clipped near its start.
        int textX = 204 + item.getHeight() + 4;
        int ink = 0;
        for (int x = textX + 40; x < 480; x++) {
            for (int y = 0; y < item.getHeight(); y++) {
                if (rgb(image, x, y) != Graphics.fillColor) {
                    ink++;
                }
            }
        }
        assertTrue(ink > 0);
    }

    /** Container keeps what its constructor asks, lays out empty and cleared, and stretches a growing item. */
    @Test
    public void itemList2ConstructorEmptyLayoutAndGrowWeight() {
        // The byte argument is read back as the orientation and the boolean as the fixed-size
        // flag.
        Container row = new Container((byte) 1, true, -1);
        assertEquals(1, row.getOrientation());
        assertTrue(row.isFixedSize());

        Container empty = new Container();
        empty.setOffset(240, 100);
        empty.updateLayout();
        // A container with no items lays out to a content height of 0.
        assertEquals(0, empty.getContentHeight());

        Container list = new Container();
        list.setOffset(240, 100);
        WrappedText note = new WrappedText();
        note.setText("x", 0, 0);
        note.setOffset(240, 0);
        // The note is added with weight 1, so layout stretches it to the whole 100 px of the list.
        // After clearItems(true) the list holds no items.
        list.addItem(note, 1, (byte) 0);
        list.updateLayout();
        assertEquals(100, note.getHeight());
        list.clearItems(true);
        list.updateLayout();
        assertEquals(0, list.getItemCount());
    }

    /** Focus arriving at a point of a scrolled list goes to the row shown under that point. */
    @Test
    public void scrolledListGivesFocusToTheRowUnderThePoint() {
        Container list = new Container();
        // A 60 px window at y = 30 with ten rows. Selecting the last row scrolls the list, and
        // focus is then taken away.
        list.setPosition(0, 30);
        list.setOffset(240, 60);
        for (int i = 0; i < 10; i++) {
            Graphics.addWidget(list, new NamedItem("row " + i));
        }
        list.updateLayout();
        list.selectItem(list.getItem(9), 0, 0);
        list.setFocus(false, 0, 0);
        int shown = 0;
        // shown is the first row drawn at or below the list's top. A value above 0 proves the list
        // is scrolled.
        while (list.getItem(shown).getScreenY() < 30) {
            shown++;
        }
        assertTrue(shown > 0);
        Widget row = list.getItem(shown);
        // Focus arrives at the centre of that row. The selection must move there, not stay on row
        // 9 or go to row 0.
        list.setFocus(true, row.getScreenX() + (row.getWidth() >> 1), row.getScreenY() + (row.getHeight() >> 1));
        assertEquals(shown, list.getSelectedIndex());
    }

    /** Tag 101's nested outlines lie inside the list's own area. */
    @Test
    public void shadowOutlinesAreDrawnInsideTheList() throws Exception {
        // The negative third argument leads to a green fill: 0x00FF00 appears inside the list.
        Container list = new Container((byte) 2, false, -0x00FF00);
        list.tag = 101;
        list.setPosition(100, 120);
        list.width = 100;
        list.heightValue = 80;
        Image image = paintWidget(list, 240, 240);
        // One pixel inside the list's corner (100,120) is the shadow colour, a point well inside
        // is the fill, and (1,1) outside the list keeps the new image's white.
        assertEquals(Graphics.shadowColor, rgb(image, 101, 121));
        assertEquals(0x00FF00, rgb(image, 130, 160));
        assertEquals(0xFFFFFF, rgb(image, 1, 1));
    }

    /** WrappedText: setText keeps its indent and spacing, odd sizes lay out, and lines are as tall as their font. */
    @Test
    public void wrappedTextLayout() {
        WrappedText text = new WrappedText();
        // The arguments are text, line spacing, then indent, as the two assertions show.
        text.setText("one two", 2, 10);
        assertEquals(10, text.indent);
        assertEquals(2, text.lineSpacing);

        // Zero width here and 2 px height below: layout must finish without throwing, though
        // nothing is asserted.
        WrappedText narrow = new WrappedText();
        narrow.setText("abc", 0, 0);
        narrow.setOffset(0, 50);
        narrow.markDirty(true);
        narrow.updateLayout();

        WrappedText low = new WrappedText();
        low.setText("a\nb\nc", 0, 0);
        low.setOffset(240, 2);
        low.markDirty(true);
        low.updateLayout();

        // A small font, 13 high where the default is 15.
        int small = Graphics.allocFont(1, 1);
        try {
            assertTrue(Graphics.fontHeight(small) < Graphics.getFontHeight());
            WrappedText lines = new WrappedText();
            lines.setText("a\nb\nc", 0, 0);
            lines.setFontIndex(small);
            lines.setOffset(240, 0);
            lines.updateLayout();
            // One line per newline-separated part, each exactly one small-font height tall: 3
            // lines give 3 × height.
            assertEquals(3, lines.lines.length);
            assertEquals(3 * Graphics.fontHeight(small), lines.getHeight());
            // Room for two lines of the small font: two are kept, the second cut.
            WrappedText kept = new WrappedText();
            kept.setText("a\nb\nc\nd", 0, 0);
            kept.setFontIndex(small);
            // Two small-font lines plus 1 px leave no room for a third. Of the four lines only two
            // are kept.
            kept.setOffset(240, 2 * Graphics.fontHeight(small) + 1);
            kept.markDirty(true);
            kept.updateLayout();
            assertEquals(2, kept.lines.length);
        } finally {
            // Releases the font with the same arguments it was allocated with.
            Graphics.releaseFont(small, 1, 1);
        }
    }

    /** A centred label sits in the middle of its row, measured in the font it is drawn in. */
    @Test
    public void centredLabelIsCentredInItsFont() throws Exception {
        // A small font, narrower than the default one.
        int small = Graphics.allocFont(1, 1);
        try {
            NamedItem item = new NamedItem("Scan a code now");
            item.setFontIndex(small);
            item.setOffset(240, 320);
            item.updateLayout();
            assertEquals(16, item.style);
            Image image = paintWidget(item, 240, item.getHeight());
            int left = -1;
            // Scans the columns left to right for the first pixel that differs from
            // normalTextColor, treating that as the start of the ink.
            for (int x = 0; x < 240 && left < 0; x++) {
                for (int y = 0; y < item.getHeight(); y++) {
                    if (rgb(image, x, y) != Graphics.normalTextColor) {
                        left = x;
                        break;
                    }
                }
            }
            // Half the room the label leaves in the small font, plus 4. For a label 100 px wide,
            // (240 - 100) >> 1 = 70 and 70 + 4 = 74. Up to 1 px either way is accepted.
            int expected = (240 - Graphics.stringWidth(item.label, small) >> 1) + 4;
            assertTrue("ink starts at " + left + ", expected " + expected, Math.abs(left - expected) <= 1);
        } finally {
            Graphics.releaseFont(small, 1, 1);
        }
    }
}
