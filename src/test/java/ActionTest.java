import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

/**
 * Acting on a code (issue 8) in the running MIDlet: CodeState is set as a scan sets it and the
 * result screen's CommandHandler is fired. What the program asks of the phone is read where the
 * emulator reports it: platformRequest URLs in the emulator's messages, text messages on
 * standard output (the messaging stand-in).
 */
public class ActionTest {
    private static final String URL_NOTE = "following URL: ";
    private static final List<String> requests = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.start();
        Message.addListener((level, title, text, thrown) -> {
            if (text != null && text.contains(URL_NOTE)) {
                requests.add(text.substring(text.indexOf(URL_NOTE) + URL_NOTE.length()));
            }
        });
    }

    /** Sets CodeState as CaptureCommand does after decoding a QR code with this text. */
    private static void scan(String text) throws Exception {
        LinkParser.parseBytes(text.getBytes("UTF-8"));
        String rest = LinkParser.getRest();
        String url = LinkParser.getUrl();
        CodeState.store(url, rest == null || rest.equals("") ? url : rest, LinkParser.getKind(), 1);
    }

    /** Fires the result screen's action, from the main menu, and waits for what it asked for. */
    private static String act() throws Exception {
        requests.clear();
        Graphics.showScreen(0);
        Graphics.showScreen(14);
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.await(() -> !requests.isEmpty() || Graphics.getScreenIndex() != 14
                || ((Integer) field("state")) == 3, 5000);
        MidletHarness.await(() -> !requests.isEmpty(), 1000);
        return requests.isEmpty() ? null : requests.get(0);
    }

    /** Acts with the emulator's platformRequest answered by the phone given. */
    private static String withPlatform(final Function<String, Boolean> phone) throws Exception {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(ActionTest.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        return phone.apply((String) args[0]);
                    }
                    try {
                        return method.invoke(emulator, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            return act();
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    private static Object field(String name) throws Exception {
        Field f = Graphics.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void httpCodeOpensTheGatewayWithGuidAndPersonalData() throws Exception {
        PersistentSettings.gender = 1;
        PersistentSettings.ageGroup = 7;
        PersistentSettings.country = 3;
        scan("http://example.com/a?b=c&d");
        String prefix = "http://router.vendor.example/gwv4/gateway?BRAND=VENDOR&BTYPE=default&LTS=";
        String url = act();
        assertTrue(url, Pattern.matches(Pattern.quote(prefix) + "\\d{12}" + Pattern.quote("&CLI=NR_J2ME%3A1.0.0&GUID="
                + Guid.text + "&SYMB=QR&CODE=http%3A%2F%2Fexample.com%2Fa%3Fb%3Dc%26d&GEND=F&AGE=65-99&LANG=en"
                + "&CTRY=DE"), url));
        assertTrue(Guid.text.length() > 0);
        // The request left the MIDlet running: back to the screen before the result.
        assertEquals(0, Graphics.getScreenIndex());

        // Personal data not given (gender -1, age and country 0, as at first start) leaves its
        // parameters empty.
        PersistentSettings.gender = -1;
        PersistentSettings.ageGroup = PersistentSettings.country = 0;
        url = act();
        assertTrue(url, url.endsWith("&GEND=&AGE=&LANG=en&CTRY="));
    }

    @Test
    public void phoneCodeRequestsTelWithItsDigits() throws Exception {
        scan("TEL:+49-30-123456");
        assertEquals("tel:+4930123456", act());
        assertEquals(0, Graphics.getScreenIndex());
    }

    @Test(timeout = 20000)
    public void actionWaitsUntilTheCanvasIsShownAgainBeforeScanning() throws Exception {
        // The phone shows its dialler over the canvas; with Options.visible off the action goes on
        // to scanning when the canvas is back, without holding the key that started it.
        final Display display = Display.getDisplay(Graphics.currentGame);
        final Form dialler = new Form("dialler");
        Options.visible = false;
        try {
            scan("+4930123456");
            assertEquals("tel:+4930123456", withPlatform(url -> {
                requests.add(url);
                display.setCurrent(dialler);
                try {
                    // The phone shows its dialler through the event thread before it answers.
                    if (MidletHarness.await(() -> dialler.isShown(), 3000)) {
                        return false;
                    }
                } catch (Exception e) {
                }
                throw new IllegalStateException("the event thread is held");
            }));
            Thread.sleep(300);
            assertEquals(14, Graphics.getScreenIndex());
        } finally {
            Options.visible = true;
            display.setCurrent(Graphics.getCanvas());
        }
        assertTrue(MidletHarness.await(() -> Graphics.getScreenIndex() == 1, 3000));
        Graphics.showScreen(0);
    }

    @Test
    public void smsCodeSendsTheTextThroughMessaging() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sent, true));
        try {
            scan("sms:+123:hello");
            act();
            MidletHarness.await(() -> ((Integer) field("state")) == 3, 5000);
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString(), sent.toString().contains("SMS to +123: hello"));
        assertEquals(3, field("state"));
        assertEquals(Graphics.messages[72] + "+123", field("alertText"));
    }

    @Test
    public void refusedRequestShowsItsMessage() throws Exception {
        scan("http://example.com/");
        withPlatform(url -> {
            throw new SecurityException("refused");
        });
        assertEquals(3, field("state"));
        assertEquals(Graphics.messages[67], field("alertText"));
        // The message goes back to the result screen.
        assertEquals(14, field("alertNext"));
    }
}
