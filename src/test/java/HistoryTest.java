import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The history, its entry screen, the delete dialog and the options in the running MIDlet, driven
 * with the phone's keys and taps from the main menu.
 */
public class HistoryTest {
    private static final int DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT,
            RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE, BACK = MidletHarness.BACK;
    private static final String FIRST = "http://example.com/1", SECOND = "http://example.com/2",
            THIRD = "http://example.com/3";

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.start();
    }

    /** Three codes stored as a scan stores them, then the main menu. */
    @Before
    public void threeCodes() {
        RecentEntries.clear();
        CodeState.store(FIRST, "one", 2, 1);
        CodeState.store(SECOND, "two", 2, 1);
        CodeState.store(THIRD, "three", 2, 1);
        Graphics.showScreen(0);
    }

    /** Main menu -> history; the command bar starts on its first entry (no command). */
    private static void openHistory() throws Exception {
        MidletHarness.keys(DOWN, FIRE);
        assertEquals(10, Graphics.getScreenIndex());
    }

    /** From the history's first row: the row, then the command bar entry, then fire. */
    private static void command(int rowsDown, int... barKeys) throws Exception {
        for (int i = 0; i < rowsDown; i++) {
            MidletHarness.keys(DOWN);
        }
        MidletHarness.keys(barKeys);
        MidletHarness.keys(FIRE);
    }

    private static void assertHistory(String... values) {
        assertEquals(values.length, RecentEntries.count);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], RecentEntries.getValue(i));
        }
    }

    @Test
    public void openRenameDeleteAndRestart() throws Exception {
        openHistory();
        // Left from the first command bar entry wraps to the last one, Open.
        command(1, LEFT);
        assertEquals(12, Graphics.getScreenIndex());
        assertEquals(1, CodeState.id);
        assertEquals(SECOND, CodeState.name);
        assertEquals("two", CodeState.value);

        // Three backspaces, then 2 (a) and 3 (d); fire saves and shows the history.
        MidletHarness.keys('*', '*', '*', '2', '3', FIRE);
        assertEquals(10, Graphics.getScreenIndex());
        assertHistory("one", "ad", "three");

        // A blank name falls back to the code itself.
        command(1, LEFT);
        MidletHarness.keys('*', '*', FIRE);
        assertHistory("one", SECOND, "three");

        // Delete the second, but answer no: nothing is removed.
        command(1, RIGHT, RIGHT);
        assertEquals(13, Graphics.getScreenIndex());
        MidletHarness.keys(DOWN, FIRE);
        assertEquals(10, Graphics.getScreenIndex());
        assertHistory("one", SECOND, "three");

        command(1, RIGHT, RIGHT);
        MidletHarness.keys(FIRE);
        assertEquals(10, Graphics.getScreenIndex());
        assertHistory("one", "three");

        MidletHarness.restart(new Runnable() {
            public void run() {
                RecentEntries.clear();
            }
        });
        assertHistory("one", "three");
        assertEquals(THIRD, RecentEntries.getName(1));

        openHistory();
        command(0, RIGHT, RIGHT, RIGHT);
        MidletHarness.keys(FIRE);
        assertEquals(10, Graphics.getScreenIndex());
        assertEquals(0, RecentEntries.count);
    }

    private static void tap(int x, int y) throws Exception {
        MidletHarness.display().pointerPressed(x, y);
        MidletHarness.display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    @Test
    public void commandBarTapsRunTheirSlotAndTheBackArea() throws Exception {
        openHistory();
        int barY = Graphics.areaY + Graphics.areaHeight / 2;
        // The left slot shows the entry before the centre one: Open, on the selected first row.
        tap(Graphics.areaX + Graphics.areaWidth / 6, barY);
        assertEquals(12, Graphics.getScreenIndex());
        assertEquals(FIRST, CodeState.name);
        MidletHarness.keys(BACK);
        assertEquals(10, Graphics.getScreenIndex());
        // The edge between two slots belongs to neither.
        tap(Graphics.areaX + Graphics.areaWidth / 3, barY);
        assertEquals(10, Graphics.getScreenIndex());
        tap(10, 320 - Graphics.heights[5] / 2);
        assertEquals(0, Graphics.getScreenIndex());
    }

    @Test
    public void renameEditorTypesWithMultiTapUpToItsLength() throws Exception {
        StringBuffer full = new StringBuffer();
        while (full.length() < 64) {
            full.append('x');
        }
        CodeState.store("http://example.com/long", full.toString(), 2, 1);
        openHistory();
        command(3, LEFT);
        assertEquals(12, Graphics.getScreenIndex());
        // At the limit a new character replaces the last one.
        MidletHarness.keys('3', FIRE);
        assertEquals(full.substring(0, 63) + "d", RecentEntries.getValue(3));

        // Two backspaces; 2 pressed three times is c (multi-tap), then 3 adds d.
        command(3, LEFT);
        MidletHarness.keys('*', '*', '2', '2', '2', '3', FIRE);
        assertEquals(full.substring(0, 62) + "cd", RecentEntries.getValue(3));

        // # switches to ABC, then to 123, where * still deletes.
        command(3, LEFT);
        MidletHarness.keys('*', '*', '*', '*', '#', '2', '#', '5', '*', '7', FIRE);
        assertEquals(full.substring(0, 60) + "A7", RecentEntries.getValue(3));
    }

    /** Runs a capture of a picture whose top left is red; returns the shown picture's corner. */
    private static int capturedCorner() {
        Image picture = Image.createImage(16, 16);
        javax.microedition.lcdui.Graphics g = picture.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 16, 16);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 8, 8);
        final byte[] png = TestDevice.png(picture);
        new CaptureCommand(1) {
            byte[] getImageBytes() {
                return png;
            }

            void process(int result) {
            }
        }.execute();
        int[] corner = new int[1];
        Graphics.images[CaptureCommand.displayIndex].getRGB(corner, 0, 1, 0, 0, 1, 1);
        return corner[0] & 0xFFFFFF;
    }

    @Test
    public void keepThePictureOptionSurvivesRestartAndTurnsTheCapture() throws Exception {
        assertFalse(Options.isPaused());
        assertEquals(0xFF0000, capturedCorner());
        Graphics.showScreen(0);
        // Options, its fourth box (Keep the picture), fire toggles it, Done goes back.
        MidletHarness.keys(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(0, Graphics.getScreenIndex());
        assertTrue(Options.isPaused());
        Options.setPaused(false);
        MidletHarness.restart();
        assertTrue(Options.isPaused());
        // Through the snapshot slot the picture is copied turned half round.
        assertEquals(0x0000FF, capturedCorner());
    }
}
