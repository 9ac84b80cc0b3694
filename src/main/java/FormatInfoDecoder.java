/**
 * Reads the 15-bit format word and estimates the symbol version from the corner geometry of the
 * located patterns in a PatternResult. readFormatInfo samples two copies of the word along pattern
 * edges and unmasks each with one of two fixed masks. It then takes the first table entry within
 * three bit errors, which sets the level bits, mask pattern and mask index. readVersion turns
 * distances between pattern centers into a module count and checks that both axes agree. The
 * getters return 0 for anything whose method has not yet succeeded.
 */
final class FormatInfoDecoder {
    private GrayImage image;
    private PatternResult patternResult;
    private int formatMaskIndex;
    /**
     * The top two of the matched entry's five info bits, 0 to 3; ecLevel is derived from it.
     */
    private int ecLevelBits;
    private int ecLevel;
    private int maskPattern;
    private int version;
    private int dimension;
    /**
     * Estimated pixels per module along the axis readVersion measures; moduleHeight is the same
     * along the other axis.
     */
    private int moduleWidth;
    private int moduleHeight;
    /**
     * The 32 valid 15-bit format words, ordered so that entry j shifted right by 10 equals j;
     * those five bits are two level bits, then three mask bits. For example, entry 13 is 14090,
     * which gives 13 = 0b01101: level bits 1 and mask pattern 5.
     */
    private static final int[] formatInfoTable = { 0, 1335, 2670, 3929, 4587, 5340, 7045, 7858, 9174, 9953, 10680, 11407, 12861, 14090, 14419, 15716, 17051, 18348, 18677, 19906,
            21360, 22087, 22814, 23593, 24909, 25722, 27427, 28180, 28838, 30097, 31432, 32767 };
    /**
     * XORed with the sampled bits before table matching. A match under this mask sets
     * formatMaskIndex to 1.
     */
    private static final boolean[] altFormatMaskBits = { false, true, false, true, false, false, false, false, false, true, false, false, true, false, true };
    /**
     * XORed the same way. A match under this mask sets formatMaskIndex to 2.
     */
    private static final boolean[] formatMaskBits = { true, false, true, false, true, false, false, false, false, false, true, false, false, true, false };

    /**
     * Only stores its inputs; readFormatInfo and readVersion do all the sampling.
     */
    public FormatInfoDecoder( final GrayImage image, final PatternResult patternResult ) {
        this.image = image;
        this.patternResult = patternResult;
    }

