import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;

/** Data Matrix ECC200 pictures read through DataMatrixDecoder.runTask. */
public class DataMatrixDecoderTest {

    /** ZXing's symbol for text, forced to width x height modules when width is above 0. */
    private static BitMatrix symbol(String text, int width, int height) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE,
                width == height ? SymbolShapeHint.FORCE_SQUARE : SymbolShapeHint.FORCE_RECTANGLE);
        if (width > 0) {
            hints.put(EncodeHintType.MIN_SIZE, new Dimension(width, height));
            hints.put(EncodeHintType.MAX_SIZE, new Dimension(width, height));
        }
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        assertEquals(width > 0 ? width : m.getWidth(), m.getWidth());
        assertEquals(width > 0 ? height : m.getHeight(), m.getHeight());
        return m;
    }

    private static String read(GrayImage picture) {
        return TestDevice.read(new DataMatrixDecoder(), picture);
    }

    private static String read(BitMatrix m, int scale, boolean inverted, double degrees) {
        return read(TestDevice.gray(m, scale, inverted, degrees));
    }

    private static String text(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append((char) (i % 3 == 0 ? 'A' + i % 26 : '0' + i % 10));
        }
        return sb.toString();
    }

    /** Flips a size x size patch of modules at (4, 4). */
    private static BitMatrix damaged(BitMatrix m, int size) {
        for (int y = 4; y < 4 + size; y++) {
            for (int x = 4; x < 4 + size; x++) {
                m.flip(x, y);
            }
        }
        return m;
    }

    @Test
    public void readsOneRegionSquare() throws Exception {
        assertEquals("DM 12345", read(symbol("DM 12345", 14, 14), 5, false, 0));
        // Edges of 1560 pixels, whose squared lengths in 1/32 pixels pass the int range
        assertEquals("TALL", read(symbol("TALL", 12, 12), 130, false, 0));
    }

    @Test
    public void readsSquaresSampledInTiles() throws Exception {
        // 2x2 tiles, then 4x4 tiles (two interleaved Reed-Solomon blocks at 64)
        for (int size : new int[] {40, 64, 72}) {
            String t = text(size * 2);
            assertEquals("size " + size, t, read(symbol(t, size, size), 3, false, 0));
        }
    }

    @Test
    public void readsUprightRectangles() throws Exception {
        // 8x32 holds 10 data codewords: 20 digits fill them all.
        assertEquals("01234567890123456789", read(symbol("01234567890123456789", 32, 8), 4, false, 0));
        // one region, and two tiles side by side
        assertEquals("RECT 12x26", read(symbol("RECT 12x26", 26, 12), 5, false, 0));
        String t = text(60);
        assertEquals(t, read(symbol(t, 48, 16), 4, false, 0));
    }

    @Test
    public void readsRotatedSquare() throws Exception {
        String t = text(30);
        assertEquals(t, read(symbol(t, 24, 24), 5, false, 30));
    }

    @Test
    public void readsLightOnDarkWithinErrorCorrection() throws Exception {
        String t = text(100);
        assertEquals(t, read(symbol(t, 36, 36), 3, true, 0));
        // The patch costs most of the 21 correctable codewords, so no module may be misread
        // for the symbol's own polarity.
        assertEquals(t, read(damaged(symbol(t, 36, 36), 10), 3, true, 0));
    }

    @Test
    public void readsEveryEncodation() throws Exception {
        String[] contents = {
            "ABCDEFGHIJKLMNOP0123", // C40
            "ABC-DEF.GHI\u00c9JKL", // C40 with shift 2 and upper shift
            "abcdefghijklmnop{ABC}", // Text, unlatch to ASCII
            "ABC>ABC123>AB*\rXYZ*12", // X12
            ".A.C1.3.DATA.123DATA.123DATA", // EDIFACT
            "\u00ab\u00e4\u00f6\u00fc\u00e9\u00e0\u00e1-\u00ab", // Base 256
            "abc\u0001def\u00e9ghij", // ASCII with upper shift
        };
        for (String c : contents) {
            assertEquals(c, read(symbol(c, 0, 0), 4, false, 0));
        }
    }

    @Test
    public void leavesDataNullWithoutSymbol() throws Exception {
        assertNull(read(TestDevice.gray(new BitMatrix(40, 30), 4, false, 0)));
        assertNull(read(new QRCodeWriter().encode("NOT A DATA MATRIX", BarcodeFormat.QR_CODE, 0, 0),
                4, false, 0));
        // An L finder with clock tracks of 80 modules, more than any listed size
        int n = 80;
        Random random = new Random(n);
        BitMatrix frame = new BitMatrix(n, n);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if (x == 0 || y == n - 1 || (y == 0 && x % 2 == 0) || (x == n - 1 && y % 2 == 1)
                        || (x > 0 && y > 0 && x < n - 1 && y < n - 1 && random.nextBoolean())) {
                    frame.set(x, y);
                }
            }
        }
        assertNull(read(frame, 3, false, 0));
    }

    @Test
    public void handsTheImageOnWithDefaultPolarityAndThreshold() throws Exception {
        String t = text(40);
        GrayImage picture = TestDevice.gray(damaged(symbol(t, 36, 36), 14), 3, true, 0);
        assertNull(read(picture));
        assertTrue(picture.invert);
        assertEquals(128, picture.threshold);
    }

    /** Lines whose slope quotient truncates to zero still meet where they cross. */
    @Test
    public void intersectsShallowAndSteepLines() {
        Vec2i r = new Vec2i();
        // shallow first line, horizontal second
        assertTrue(Geometry.intersect(new Vec2i(100, 200), new Vec2i(110, 201), new Vec2i(100, 203), new Vec2i(105, 203), r));
        assertEquals(130, r.x);
        assertEquals(203, r.y);
        // steep first line, vertical second
        assertTrue(Geometry.intersect(new Vec2i(0, 0), new Vec2i(1, 10), new Vec2i(3, 0), new Vec2i(3, 5), r));
        assertEquals(3, r.x);
        assertEquals(30, r.y);
        // 1/32-pixel coordinates: y = x / 2 meets x + y = 20000
        assertTrue(Geometry.intersect(new Vec2i(0, 0), new Vec2i(20000, 10000), new Vec2i(0, 20000), new Vec2i(20000, 0), r));
        assertEquals(13333, r.x);
        assertEquals(6666, r.y);
    }

    @Test
    public void clipRejectsASegmentThatPassesOutsideACorner() {
        // crosses x = 0 at y = 140, below the rectangle
        assertFalse(new LineClipper(100, 100).clipLine(new Vec2i(-50, 80), new Vec2i(50, 200)));
        assertTrue(new LineClipper(100, 100).clipLine(new Vec2i(-50, 50), new Vec2i(50, 50)));
    }

    @Test
    public void lengthRoundsToTheNearestInteger() {
        assertEquals(1, new Vec2i(1, 1).length());
        assertEquals(4, new Vec2i(4, 2).length());
        assertEquals(5, new Vec2i(3, 4).length());
        assertEquals(2, new Vec2i(1, 2).length());
    }
}
