/**
 * Turns a block of codewords into output bytes in two steps. correctCodewords sizes an
 * error-correction decoder from the VersionReader and passes it the codeword array. decodeBits
 * then reads the first getDataCodewords() entries of that same array as one stream of bits. It
 * cuts the stream into 5-bit values (4-bit in mode 4) and feeds each value to a state machine held
 * in mode, savedMode, bitLength and remaining: modes 0 to 4 look the value up in TABLES, while
 * mode 5 copies raw 8-bit values. Results collect in outputBuffer, and getBytes copies them out.
 */
public final class DataDecoder
{
    private static final int[][] UPPER_TABLE;
    private static final int[][] LOWER_TABLE;
    private static final int[][] MIXED_TABLE;
    private static final int[][] PUNCT_TABLE;
    private static final int[][] DIGIT_TABLE;
    private static final int[][][] TABLES;
    private VersionReader versionInfo;
    private short[] codewords;
    private short[] outputBuffer;
    private int outputLength;
    /**
     * Index of the current table in TABLES for values 0 to 4; 5 means raw 8-bit values are being
     * copied.
     */
    private int mode;
    /**
     * Mode to return to after a one-value shift or a byte run ends; 7 means no shift is pending.
     */
    private int savedMode;
    /**
     * Number of bits gathered before a value is acted on: 4 in mode 4, 5 in the other table modes,
     * and 5, 11 or 8 while a byte run reads its length and then its bytes.
     */
    private int bitLength;
    /**
     * Bytes still to copy in the current mode-5 run.
     */
    private int remaining;
    
    public DataDecoder(final short[] codewords, final VersionReader versionInfo) {
        this.codewords = codewords;
        this.versionInfo = versionInfo;
    }
    