    /**
     * Fills lhs from the bottom and left patterns and rhs from the right pattern, 15 bits each.
     * Each run starts one third of a pattern's step vector away from a corner point. Returns false
     * when neither copy matches under either mask.
     */
    public final boolean readFormatInfo() throws FormatException {
        final boolean[] lhs = new boolean[15];
        final boolean[] rhs = new boolean[15];
        final Vec2i bottomStep = Vec2i.difference(this.patternResult.bottomPoints[2], this.patternResult.bottomPoints[3]);
        final Vec2i bottomAxis = Vec2i.difference(this.patternResult.bottomPoints[1], this.patternResult.bottomPoints[2]);
        // lhs bits 0 to 6: seven samples one sixth of bottomAxis apart, starting near
        // bottomPoints[2].
        this.copyBits(Vec2i.sum(this.patternResult.bottomPoints[2], Vec2i.divided(bottomStep, 3)), bottomAxis, 0, 7, lhs);
        final Vec2i leftStep = Vec2i.difference(this.patternResult.leftPoints[0], this.patternResult.leftPoints[1]);
        final Vec2i leftAxis = Vec2i.difference(this.patternResult.leftPoints[3], this.patternResult.leftPoints[0]);
        // Starts one sixth of leftAxis before leftPoints[0], so the eight samples for lhs bits 7
        // to 14 run from -1/6 to 6/6 of the axis.
        final Vec2i leftStart = Vec2i.difference(this.patternResult.leftPoints[0], Vec2i.divided(leftAxis, 6));
        leftStart.add(Vec2i.divided(leftStep, 3));
        this.copyBits(leftStart, leftAxis, 7, 8, lhs);
        final Vec2i rightStep = Vec2i.difference(this.patternResult.rightPoints[0], this.patternResult.rightPoints[1]);
        final Vec2i rightAxis = Vec2i.difference(this.patternResult.rightPoints[3], this.patternResult.rightPoints[0]);
        this.copyBits(Vec2i.sum(this.patternResult.rightPoints[0], Vec2i.divided(rightStep, 3)), rightAxis, 0, 6, rhs);
        // rhs bits 6 and 7 start one sixth of rightAxis past rightPoints[3].
        this.copyBits(Vec2i.sum(Vec2i.sum(this.patternResult.rightPoints[3], Vec2i.divided(rightAxis, 6)), Vec2i.divided(rightStep, 3)), rightAxis, 6, 2, rhs);
        // The same difference as rightAxis; here it only shifts the corner run one third across.
        final Vec2i rightSide = Vec2i.difference(this.patternResult.rightPoints[3], this.patternResult.rightPoints[0]);
        final Vec2i cornerAxis = Vec2i.difference(this.patternResult.rightPoints[2], this.patternResult.rightPoints[3]);
        final Vec2i cornerStart = Vec2i.sum(Vec2i.difference(this.patternResult.rightPoints[3], Vec2i.divided(cornerAxis, 6)), Vec2i.divided(rightSide, 3));
        this.copyBits(cornerStart, cornerAxis, 8, 1, rhs);
        // rhs bits 9 to 14 start a third of cornerAxis, two sample steps, past cornerStart, so one
        // sample position is skipped after bit 8.
        this.copyBits(Vec2i.sum(cornerStart, Vec2i.divided(cornerAxis, 3)), cornerAxis, 9, 6, rhs);
        // Tried in order lhs/formatMaskBits, lhs/altFormatMaskBits, rhs/formatMaskBits,
        // rhs/altFormatMaskBits. The first match decides; returning false leaves formatMaskIndex
        // at 1.
        this.formatMaskIndex = 2;
        if (!this.matchFormatBits(lhs, formatMaskBits)) {
            this.formatMaskIndex = 1;
            if (!this.matchFormatBits(lhs, altFormatMaskBits)) {
                this.formatMaskIndex = 2;
                if (!this.matchFormatBits(rhs, formatMaskBits)) {
                    this.formatMaskIndex = 1;
                    if (!this.matchFormatBits(rhs, altFormatMaskBits)) {
                        return false;
                    }
                }
            }
        }
        if (this.maskPattern >= 0 && this.maskPattern <= 7 && this.ecLevelBits >= 0 && this.ecLevelBits <= 3) {
            // ecLevel is the level bits with the low bit flipped, e.g. 2 gives 3 and 1 gives 0.
            switch (this.ecLevelBits) {
            case 0: {
                this.ecLevel = 1;
                break;
            }
            case 1: {
                this.ecLevel = 0;
                break;
            }
            case 2: {
                this.ecLevel = 3;
                break;
            }
            case 3: {
                this.ecLevel = 2;
                break;
            }
            }
            return true;
        }
        throw new FormatException("Bad Format Info");
    }

    /**
     * Sample b sits at origin + axis * b / 6, so b = 3 is halfway along axis, and with count 8 the
     * last sample lands 7/6 of the way, past the axis end. The bit is cleared before the inside
     * test, so a point outside the image reads as light.
     */
    private void copyBits( final Vec2i origin, final Vec2i axis, final int offset, final int count, final boolean[] bits ) {
        for (int bit = 0; bit < count; ++bit) {
            final int index = offset + bit;
            bits[index] = false;
            final Vec2i point = Vec2i.sum(origin, Vec2i.scaled(axis, bit).divide(6));
            final boolean insidePoint = this.image.isInsidePoint(point);
            if ( insidePoint ) bits[index] = this.image.isDarkAt(point);
        }
    }

