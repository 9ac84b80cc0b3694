import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.EnumMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/** QR Model 2 pictures read through QrDecoder.runTask. */
public class QrDecoderTest {

    /** ZXing's symbol for text at level, with version and mask forced when above 0 and -1. */
    private static BitMatrix symbol(String text, ErrorCorrectionLevel level, int version, int mask)
            throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        if (mask >= 0) {
            hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
        }
        ByteMatrix b = Encoder.encode(text, level, hints).getMatrix();
        BitMatrix m = new BitMatrix(b.getWidth(), b.getHeight());
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.get(x, y) == 1) {
                    m.set(x, y);
                }
            }
        }
        return m;
    }

    private static String read(GrayImage picture) {
        return TestDevice.read(new QrDecoder(), picture);
    }

    private static String read(BitMatrix m, int scale, boolean inverted, double degrees) {
        return read(TestDevice.gray(m, scale, inverted, degrees));
    }

    /** The top left width x height pixels of a picture. */
    private static GrayImage cropped(Image picture, int width, int height) {
        int[] rgb = new int[width * height];
        picture.getRGB(rgb, 0, width, 0, 0, width, height);
        return new GrayImage(Image.createRGBImage(rgb, width, height, false));
    }

    @Test
    public void readsNumericAlphanumericAndByteSymbols() throws Exception {
        // Numeric groups padded with zeros, then one or two digits left over
        for (String t : new String[] {"0071230", "04205", "HELLO WORLD", "Hello, world!"}) {
            assertEquals(t, read(symbol(t, ErrorCorrectionLevel.M, 0, -1), 4, false, 0));
        }
    }

    @Test
    public void readsEveryMaskAndErrorCorrectionLevel() throws Exception {
        // Version 5 has two block groups at levels Q and H
        ErrorCorrectionLevel[] levels = ErrorCorrectionLevel.values();
        for (int mask = 0; mask < 8; mask++) {
            ErrorCorrectionLevel level = levels[mask % 4];
            assertEquals("mask " + mask + " " + level, "MASK " + mask,
                    read(symbol("MASK " + mask, level, 5, mask), 3, false, 0));
        }
    }

    @Test
    public void correctsDamagedModules() throws Exception {
        // A 5 x 5 patch of data modules flipped in each of two symbols: one block, then two
        for (int version : new int[] {2, 3}) {
            BitMatrix m = symbol("DAMAGED", ErrorCorrectionLevel.H, version, -1);
            for (int y = 10; y < 15; y++) {
                for (int x = 10; x < 15; x++) {
                    m.flip(x, y);
                }
            }
            assertEquals("version " + version, "DAMAGED", read(m, 4, false, 0));
        }
    }

    @Test
    public void readsRotatedSymbol() throws Exception {
        assertEquals("TURNED 30", read(symbol("TURNED 30", ErrorCorrectionLevel.Q, 2, -1), 4, false, 30));
    }

    @Test
    public void readsSymbolWithAlignmentGrid() throws Exception {
        // Version 8: three alignment positions a side, two block groups at level M
        String t = "Version 8 symbol, 0123456789";
        assertEquals(t, read(symbol(t, ErrorCorrectionLevel.M, 8, 2), 4, false, 12));
    }

    @Test
    public void readsLightOnDark() throws Exception {
        assertEquals("INVERTED", read(symbol("INVERTED", ErrorCorrectionLevel.L, 3, -1), 4, true, 0));
    }

    @Test
    public void setsItsOwnThresholdAndPolarity() throws Exception {
        // An earlier decoder on the same picture leaves other values behind
        GrayImage picture = TestDevice.gray(symbol("THRESHOLD", ErrorCorrectionLevel.M, 1, -1), 4, false, 0);
        picture.setInvert(false);
        picture.setThreshold(255);
        assertEquals("THRESHOLD", read(picture));
    }

    @Test
    public void pictureWithoutSymbolLeavesDataNull() throws Exception {
        BitMatrix m = TestDevice.noise(40, 30, 3);
        assertNull(read(m, 4, false, 0));
        // A single row of edges between empty rows
        m = new BitMatrix(40, 1);
        for (int x = 0; x < 40; x += 2) {
            m.set(x, 0);
        }
        assertNull(read(m, 1, false, 0));
    }

    @Test
    public void versionBelowOneIsNotSampled() throws Exception {
        // A version 1 symbol without module rows and columns 9 to 12: the finder patterns stand
        // too close for version 1.
        BitMatrix m = symbol("HELLO", ErrorCorrectionLevel.M, 1, -1);
        BitMatrix squeezed = new BitMatrix(17, 17);
        for (int y = 0; y < 17; y++) {
            for (int x = 0; x < 17; x++) {
                if (m.get(x <= 8 ? x : x + 4, y <= 8 ? y : y + 4)) {
                    squeezed.set(x, y);
                }
            }
        }
        assertNull(read(squeezed, 4, false, 0));
    }

    @Test
    public void symbolCutByThePictureEdge() throws Exception {
        // The bottom corner of a symbol turned 45 degrees lies below the picture: sampled as
        // background, level H still corrects it.
        Image picture = TestDevice.render(symbol("HELLO", ErrorCorrectionLevel.H, 1, -1), 4, 4, false, 45);
        assertEquals("HELLO", read(cropped(picture, picture.getWidth(), 130)));
        // Version 4: the search window of the bottom right alignment pattern lies below it
        picture = TestDevice.render(symbol("HELLO", ErrorCorrectionLevel.L, 4, -1), 3, 4, false, 45);
        assertNull(read(cropped(picture, picture.getWidth(), 117)));
    }
}