    /**
     * Returns false only when the error-correction decoder reports -1; any other result counts as
     * success.
     */
    public final boolean correctCodewords() {
        final int codewordBits = this.versionInfo.getCodewordBits();
        final int dataCodewords = this.versionInfo.getDataCodewords();
        final int codewordCount = this.versionInfo.getCodewordCount();
        int n = 0;
        int n2 = 0;
        // n is 2 to the power of the codeword width, minus one, e.g. 255 for 8-bit codewords, and
        // each width also picks a second value for the decoder; a width other than 6, 8, 10 or 12
        // leaves both at 0.
        if (codewordBits == 6) {
            n = 63;
            n2 = 67;
        }
        else if (codewordBits == 8) {
            n = 255;
            n2 = 301;
        }
        else if (codewordBits == 10) {
            n = 1023;
            n2 = 1033;
        }
        else if (codewordBits == 12) {
            n = 4095;
            n2 = 4201;
        }
        final short n3 = (short)dataCodewords;
        // Check codewords are the ones past the data codewords, e.g. 17 codewords with 10 data
        // leave 7.
        final short n4 = (short)(codewordCount - dataCodewords);
        final ReedSolomonDecoder reedSolomonDecoder = new ReedSolomonDecoder((short)n2, (short)n, (short)codewordCount, n4);

        if (reedSolomonDecoder.decode(this.codewords, n3, n4, (short)1, true) == -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Allocates a fresh buffer of getMaxLength() entries on each call and restarts in mode 0 with
     * no pending shift, so results of an earlier call are discarded. Returns false only on a shift
     * to mode 6; bits left at the end that do not fill a whole value produce nothing.
     */
    public final boolean decodeBits() {
        this.outputBuffer = new short[this.versionInfo.getMaxLength()];
        this.outputLength = 0;
        this.mode = 0;
        this.savedMode = 7;
        this.bitLength = 5;
        final int codewordBits = this.versionInfo.getCodewordBits();
        int n = 0;
        int n2 = 0;
        final int dataCodewords = this.versionInfo.getDataCodewords();
        for (int i = 0; i < dataCodewords; ++i) {
            final short n3 = this.codewords[i];
            int n4 = codewordBits;
            // A codeword of 1, or one whose bits are all ones except the lowest (e.g. 62, binary
            // 111110, for 6 bits), contributes only its top codewordBits - 1 bits, so 62 adds
            // 11111 and 1 adds 00000.
            if (n3 == 1 || (codewordBits == 6 && n3 == 62) || (codewordBits == 8 && n3 == 254) || (codewordBits == 10 && n3 == 1022) || (codewordBits == 12 && n3 == 4094)) {
                n4 = codewordBits - 1;
            }
            for (int j = 0; j < n4; ++j) {
                // Bits are read most significant first, and each is placed at position bitLength -
                // n2 - 1 of the value, so with bitLength 5 the bits 1,0,0,1,1 give 16 + 2 + 1 =
                // 19.
                if ((n3 >> codewordBits - j - 1 & 0x1) == 0x1) {
                    n += 1 << this.bitLength - n2 - 1;
                }
                ++n2;
                if (n2 == this.bitLength) {
                    final int n6 = n;
                    final DataDecoder dataDecoder = this;
                    if (dataDecoder.mode == 5) {
                        if (dataDecoder.bitLength == 5) {
                            // A 5-bit length of 0 means the real length follows in 11 bits; any
                            // other value is the byte count itself.
                            if (n6 == 0) {
                                dataDecoder.bitLength = 11;
                            }
                            else {
                                dataDecoder.remaining = n6;
                                dataDecoder.bitLength = 8;
                            }
                        }
                        else if (dataDecoder.bitLength == 11) {
                            // The 11-bit length counts from 31, so a value of 0 gives a run of 31
                            // bytes.
                            dataDecoder.remaining = n6 + 31;
                            dataDecoder.bitLength = 8;
                        }
                        else {
                            dataDecoder.outputBuffer[dataDecoder.outputLength] = (short)n6;
                            ++dataDecoder.outputLength;
                            --dataDecoder.remaining;
                            // When the run ends, decoding returns to the mode that was in force
                            // before the shift into mode 5.
                            if (dataDecoder.remaining == 0) {
                                dataDecoder.mode = dataDecoder.savedMode;
                                dataDecoder.resetBitLength();
                                dataDecoder.savedMode = 7;
                            }
                        }
                    }
                    else {
                        final int[] array;
                        // Each row holds up to two output values, a latch target and a shift
                        // target; -1 marks an unused output and 7 an unused target. The value
                        // indexes the row directly, so a table has 2 to the bitLength rows.
                        if ((array = DataDecoder.TABLES[dataDecoder.mode][n6])[0] != -1) {
                            dataDecoder.outputBuffer[dataDecoder.outputLength] = (short)array[0];
                            ++dataDecoder.outputLength;
                            if (array[1] != -1) {
                                dataDecoder.outputBuffer[dataDecoder.outputLength] = (short)array[1];
                                ++dataDecoder.outputLength;
                            }
                            // A value emitted while shifted ends the shift, and the saved mode is
                            // restored for the next value.
                            if (dataDecoder.savedMode != 7) {
                                dataDecoder.mode = dataDecoder.savedMode;
                                dataDecoder.resetBitLength();
                                dataDecoder.savedMode = 7;
                            }
                        }
                        else if (array[2] != 7) {
                            dataDecoder.mode = array[2];
                            dataDecoder.resetBitLength();
                        }
                        else if (array[3] == 6) {
                            // FLG(n) is not supported: the decode fails
                            return false;
                        }
                        else if (array[3] != 7) {
                            dataDecoder.savedMode = dataDecoder.mode;
                            dataDecoder.mode = array[3];
                            dataDecoder.resetBitLength();
                        }
                    }
                    // Start gathering the next value from scratch.
                    n2 = 0;
                    n = 0;
                }
            }
        }
        return true;
    }
    
    /**
     * Mode 5 starts at 5 bits because a byte run begins with its 5-bit length.
     */
    private void resetBitLength() {
        switch (this.mode) {
            case 5: {
                this.bitLength = 5;
                break;
            }
            case 4: {
                this.bitLength = 4;
                break;
            }
            default: {
                this.bitLength = 5;
                break;
            }
        }
    }
    
    /**
     * Keeps the low 8 bits of each entry; before decodeBits has run, outputLength is 0 and the
     * result is empty.
     */
    public final byte[] getBytes() {
        final byte[] array = new byte[this.outputLength];
        for (int i = 0; i < this.outputLength; ++i) {
            array[i] = (byte)this.outputBuffer[i];
        }
        return array;
    }

    static {
        // Row 0 of the tables for modes 0, 1, 2 and 4 shifts to mode 3, and the last row of the
        // tables for modes 0 to 2 shifts to mode 5.
        UPPER_TABLE = new int[][] { { -1, -1, 7, 3 }, { 32, -1, 7, 7 }, { 65, -1, 7, 7 }, { 66, -1, 7, 7 }, { 67, -1, 7, 7 }, { 68, -1, 7, 7 }, { 69, -1, 7, 7 }, { 70, -1, 7, 7 }, { 71, -1, 7, 7 }, { 72, -1, 7, 7 }, { 73, -1, 7, 7 }, { 74, -1, 7, 7 }, { 75, -1, 7, 7 }, { 76, -1, 7, 7 }, { 77, -1, 7, 7 }, { 78, -1, 7, 7 }, { 79, -1, 7, 7 }, { 80, -1, 7, 7 }, { 81, -1, 7, 7 }, { 82, -1, 7, 7 }, { 83, -1, 7, 7 }, { 84, -1, 7, 7 }, { 85, -1, 7, 7 }, { 86, -1, 7, 7 }, { 87, -1, 7, 7 }, { 88, -1, 7, 7 }, { 89, -1, 7, 7 }, { 90, -1, 7, 7 }, { -1, -1, 1, 7 }, { -1, -1, 2, 7 }, { -1, -1, 4, 7 }, { -1, -1, 7, 5 } };
        LOWER_TABLE = new int[][] { { -1, -1, 7, 3 }, { 32, -1, 7, 7 }, { 97, -1, 7, 7 }, { 98, -1, 7, 7 }, { 99, -1, 7, 7 }, { 100, -1, 7, 7 }, { 101, -1, 7, 7 }, { 102, -1, 7, 7 }, { 103, -1, 7, 7 }, { 104, -1, 7, 7 }, { 105, -1, 7, 7 }, { 106, -1, 7, 7 }, { 107, -1, 7, 7 }, { 108, -1, 7, 7 }, { 109, -1, 7, 7 }, { 110, -1, 7, 7 }, { 111, -1, 7, 7 }, { 112, -1, 7, 7 }, { 113, -1, 7, 7 }, { 114, -1, 7, 7 }, { 115, -1, 7, 7 }, { 116, -1, 7, 7 }, { 117, -1, 7, 7 }, { 118, -1, 7, 7 }, { 119, -1, 7, 7 }, { 120, -1, 7, 7 }, { 121, -1, 7, 7 }, { 122, -1, 7, 7 }, { -1, -1, 7, 0 }, { -1, -1, 2, 7 }, { -1, -1, 4, 7 }, { -1, -1, 7, 5 } };
        MIXED_TABLE = new int[][] { { -1, -1, 7, 3 }, { 32, -1, 7, 7 }, { 1, -1, 7, 7 }, { 2, -1, 7, 7 }, { 3, -1, 7, 7 }, { 4, -1, 7, 7 }, { 5, -1, 7, 7 }, { 6, -1, 7, 7 }, { 7, -1, 7, 7 }, { 8, -1, 7, 7 }, { 9, -1, 7, 7 }, { 10, -1, 7, 7 }, { 11, -1, 7, 7 }, { 12, -1, 7, 7 }, { 13, -1, 7, 7 }, { 27, -1, 7, 7 }, { 28, -1, 7, 7 }, { 29, -1, 7, 7 }, { 30, -1, 7, 7 }, { 31, -1, 7, 7 }, { 64, -1, 7, 7 }, { 92, -1, 7, 7 }, { 94, -1, 7, 7 }, { 95, -1, 7, 7 }, { 96, -1, 7, 7 }, { 124, -1, 7, 7 }, { 126, -1, 7, 7 }, { 127, -1, 7, 7 }, { -1, -1, 1, 7 }, { -1, -1, 0, 7 }, { -1, -1, 3, 7 }, { -1, -1, 7, 5 } };
        // Rows 2 to 5 emit two values each, and row 0 shifts to 6, which makes decodeBits return
        // false.
        PUNCT_TABLE = new int[][] { { -1, -1, 7, 6 }, { 13, -1, 7, 7 }, { 13, 10, 7, 7 }, { 46, 32, 7, 7 }, { 44, 32, 7, 7 }, { 58, 32, 7, 7 }, { 33, -1, 7, 7 }, { 34, -1, 7, 7 }, { 35, -1, 7, 7 }, { 36, -1, 7, 7 }, { 37, -1, 7, 7 }, { 38, -1, 7, 7 }, { 39, -1, 7, 7 }, { 40, -1, 7, 7 }, { 41, -1, 7, 7 }, { 42, -1, 7, 7 }, { 43, -1, 7, 7 }, { 44, -1, 7, 7 }, { 45, -1, 7, 7 }, { 46, -1, 7, 7 }, { 47, -1, 7, 7 }, { 58, -1, 7, 7 }, { 59, -1, 7, 7 }, { 60, -1, 7, 7 }, { 61, -1, 7, 7 }, { 62, -1, 7, 7 }, { 63, -1, 7, 7 }, { 91, -1, 7, 7 }, { 93, -1, 7, 7 }, { 123, -1, 7, 7 }, { 125, -1, 7, 7 }, { -1, -1, 0, 7 } };
        // Only 16 rows, matching the 4-bit values read in mode 4.
        DIGIT_TABLE = new int[][] { { -1, -1, 7, 3 }, { 32, -1, 7, 7 }, { 48, -1, 7, 7 }, { 49, -1, 7, 7 }, { 50, -1, 7, 7 }, { 51, -1, 7, 7 }, { 52, -1, 7, 7 }, { 53, -1, 7, 7 }, { 54, -1, 7, 7 }, { 55, -1, 7, 7 }, { 56, -1, 7, 7 }, { 57, -1, 7, 7 }, { 44, -1, 7, 7 }, { 46, -1, 7, 7 }, { -1, -1, 0, 7 }, { -1, -1, 7, 0 } };
        // The position of each table is its mode number, 0 to 4; mode 5 has no table.
        TABLES = new int[][][] { DataDecoder.UPPER_TABLE, DataDecoder.LOWER_TABLE, DataDecoder.MIXED_TABLE, DataDecoder.PUNCT_TABLE, DataDecoder.DIGIT_TABLE };
    }
}
