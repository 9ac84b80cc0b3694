import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs GameMidlet in the headless emulator, as the README's start does, and drives
 * it with phone keys. Key codes: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5, soft keys -6 and -7,
 * digits '0'..'9', '*', '#'.
 */
public final class MidletHarness {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int BACK = -7;

    private static MIDlet midlet;

    private MidletHarness() {
    }

    private static String jadPath;

    /**
     * Starts the MIDlet once per JVM and waits for its canvas. Its record stores are files in a
     * new folder, so they outlive a restart.
     */
    public static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        File jad = File.createTempFile("GameMidlet", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Barcode Reader\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Barcode Reader, , GameMidlet\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nAlwaysSystemFont: false\n");
        w.close();
        jadPath = jad.getPath();
        launch();
    }

    private static void launch() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", jadPath });
        midlet = MIDletBridge.getCurrentMIDlet();
        waitForCanvas();
    }

    private static void waitForCanvas() throws InterruptedException {
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof ShellCanvas); i++) {
            Thread.sleep(50);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the keys one after another, letting the program's threads run between them. */
    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            Thread.sleep(60);
        }
    }

    /** Paints the current screen into a 240x320 image. */
    public static Image paint() {
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        return image;
    }

    /**
     * Ends the MIDlet as the phone does (its stores saved, its threads stopped) and starts a new
     * one on the same record stores. Static state that a new process would not have must be
     * cleared by the caller before, to show that it is loaded again.
     */
    public static void restart() throws Exception {
        restart(null);
    }

    /**
     * As restart(), running between after the old MIDlet has ended (its stores saved at exit)
     * and before the new one starts: where to clear what the exit itself saves.
     */
    public static void restart(Runnable between) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        if (between != null) {
            between.run();
        }
        Graphics.currentGame = null;
        // The old process's workers end first; the new one starts with an empty pool.
        for (Thread worker : (Thread[]) staticField(ThreadPool.class, "threads").get(null)) {
            worker.join(1000);
        }
        staticField(ThreadPool.class, "threads").set(null, new Thread[0]);
        staticField(ThreadPool.class, "threadBusy").set(null, new boolean[0]);
        staticField(ThreadPool.class, "tasks").set(null, new WorkerBase[0]);
        staticField(ThreadPool.class, "monitors").set(null, new Object[0]);
        staticField(ThreadPool.class, "stopped").setBoolean(null, false);
        // A new process hands out the picture slots from the start again.
        staticField(IdAssigner.class, "lastId").setInt(null, 19);
        launch();
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits until the condition holds, up to the timeout; true if it did. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
