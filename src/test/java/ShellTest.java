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
        assertTrue(first > Graphics.heights[4]);
        MidletHarness.keys(DOWN);
        assertTrue(focusedRowY() > first);
        MidletHarness.keys(FIRE);
        assertEquals(10, Graphics.getScreenIndex());

        // A tap focuses the row under it, and fire opens that row's screen.
        Graphics.showScreen(0);
        MidletHarness.keys(DOWN, DOWN);
        int options = focusedRowY();
        MidletHarness.keys(UP, UP);
        MidletHarness.display().pointerPressed(120, options + 3);
        MidletHarness.display().pointerReleased(120, options + 3);
        Thread.sleep(100);
        assertEquals(options, focusedRowY());
        MidletHarness.keys(FIRE);
        assertEquals(4, Graphics.getScreenIndex());
    }

    private static void clearPersonalData() {
        PersistentSettings.selected = -1;
        PersistentSettings.level = 0;
        PersistentSettings.label = null;
    }

    @Test
    public void guidAndPersonalDataSurviveRestart() throws Exception {
        String guid = TextHolder.text;
        assertNotNull(guid);
        clearPersonalData();
        Graphics.showScreen(0);
        // Personal data: gender Female (third choice), age 18-24, name "g"; back keeps them.
        MidletHarness.keys(DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
        MidletHarness.keys(DOWN, DOWN, '*', '*', '*', '4', BACK);
        assertEquals(0, Graphics.getScreenIndex());
        MidletHarness.restart(new Runnable() {
            public void run() {
                TextHolder.text = null;
                clearPersonalData();
            }
        });
        assertEquals(guid, TextHolder.text);
        assertEquals("F", Graphics.getGender());
        assertEquals("18-24", Graphics.getAge());
        assertEquals("g", PersistentSettings.label);
    }

    private static byte[] save(int mode) {
        Graphics.mode = mode;
        return RmsStorage.serialize();
    }

    private static void load(int mode, byte[] record) {
        Graphics.mode = mode;
        RmsStorage.loadFromRms(record);
    }

    @Test
    public void rmsStorageRecordsLoadBackPerMode() throws Exception {
        String guid = TextHolder.text;
        try {
            byte[] record = save(1);
            String saved = TextHolder.text;
            TextHolder.text = null;
            load(1, record);
            assertEquals(saved, TextHolder.text);
        } finally {
            TextHolder.text = guid;
        }

        RecentEntries.clear();
        RecentEntries.add("http://example.com/x", "x", 0x21);
        byte[] history = save(2);
        RecentEntries.clear();
        load(2, history);
        assertEquals(1, RecentEntries.count);
        assertEquals("x", RecentEntries.getValue(0));
        assertEquals(0x21, RecentEntries.getFlags(0));

        PersistentSettings.selected = 1;
        PersistentSettings.level = 2;
        PersistentSettings.mode = 3;
        PersistentSettings.label = "me";
        byte[] personal = save(3);
        PersistentSettings.label = null;
        PersistentSettings.level = 0;
        load(3, personal);
        assertEquals(2, PersistentSettings.level);
        assertEquals("me", PersistentSettings.label);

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
        assertFalse(Options.isBusy());
        load(7, flags);
        assertTrue(Options.isBusy());
        Options.enabled = true;
        Options.setPaused(false);
        Options.setBusy(false);

        // Mode 8 is no store: it saves nothing, and loading a record leaves the state.
        assertEquals(null, save(8));
        PersistentSettings.level = 0;
        load(8, personal);
        assertEquals(0, PersistentSettings.level);
    }

    @Test
    public void emptyRecordsLeaveTheStateAndCorruptOnesRaiseCode5() {
        PersistentSettings.label = "kept";
        load(3, new byte[0]);
        load(3, null);
        assertEquals("kept", PersistentSettings.label);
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
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(3);
        out.writeUTF("old");
        out.writeBoolean(true);
        AppPersistence.flag = false;
        load(5, bytes.toByteArray());
        assertEquals("old", PersistentSettings.label);
        assertTrue(AppPersistence.flag);

        bytes.reset();
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeByte(4);
        out.writeByte(5);
        out.writeUTF("new");
        AppPersistence.flag = false;
        load(5, bytes.toByteArray());
        assertEquals("new", PersistentSettings.label);
        assertEquals(4, PersistentSettings.level);
        assertTrue(AppPersistence.flag);
    }

    /** Main menu, Language, opens the drop-down, picks by letter key and waits for the menu. */
    private static void chooseLanguage(int... letter) throws Exception {
        Graphics.showScreen(0);
        MidletHarness.keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        MidletHarness.keys(letter);
        MidletHarness.keys(FIRE);
        assertTrue(MidletHarness.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !Graphics.exitRequested && Graphics.getScreenIndex() == 0;
            }
        }, 2000));
    }

    /** The language screen: a letter key searches the rows, and a choice reloads the menu's strings. */
    @Test
    public void choosingALanguageShowsTheMenuInIt() throws Exception {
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
        String locale = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "de-AT");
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
}
