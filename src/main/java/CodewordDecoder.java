/**
 * Decodes the corrected data codewords of an ECC200 symbol into byte values. Modes are 0 ASCII,
 * 1 C40, 2 Text, 3 X12, 4 EDIFACT and 5 Base 256; every mode but ASCII returns to ASCII when it
 * ends. A pad codeword (129) in ASCII mode ends the data.
 */
public final class CodewordDecoder
{
    private short[] codewords;
    private int dataCount;
    private int position;
    private short[] outputBuffer;
    private int outputLength;
    private int mode;
    private int shiftSet;
    private boolean upperShift;
    
    public final void setCodewords(final short[] codewords, final int dataCount) {
        this.codewords = codewords;
        this.dataCount = dataCount;
        // Two digits from one codeword is the most any mode gives.
        this.outputBuffer = new short[dataCount * 2];
        this.outputLength = 0;
        this.position = 0;
        this.mode = 0;
        this.shiftSet = 0;
        this.upperShift = false;
        while (this.position < dataCount) {
            if (this.mode == 0) {
                if (!this.decodeAscii()) {
                    return;
                }
            }
            else if (this.mode == 4) {
                this.decodeEdifact();
            }
            else if (this.mode == 5) {
                this.decodeBase256();
            }
            else {
                this.decodeTriple();
            }
        }
    }
    
    public final int getDataSize() {
        return this.outputLength;
    }
    
    public final short[] getData() {
        return this.outputBuffer;
    }
    
    // An upper shift adds 128 to the next value.
    private void append(final int value) {
        this.outputBuffer[this.outputLength] = (short)(this.upperShift ? value + 128 : value);
        ++this.outputLength;
        this.upperShift = false;
    }
    
    // false on the pad codeword
    private boolean decodeAscii() {
        final int value = this.codewords[this.position];
        ++this.position;
        if (value == 129) {
            return false;
        }
        if (value >= 1 && value <= 128) {
            this.append(value - 1);
        }
        else if (value >= 130 && value <= 229) {
            this.append('0' + (value - 130) / 10);
            this.append('0' + (value - 130) % 10);
        }
        else if (value == 230) {
            this.mode = 1;
        }
        else if (value == 231) {
            this.mode = 5;
        }
        else if (value == 232) {
            this.append(29);
        }
        else if (value == 235) {
            this.upperShift = true;
        }
        else if (value == 238) {
            this.mode = 3;
        }
        else if (value == 239) {
            this.mode = 2;
        }
        else if (value == 240) {
            this.mode = 4;
        }
        else if (value == 241) {
            // The ECI number takes one, two or three codewords, told by the first.
            final int first = this.codewords[this.position];
            this.position += first <= 127 ? 1 : (first <= 191 ? 2 : 3);
        }
        return true;
    }
    
    /**
     * C40, Text and X12 pack three values of 0..39 into two codewords as 1600 * a + 40 * b + c + 1.
     * A first codeword of 254 unlatches, and a single codeword left over is ASCII.
     */
    private void decodeTriple() {
        if (this.position + 1 >= this.dataCount || this.codewords[this.position] == 254) {
            if (this.codewords[this.position] == 254) {
                ++this.position;
            }
            this.mode = 0;
            this.shiftSet = 0;
            return;
        }
        final int packed = this.codewords[this.position] * 256 + this.codewords[this.position + 1] - 1;
        this.position += 2;
        this.decodeValue(packed / 1600);
        this.decodeValue(packed / 40 % 40);
        this.decodeValue(packed % 40);
    }
    
    private void decodeValue(final int value) {
        final int set = this.shiftSet;
        this.shiftSet = 0;
        if (this.mode == 3) {
            // X12: CR, '*', '>', space, digits, capitals
            this.append(value == 0 ? 13 : (value == 1 ? '*' : (value == 2 ? '>' : (value == 3 ? ' ' : (value < 14 ? value + 44 : value + 51)))));
            return;
        }
        if (set == 0) {
            if (value < 3) {
                this.shiftSet = value + 1;
            }
            else if (value == 3) {
                this.append(' ');
            }
            else if (value < 14) {
                this.append(value + 44);
            }
            else {
                // capitals in C40, small letters in Text
                this.append(value + (this.mode == 1 ? 51 : 83));
            }
        }
        else if (set == 1) {
            this.append(value);
        }
        else if (set == 2) {
            if (value < 15) {
                this.append(value + 33);
            }
            else if (value < 22) {
                this.append(value + 43);
            }
            else if (value < 27) {
                this.append(value + 69);
            }
            else if (value == 27) {
                this.append(29);
            }
            else if (value == 30) {
                this.upperShift = true;
            }
        }
        else if (this.mode == 1 || value == 0 || value > 26) {
            this.append(value + 96);
        }
        else {
            // Text shift 3 holds the capitals at 1..26.
            this.append(value + 64);
        }
    }
    
    /**
     * EDIFACT packs four 6-bit values into three codewords. 31 unlatches at the next codeword
     * boundary; two codewords or fewer left over are ASCII.
     */
    private void decodeEdifact() {
        if (this.position + 2 >= this.dataCount) {
            this.mode = 0;
            return;
        }
        final int packed = this.codewords[this.position] << 16 | this.codewords[this.position + 1] << 8 | this.codewords[this.position + 2];
        for (int i = 0; i < 4; ++i) {
            final int value = packed >> 18 - 6 * i & 0x3F;
            if (value == 31) {
                this.position += (6 * i + 13) / 8;
                this.mode = 0;
                return;
            }
            // Values without bit 5 stand for 64..94.
            this.append((value & 0x20) == 0 ? value | 0x40 : value);
        }
        this.position += 3;
    }
    
    /**
     * A length field (0 for the rest of the data, 250 and up for a second length codeword) is
     * followed by that many bytes; all are unrandomized.
     */
    private void decodeBase256() {
        int count = this.unrandomize();
        if (count == 0) {
            count = this.dataCount - this.position;
        }
        else if (count >= 250) {
            count = 250 * (count - 249) + this.unrandomize();
        }
        while (count > 0 && this.position < this.dataCount) {
            this.append(this.unrandomize());
            --count;
        }
        this.mode = 0;
    }
    
    // The 255-state randomizing at the codeword's 1-based position is undone.
    private int unrandomize() {
        ++this.position;
        final int value = this.codewords[this.position - 1] - (149 * this.position % 255 + 1);
        return value < 0 ? value + 256 : value;
    }
}
