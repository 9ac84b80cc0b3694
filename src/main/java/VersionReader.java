/**
 * Parses the bits of a compact or full-range version message and holds the figures that later
 * decoding sizes itself by. Each parse method splits the bits into 4-bit groups, runs error
 * correction on them and writes the corrected groups back. It then reads the version and
 * data-codeword count and looks up symbol size, codeword count and codeword width in a table.
 * getMaxLength gives the output buffer size that DataDecoder allocates.
 */
public final class VersionReader
{
    private static final int[][] COMPACT_SIZES;
    private static final int[][] FULL_RANGE_SIZES;
    private int version;
    private int dataCodewords;
    private int symbolSize;
    private int codewordCount;
    private int codewordBits;
    private int maxLength;
    
    /**
     * Needs at least 28 bits: 7 groups, of which the decoder is told 2 hold data and 5 are checks.
     * An error-correction failure returns false before any field changes, but a data count that
     * still exceeds the codeword count returns false after version and sizes are already
     * overwritten.
     */
    public final boolean parseCompactVersion(final boolean[] array) {
        final short[] array2 = new short[7];
        int i = 0;
        int j = 0;
        while (i < 7) {
            array2[i] = (short)readBits(array, j, 4);
            ++i;
            j += 4;
        }

        if (new ReedSolomonDecoder((short)19, (short)15, (short)7, (short)5).decode(array2, (short)2, (short)5, (short)1, false) == -1) {
            return false;
        }
        // write the corrected nibbles back into the bit array
        int k = 0;
        int m = 0;
        while (k < 7) {
            writeBits(array2[k], array, m, 4);
            ++k;
            m += 4;
        }
        // Bits 0-1 give version 1 to 4, and bits 2-7 give 1 to 64 data codewords.
        this.version = readBits(array, 0, 2) + 1;
        this.dataCodewords = readBits(array, 2, 6) + 1;
        this.symbolSize = VersionReader.COMPACT_SIZES[this.version][0];
        this.codewordCount = VersionReader.COMPACT_SIZES[this.version][1];
        this.codewordBits = VersionReader.COMPACT_SIZES[this.version][2];
        // If the count is too large, it is reread from bits 3-7 only, dropping bit 2.
        if (this.codewordCount < this.dataCodewords) {
            this.dataCodewords = readBits(array, 3, 5) + 1;
            if (this.codewordCount < this.dataCodewords) {
                return false;
            }
        }
        // Allows two output values per five bits of all codewords, e.g. 17 codewords of 6 bits
        // give 17 * 6 * 2 / 5 + 1 = 41.
        this.maxLength = this.codewordCount * this.codewordBits * 2 / 5 + 1;
        return true;
    }
    
    /**
     * Same steps as the compact parse but over 40 bits: 10 groups, 4 of data and 6 checks.
     */
    public final boolean parseVersion(final boolean[] array) {
        final short[] array2 = new short[10];
        int i = 0;
        int n = 0;
        while (i < 10) {
            array2[i] = (short)readBits(array, n, 4);
            ++i;
            n += 4;
        }
        
        if (new ReedSolomonDecoder((short)19, (short)15, (short)10, (short)6).decode(array2, (short)4, (short)6, (short)1, false) == -1) {
            return false;
        }
        // write the corrected nibbles back into the bit array
        int k = 0;
        int m = 0;
        while (k < 10) {
            writeBits(array2[k], array, m, 4);
            ++k;
            m += 4;
        }
        // Bits 0-4 give version 1 to 32 and bits 5-15 give 1 to 2048 data codewords; the fallback
        // below rereads bits 6-15.
        this.version = readBits(array, 0, 5) + 1;
        this.dataCodewords = readBits(array, 5, 11) + 1;
        this.symbolSize = VersionReader.FULL_RANGE_SIZES[this.version][0];
        this.codewordCount = VersionReader.FULL_RANGE_SIZES[this.version][1];
        this.codewordBits = VersionReader.FULL_RANGE_SIZES[this.version][2];
        if (this.codewordCount < this.dataCodewords) {
            this.dataCodewords = readBits(array, 6, 10) + 1;
            if (this.codewordCount < this.dataCodewords) {
                return false;
            }
        }
        this.maxLength = this.codewordCount * this.codewordBits * 2 / 5 + 1;
        return true;
    }
    
    /**
     * Reads n2 bits starting at index n, most significant first, so 1,0,1 gives 5.
     */
    private static int readBits(final boolean[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            if (array[n + i]) {
                n3 += 1 << n2 - i - 1;
            }
        }
        return n3;
    }
    
    /**
     * Writes the low 4 bits of n, most significant first, starting at index n2.
     */
    private static void writeBits(final short n, final boolean[] array, final int n2, final int n3) {
        for (int i = 0; i < 4; ++i) {
            array[n2 + i] = ((n >> 4 - i - 1 & 0x1) == 0x1);
        }
    }
    
    public final int getVersion() {
        return this.version;
    }
    
    public final int getDataCodewords() {
        return this.dataCodewords;
    }
    
    public final int getSymbolSize() {
        return this.symbolSize;
    }
    
    public final int getCodewordCount() {
        return this.codewordCount;
    }
    
    public final int getCodewordBits() {
        return this.codewordBits;
    }
    
    public final int getMaxLength() {
        return this.maxLength;
    }
    
    static {
        // Rows hold symbol size, codeword count and codeword width. Row 0 is unused because
        // versions start at 1, and each table has one row for every version its bit field can
        // hold.
        COMPACT_SIZES = new int[][] { { 0, 0, 0 }, { 15, 17, 6 }, { 19, 40, 6 }, { 23, 51, 8 }, { 27, 76, 8 } };
        FULL_RANGE_SIZES = new int[][] { { 0, 0, 0 }, { 19, 21, 6 }, { 23, 48, 6 }, { 27, 60, 8 }, { 31, 88, 8 }, { 37, 120, 8 }, { 41, 156, 8 }, { 45, 196, 8 }, { 49, 240, 8 }, { 53, 230, 10 }, { 57, 272, 10 }, { 61, 316, 10 }, { 67, 364, 10 }, { 71, 416, 10 }, { 75, 470, 10 }, { 79, 528, 10 }, { 83, 588, 10 }, { 87, 652, 10 }, { 91, 720, 10 }, { 95, 790, 10 }, { 101, 864, 10 }, { 105, 940, 10 }, { 109, 1020, 10 }, { 113, 920, 12 }, { 117, 992, 12 }, { 121, 1066, 12 }, { 125, 1144, 12 }, { 131, 1224, 12 }, { 135, 1306, 12 }, { 139, 1392, 12 }, { 143, 1480, 12 }, { 147, 1570, 12 }, { 151, 1664, 12 } };
    }
}
