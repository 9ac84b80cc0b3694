import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.google.zxing.common.BitMatrix;

/** Test helper: an emulator device for lcdui classes, and symbols rendered into pictures. */
public final class TestDevice {
    private TestDevice() {
    }

    /** Creates the emulator device once, as the emulator's headless start does. */
    public static synchronized void ensure() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(ctx, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Renders a module matrix (dark on light unless inverted) with a quiet zone of quiet modules,
     * scale pixels a module, rotated by degrees about the centre, into ARGB pixels of an Image.
     */
    public static Image render(BitMatrix m, int scale, int quiet, boolean inverted, double degrees) {
        ensure();
        int side = (Math.max(m.getWidth(), m.getHeight()) + 2 * quiet) * scale;
        int size = degrees == 0 ? side : (int) Math.ceil(side * 1.5);
        int w = degrees == 0 ? (m.getWidth() + 2 * quiet) * scale : size;
        int h = degrees == 0 ? (m.getHeight() + 2 * quiet) * scale : size;
        int[] rgb = new int[w * h];
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double cx = w / 2.0;
        double cy = h / 2.0;
        double mx = m.getWidth() / 2.0;
        double my = m.getHeight() / 2.0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                double u = (cos * dx + sin * dy) / scale + mx;
                double v = (-sin * dx + cos * dy) / scale + my;
                int mu = (int) Math.floor(u);
                int mv = (int) Math.floor(v);
                boolean dark = mu >= 0 && mv >= 0 && mu < m.getWidth() && mv < m.getHeight()
                        && m.get(mu, mv);
                rgb[y * w + x] = (dark != inverted) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Image.createRGBImage(rgb, w, h, false);
    }

    /** The picture as a GrayImage, as BarcodeDecoder builds it. */
    public static GrayImage gray(BitMatrix m, int scale, boolean inverted, double degrees) {
        return new GrayImage(render(m, scale, 4, inverted, degrees));
    }

    /** A matrix of random modules, the same for the same seed. */
    public static BitMatrix noise(int width, int height, long seed) {
        java.util.Random random = new java.util.Random(seed);
        BitMatrix m = new BitMatrix(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (random.nextBoolean()) {
                    m.set(x, y);
                }
            }
        }
        return m;
    }

    /** What the decoder reads from the picture, as Latin-1 text; null when it reads nothing. */
    public static String read(TaskRunner decoder, GrayImage picture) {
        byte[] data = decoder.runTask(picture).data;
        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The picture encoded as PNG bytes, as a camera snapshot would give it. */
    public static byte[] png(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(b, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
