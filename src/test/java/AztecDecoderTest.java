import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** The Aztec decoder, through AztecDecoder.runTask on symbols ZXing encodes and the test renders. */
public class AztecDecoderTest {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    @BeforeClass
    public static void device() {
        TestDevice.ensure();
    }

    private static byte[] decode(BitMatrix symbol, int scale, double degrees) {
        return new AztecDecoder().runTask(TestDevice.gray(symbol, scale, false, degrees)).data;
    }

    private static BitMatrix aztec(String text, int layers) {
        return Encoder.encode(text, 33, layers).getMatrix();
    }

    private static void assertDecodes(String text, int layers, int scale, double degrees) {
        String message = "layers " + layers + ", " + degrees + " degrees";
        byte[] data = decode(aztec(text, layers), scale, degrees);
        assertArrayEquals(message, text.getBytes(LATIN1), data);
    }

    @Test
    public void decodesCompactSymbolsOfOneToFourLayers() {
        assertDecodes("AZ09", -1, 4, 0);
        assertDecodes("Compact 2", -2, 4, 0);
        assertDecodes("Compact symbol 3", -3, 4, 0);
        assertDecodes("Compact symbol, four layers", -4, 4, 0);
    }

    /** Full range without grid lines beyond the centre (31 modules), then along the grid. */
    @Test
    public void decodesFullRangeSymbolsFollowingTheReferenceGrid() {
        assertDecodes("Full range, four layers", 4, 4, 0);
        assertDecodes("Full range with a reference grid", 5, 4, 0);
        assertDecodes("Twelve layers: grid lines at 16 and 32 modules", 12, 3, 0);
        assertDecodes("The largest symbol, 32 layers of 151 modules", 32, 3, 0);
    }

    /** The mode message's Reed-Solomon check picks the rotation, compact or full range. */
    @Test
    public void decodesRotatedSymbols() {
        assertDecodes("Rotated compact", -3, 5, 30);
        assertDecodes("Upside down", -2, 4, 180);
        assertDecodes("Rotated full range with its grid", 12, 4, 200);
    }

    /** Over 62 bytes the binary shift's length takes 11 bits and counts from 31. */
    @Test
    public void decodesABinaryRunOverSixtyTwoBytes() {
        StringBuilder text = new StringBuilder("bytes:");
        for (int i = 0; i < 70; i++) {
            text.append((char) (0x80 + i));
        }
        assertDecodes(text.toString(), 0, 4, 0);
    }

    /**
     * Punctuation pairs give two characters per five bits; the output buffer must hold them, in a
     * compact symbol (20 pairs of four) and a full-range one (64).
     */
    @Test
    public void decodesPunctuationHeavyText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            text.append(". , : \r\n");
            if (i == 19) {
                assertDecodes(text.toString(), 0, 4, 0);
            }
        }
        assertDecodes(text.toString(), 0, 4, 0);
    }

    /** FLG(n), here an ECI, is not decoded: the decode fails without a runtime exception. */
    @Test
    public void failsWithoutExceptionOnFlg() {
        BitMatrix symbol = Encoder.encode("ECI", 33, -2, Charset.forName("UTF-8")).getMatrix();
        assertNull(decode(symbol, 4, 0));
    }

    @Test
    public void leavesDataNullWithoutASymbol() throws Exception {
        assertNull(decode(new BitMatrix(40, 40), 4, 0));
        assertNull(decode(new QRCodeWriter().encode("Not an Aztec symbol", BarcodeFormat.QR_CODE, 0, 0), 4, 0));
        assertNull(decode(TestDevice.noise(80, 80, 5), 3, 0));
    }

    /** A picture with more bullseye-like hits than candidates overflows and leaves data null. */
    @Test
    public void leavesDataNullWhenTheCandidatesOverflow() {
        BitMatrix rings = new BitMatrix(9 * 8, 9 * 8);
        for (int cell = 0; cell < 64; cell++) {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    if (Math.max(Math.abs(x - 4), Math.abs(y - 4)) % 2 == 0) {
                        rings.set(cell % 8 * 9 + x, cell / 8 * 9 + y);
                    }
                }
            }
        }
        assertNull(decode(rings, 3, 0));
    }

    /** A ring without two following entries below a start ends the search instead of looping. */
    @Test(timeout = 5000)
    public void ringSearchEndsWhenNoEntryIsLower() {
        assertEquals(-1, new RingIndexer(new int[] {5, 0, 5, 5}, 0).findLocalMinimum());
        assertEquals(-1, new RingIndexer(new int[] {3, 7, 3, 7}, 0).findLocalMinimum());
    }
}