    /**
     * Compares unmasked[0] with bit 14 of each entry and unmasked[14] with bit 0, so the array
     * holds the word most significant bit first. Fields are only written on a match.
     */
    private boolean matchFormatBits( final boolean[] bits, final boolean[] mask ) {
        final boolean[] unmasked = new boolean[15];
        for ( int i = 0; i < 15; ++i ) unmasked[i] = bits[i] != mask[i];
        for ( int j = 0; j < 32; ++j ) {
            int mismatches = 0;
            int value;
            int k;
            // Accept the first table entry differing in at most three bits.
            for ( value = formatInfoTable[j], k = 1; k <= 15; ++k) {
                // Because of the &&, mismatches only grows on a differing bit; the fourth
                // difference rejects this entry.
                if ( ((value & 0x1) != 0) != unmasked[15 - k] && ++mismatches > 3) {
                    // A completed scan leaves k at 16, so 0 marks rejection.
                    k = 0;
                    break;
                }
                value >>= 1;
            }
            if ( k != 0) {
                final int info = formatInfoTable[j] >> 10;
                this.ecLevelBits = info >> 3;
                this.maskPattern = (info & 0x7);
                return true;
            }
        }
        return false;
    }

    /**
     * Measures along the axis in which the left-to-right center offset is larger, and swaps x and
     * y for every span otherwise. version = round((span / module size - 10) / 4). The two axes
     * must agree; on failure moduleWidth and moduleHeight still keep their new values.
     */
    public final boolean readVersion() {
        int centerSpan = Math.abs(this.patternResult.leftCenter.x - this.patternResult.rightCenter.x);
        final int crossSpan = Math.abs(this.patternResult.leftCenter.y - this.patternResult.rightCenter.y);
        final int bottomSpan;
        final int leftWidth;
        final int rightWidth;
        final int rightHeight;
        final int bottomHeight;
        if (centerSpan > crossSpan) {
            bottomSpan = Math.abs(this.patternResult.rightCenter.y - this.patternResult.bottomCenter.y);
            leftWidth = Math.abs(this.patternResult.leftPoints[0].x - this.patternResult.leftPoints[3].x);
            rightWidth = Math.abs(this.patternResult.rightPoints[0].x - this.patternResult.rightPoints[3].x);
            rightHeight = Math.abs(this.patternResult.rightPoints[2].y - this.patternResult.rightPoints[3].y);
            bottomHeight = Math.abs(this.patternResult.bottomPoints[2].y - this.patternResult.bottomPoints[1].y);
        } else {
            centerSpan = crossSpan;
            bottomSpan = Math.abs(this.patternResult.rightCenter.x - this.patternResult.bottomCenter.x);
            leftWidth = Math.abs(this.patternResult.leftPoints[0].y - this.patternResult.leftPoints[3].y);
            rightWidth = Math.abs(this.patternResult.rightPoints[0].y - this.patternResult.rightPoints[3].y);
            rightHeight = Math.abs(this.patternResult.rightPoints[2].x - this.patternResult.rightPoints[3].x);
            bottomHeight = Math.abs(this.patternResult.bottomPoints[2].x - this.patternResult.bottomPoints[1].x);
        }
        this.moduleWidth = MathUtil.roundDivide(leftWidth + rightWidth, 12);
        // E.g. centerSpan 300 with widths summing to 120: moduleWidth 10, 300 / 10 = 30, (30 - 10)
        // / 4 = 5.
        final int candidate = MathUtil.roundDivide(MathUtil.roundDivide(centerSpan, this.moduleWidth) - 10, 4);
        this.moduleHeight = MathUtil.roundDivide(rightHeight + bottomHeight, 12);
        if (candidate == MathUtil.roundDivide(MathUtil.roundDivide(bottomSpan, this.moduleHeight) - 10, 4)) {
            this.version = candidate;
            // Version 5 gives 21 + 16 = 37 modules per side.
            this.dimension = 21 + 4 * (this.version - 1);
            return true;
        }
        return false;
    }
    
    public final int getFormatMaskIndex() {
        return this.formatMaskIndex;
    }

    public final int getEcLevel() {
        return this.ecLevel;
    }

    public final int getMaskPattern() {
        return this.maskPattern;
    }

    public final int getVersion() {
        return this.version;
    }

    public final int getDimension() {
        return this.dimension;
    }

    public final int getModuleWidth() {
        return this.moduleWidth;
    }

    public final int getModuleHeight() {
        return this.moduleHeight;
    }
}
