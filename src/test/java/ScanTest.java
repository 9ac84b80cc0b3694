/*
 * Scans through the running MIDlet. Most tests write a rendered PNG (or no file at all) to a
 * temporary path, point the camera.picture system property at it, and press fire twice from the
 * main menu. They then poll until Graphics reports no command and check the screen index,
 * CodeState and RecentEntries. Graphics' private state and ThreadPool's private arrays are read
 * through reflection. The last test pins a worker between going idle and waiting on its monitor,
 * and shows that a task handed over in that gap still runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Scanning through the running MIDlet: the scanning state's fire takes the camera stand-in's
 * picture, which each test points at a rendered picture file, and decodes it.
 */
public class ScanTest {
    @BeforeClass
    public static void start() throws Exception {
        // Starts the MIDlet only once per JVM, so history and screens carry over between tests and
        // from other test classes. For that reason the assertions compare counts before and after
        // a scan rather than absolute values.
        MidletHarness.start();
    }

    /** Main menu, its first item (scanning), then the scanning state's fire on the picture. */
    private static void scan(byte[] picture) throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        // With no picture the temporary file is deleted again, so the property names a path with
        // no file behind it, which the capture then reports as an error.
        if (picture == null) {
            file.delete();
        } else {
            FileOutputStream out = new FileOutputStream(file);
            out.write(picture);
            out.close();
        }
        System.setProperty("camera.picture", file.getPath());
        Graphics.setMode(0);
        MidletHarness.keys(MidletHarness.FIRE);
        // The first fire opens the main menu's first item; screen 1 must be showing before the
        // second fire starts the capture, which runs on without waiting.
        assertEquals(1, Graphics.getScreenIndex());
        MidletHarness.keys(MidletHarness.FIRE);
    }

    private static byte[] render(BitMatrix m) {
        // Renders the matrix unturned and not inverted, then encodes the image as PNG bytes, the
        // form scan writes to the picture file.
        return TestDevice.png(TestDevice.render(m, 4, 4, false, 0));
    }

    /** Waits until the capture command is done. */
    private static void awaitIdle() throws Exception {
        // Polls every 50 ms for up to 20 s; a null command means the capture command has finished,
        // and a timeout fails the test.
        assertTrue(MidletHarness.await(new Callable<Boolean>() {
            public Boolean call() {
                return Graphics.getCommand() == null;
            }
        }, 20000));
    }

    private static void assertScanned(BitMatrix symbol, String text, String type) throws Exception {
        // The count is taken first because the history is shared. A successful scan must add
        // exactly one entry, and that entry is the newest one, at index count - 1.
        int before = RecentEntries.count;
        scan(render(symbol));
        awaitIdle();
        // Screen 14 is where a decoded picture ends up.
        assertEquals(14, Graphics.getScreenIndex());
        assertEquals(text, CodeState.name);
        // The type label comes from the decode flags stored with the code, so a wrong format would
        // show here even when the text matches.
        assertEquals(type, BarcodeDecoder.typeName(CodeState.flags));
        assertEquals(before + 1, RecentEntries.count);
        assertEquals(text, RecentEntries.getName(RecentEntries.count - 1));
    }

    @Test
    public void qrAztecAndDataMatrixPicturesEndInTheResultAndTheHistory() throws Exception {
        String qr = "http://example.com/qr";
        String aztec = "http://example.com/aztec";
        String dm = "http://example.com/dm";
        // QRCodeWriter adds a quiet zone of its own unless the MARGIN hint says otherwise; 0
        // leaves only the symbol's modules. A width and height of 0 give the smallest size for all
        // three writers.
        java.util.Map<EncodeHintType, Object> noMargin = new java.util.HashMap<EncodeHintType, Object>();
        noMargin.put(EncodeHintType.MARGIN, 0);
        assertScanned(new DataMatrixWriter().encode(dm, BarcodeFormat.DATA_MATRIX, 0, 0), dm, "DM");
        assertScanned(new AztecWriter().encode(aztec, BarcodeFormat.AZTEC, 0, 0), aztec, "AZTEC");
        assertScanned(new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0, noMargin), qr, "QR");
    }

    @Test
    public void aPictureWithoutACodeShowsNothingFoundThenTheViewfinder() throws Exception {
        int before = RecentEntries.count;
        // A 30 x 30 matrix with no set bits renders as a picture with no code in it.
        scan(render(new BitMatrix(30)));
        // Screen 15, the nothing-found screen, must show first. Only after the command ends does
        // the scanning screen 1 return, with no history entry added.
        assertTrue(MidletHarness.await(new Callable<Boolean>() {
            public Boolean call() {
                return Graphics.getScreenIndex() == 15;
            }
        }, 20000));
        awaitIdle();
        assertEquals(1, Graphics.getScreenIndex());
        assertEquals(before, RecentEntries.count);
    }

    @Test
    public void aCameraWithoutAPictureShowsTheCaptureError() throws Exception {
        scan(null);
        awaitIdle();
        // The state and alert text are private to Graphics, so they are read through field().
        // State 3 together with message 84 is the capture error.
        assertEquals(3, field("state"));
        assertEquals(Graphics.messages[84], field("alertText"));
        // Fire dismisses the alert and returns to the scanning screen.
        MidletHarness.keys(MidletHarness.FIRE);
        assertEquals(1, Graphics.getScreenIndex());
    }

    /** DataReader, the capture a native-canvas build takes, says the camera gave no picture. */
    @Test
    public void dataReaderWithoutAPictureSaysSo() throws Exception {
        // An absolute path to a file that is expected not to exist, so this capture finds no
        // picture.
        System.setProperty("camera.picture", new File("no-such-picture.png").getAbsolutePath());
        Graphics.setMode(1);
        // Runs the capture directly rather than through keys. It must report message 89, which
        // differs from the other capture path's 84.
        new RunCaptureAction(new DataReader(1)).execute();
        awaitIdle();
        assertEquals(3, field("state"));
        assertEquals(Graphics.messages[89], field("alertText"));
    }

    /**
     * A task submitted while its worker is between marking itself idle and waiting on its monitor
     * still runs. The test holds the monitor so the worker stops in that gap, and submits from
     * inside it, so the wake-up comes before the worker waits.
     */
    @Test
    public void aTaskSubmittedBeforeItsIdleWorkerWaitsStillRuns() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        // submit returns the thread that takes the task, which lets the test look up that worker's
        // slot in the pool's parallel arrays.
        final Thread worker = ThreadPool.submit(new WorkerBase() {
            public void execute() {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }

            public void cancel() {
            }
        });
        // threads, threadBusy and monitors share their indexes, so the worker's index picks its
        // monitor and busy flag.
        final int index = Arrays.asList((Thread[]) poolField("threads")).indexOf(worker);
        Object monitor = ((Object[]) poolField("monitors"))[index];
        // The worker must be past its own wait before the monitor is held.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Holding the worker's monitor means that, once released, the worker can finish the task
        // and mark itself idle but must block before it can wait.
        synchronized (monitor) {
            release.countDown();
            // Not busy and BLOCKED together show that the worker sits in exactly that gap. The
            // poll gives up after 5 s.
            assertTrue(MidletHarness.await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !((boolean[]) poolField("threadBusy"))[index]
                            && worker.getState() == Thread.State.BLOCKED;
                }
            }, 5000));
            // The idle worker must be chosen again. Its wake-up is sent while the test still holds
            // the monitor, before the worker waits; the task only runs if the pool does not lose
            // that wake-up.
            assertSame(worker, ThreadPool.submit(new WorkerBase() {
                public void execute() {
                    ran.countDown();
                }

                public void cancel() {
                }
            }));
        }
        // Leaving the synchronized block lets the worker in. The new task has to run within 5 s.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private static Object poolField(String name) throws Exception {
        // The pool's fields are private and static, so setAccessible is needed and null stands for
        // the missing instance.
        Field f = ThreadPool.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object field(String name) throws Exception {
        Field f = Graphics.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
