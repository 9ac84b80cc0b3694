/**
 * Reads the corrected data codewords bit by bit and collects the decoded bytes.
 */
final class BitStreamReader
{
    FormatInfoDecoder source;
    short[] codewords;
    int codewordCount;
    short[] output;
    int outIndex;
    int bitPos;
    int value;
    
    public BitStreamReader(final FormatInfoDecoder source) {
        this.source = source;
    }
    
    /**
     * Reads n bits, most significant first, into value. Throws FormatException rather than read
     * past the codewordCount data codewords.
     */
    public final void readBits(final int n) throws FormatException {
        if (this.bitPos + n > this.codewordCount << 3) {
            throw new FormatException("Codeword array overrun");
        }
        this.value = 0;
        for (int i = 0; i < n; ++i) {
            final int bit = this.codewords[this.bitPos >> 3] >> 7 - (this.bitPos & 7) & 1;
            this.value = this.value << 1 | bit;
            ++this.bitPos;
        }
    }
    
    /**
     * Reads a character count of n bits into value.
     */
    public final void readCountBits(final int n) throws FormatException {
        this.readBits(n);
    }
    
    public final void append(final short c) {
        this.output[this.outIndex++] = c;
    }
}
