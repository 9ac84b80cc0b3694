/**
 * Turns a sampled grid of modules into error-corrected data codewords. The constructor takes the
 * version and level from a FormatInfoDecoder and the grid from a GridSampler, and sizes codewords
 * from the grid's side. Calls must run applyMask, then setupFunctionPatterns, then correctErrors.
 * Masking rewrites every cell to 0 or 1 and so would erase the pattern marks if run later, and
 * correctErrors consumes the codewords the zigzag walk produced. correctErrors then overwrites the
 * front of codewords with the corrected data and sets dataLength.
 */
final class MatrixDataReader
{
    private FormatInfoDecoder formatInfo;
    private int version;
    private int ecLevel;
    private int dimension;
    private byte[][] matrix;
    /**
     * One bit per module, in whole bytes, plus two. It first holds the raw zigzag bytes and, after
     * correctErrors, the data codewords.
     */
    private short[] codewords;
    private int codewordIndex;
    private int dataLength;
    /**
     * The sum of per-block correction counts; blocks corrected before a failing block stay
     * counted.
     */
    private int errorCount;
    /**
     * One row per version: element 0 counts the alignment coordinates that follow, padded with -1.
     * Rows 0 and 1 list none, so no alignment blocks are marked.
     */
    private static final int[][] versionAlignmentPositions;
    
    public MatrixDataReader( final FormatInfoDecoder formatInfo , final GridSampler gridSampler )
    {
        this.codewordIndex = 0;
        this.dataLength = 0;
        this.errorCount = 0;
        this.formatInfo = formatInfo;
        this.version = formatInfo.getVersion();
        this.ecLevel = formatInfo.getEcLevel();
        this.matrix = gridSampler.getModules();
        this.dimension = this.matrix.length;
        this.codewords = new short[this.dimension * this.dimension / 8 + 2];
    }

    /**
     * Sets each cell to 1 when it differs from the mask value n2 (i is the row, j the column). For
     * pattern 0, cell (1, 2) has an odd sum, so n2 is 0 and the cell keeps its bit; at (1, 1) the
     * bit is flipped. A pattern outside 0 to 7 matches no case, so n2 stays 0 and nothing flips.
     */
    public final void applyMask()
    {
        final int maskPattern = this.formatInfo.getMaskPattern();
        int n2 = 0;
        for ( int i = 0; i < this.dimension; ++i ) {
            for ( int j = 0; j < this.dimension; ++j ) {
                switch (maskPattern) {
                    case 0: {
                        n2 = (((i + j) % 2 == 0) ? 1 : 0);
                        break;
                    }
                    case 1: {
                        n2 = ((i % 2 == 0) ? 1 : 0);
                        break;
                    }
                    case 2: {
                        n2 = ((j % 3 == 0) ? 1 : 0);
                        break;
                    }
                    case 3: {
                        n2 = (((i + j) % 3 == 0) ? 1 : 0);
                        break;
                    }
                    case 4: {
                        n2 = (((i / 2 + j / 3) % 2 == 0) ? 1 : 0);
                        break;
                    }
                    case 5: {
                        n2 = (((i * j % 2 + i * j % 3 == 0) ? 1 : 0));
                        break;
                    }
                    case 6: {
                        n2 = ((((i * j % 2 + i * j % 3) % 2 == 0) ? 1 : 0));
                        break;
                    }
                    case 7: {
                        n2 = ((((i * j % 3 + (i + j) % 2) % 2 == 0) ? 1 : 0));
                        break;
                    }
                }
                this.matrix[i][j] = (byte)((this.matrix[i][j] != n2) ? 1 : 0);
            }
        }
    }
    
    /**
     * Marks every non-data cell with a code above 1: 3 for the three 8 by 8 corner areas, 4 for
     * row and column 6, 5 for 5 by 5 alignment blocks, 6 for the row and column 8 areas, and 7 for
     * the version blocks. The walk then reads cells still holding 0 or 1 as data bits, most
     * significant bit first.
     */
    public final void setupFunctionPatterns()
    {
        final int version = this.formatInfo.getVersion();
        final int n = MatrixDataReader.versionAlignmentPositions[version][0];
        for ( int i = 0; i <= 7; ++i ) {
            for ( int j = 0; j <= 7; ++j ) {
                this.matrix[i][j] = 3;
                this.matrix[i][this.dimension - 1 - j] = 3;
                this.matrix[this.dimension - 1 - i][j] = 3;
            }
        }
        // Runs only between the corner areas, which already own the first and last eight cells.
        for ( int l = 8; l < this.dimension - 8; ++l) {
            this.matrix[6][l] = 4;
            this.matrix[l][6] = 4;
        }
        for ( int n5 = 1; n5 <= n; ++n5 ) {
            for ( int n6 = 1; n6 <= n; ++n6) {
                // Skips the three coordinate pairs that fall on the corner areas. For version 2,
                // with row {2, 6, 18}, n is 2 and only pair (2, 2) remains: a block over rows and
                // columns 16 to 20.
                if (( n5 != 1 || n6 != 1 ) && ( n5 != 1 || n6 != n ) && ( n5 != n || n6 != 1 )) {
                    final int n7 = MatrixDataReader.versionAlignmentPositions[version][n5];
                    final int n8 = MatrixDataReader.versionAlignmentPositions[version][n6];
                    for ( int n10 = n7 - 2; n10 <= n7 + 2; ++n10) {
                        for ( int n11 = n8 - 2; n11 <= n8 + 2; ++n11) {
                            this.matrix[n10][n11] = 5;
                        }
                    }
                }
            }
        }
        for ( int n12 = 0; n12 <= 7; ++n12 ) {
            this.matrix[8][n12] = 6;
            this.matrix[n12][8] = 6;
            this.matrix[8][this.dimension - n12 - 1] = 6;
            this.matrix[this.dimension - n12 - 1][8] = 6;
        }
        // The loop stops at 7, so cell (8, 8) is set on its own.
        this.matrix[8][8] = 6;
        if (version >= 7) {
            // Rows 0 to 6 by columns dimension-11 to dimension-9, plus the transposed block.
            for ( int n13 = 0; n13 <= 6; ++n13) {
                for ( int n14 = this.dimension - 11; n14 <= this.dimension - 9; ++n14) {
                    this.matrix[n13][n14] = 7;
                    this.matrix[n14][n13] = 7;
                }
            }
        }
        // Walk the two-column zigzag from the bottom-right corner, packing data modules into bytes.
        int x;
        // direction 0 walks upward and 1 downward; in each row the right cell is read before the
        // left one.
        int y = x = this.dimension - 1;
        int leftColumn = x - 1;
        int rightColumn = x;
        int direction = 0;
        int bit = 7;
        int value = 0;
        while (true) {
            byte b;
            // Marked cells are passed over without consuming a bit.
            if ((b = this.matrix[y][x]) <= 1) {
                if (b == 1) {
                    value += 1 << bit;
                }
                if (bit == 0) {
                    this.codewords[this.codewordIndex] = (short)value;
                    ++this.codewordIndex;
                    value = 0;
                    bit = 7;
                }
                else {
                    --bit;
                }
            }
            if (x == rightColumn) {
                x = leftColumn;
                continue;
            }
            if (direction == 0) {
                if (y > 0) {
                    --y;
                    x = rightColumn;
                    continue;
                }
                if (leftColumn > 0) {
                    // Moving left from pair (7, 8) jumps to (4, 5), skipping column 6; every other
                    // move is two columns. The walk ends when pair (0, 1) reaches its row limit,
                    // and bits after the last full byte are dropped.
                    final int step = leftColumn == 7 ? 3 : 2;
                    leftColumn -= step;
                    x = rightColumn -= step;
                    direction = 1;
                    continue;
                }
            }
            else {
                if (y < this.dimension - 1) {
                    ++y;
                    x = rightColumn;
                    continue;
                }
                if (leftColumn > 0) {
                    final int step = leftColumn == 7 ? 3 : 2;
                    leftColumn -= step;
                    x = rightColumn -= step;
                    direction = 0;
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Returns false as soon as any block fails, leaving codewords as read and dataLength
     * unchanged.
     */
    public final boolean correctErrors()
    {
        final BlockLayout blockInfo = ErrorCorrectionTable.getBlockInfo(this.version, this.ecLevel);
        final int blockCount = blockInfo.start.count + blockInfo.end.count;
        // End-group blocks are one codeword longer, so when present they set the row length.
        final int maxLength = blockInfo.end.count > 0 ? blockInfo.end.total : blockInfo.start.total;
        final short[][] blocks = new short[blockCount][maxLength];
        int index = 0;
        int column;
        // De-interleave the codewords into their blocks.
        for ( column = 0; column < blockInfo.start.dataCodewords; ++column ) {
            for ( int block = 0; block < blockCount; ++block ) {
                blocks[block][column] = this.codewords[index++];
            }
        }
        // E.g. one start block with 2 data and 4 total codewords and one end block with 3 data and
        // 5 total: block 0 gets c0 c2 c5 c7 and block 1 gets c1 c3 c4 c6 c8.
        if (blockInfo.end.count > 0) {
            for ( int block = blockInfo.start.count; block < blockCount; ++block ) {
                blocks[block][column] = this.codewords[index++];
            }
            ++column;
        }
        for ( ; column < maxLength; ++column ) {
            for ( int block = 0; block < blockCount; ++block ) {
                if (blockInfo.end.count > 0 && block < blockInfo.start.count) {
                    // Start blocks lack the extra data column, so their error codewords sit one
                    // column to the left.
                    blocks[block][column - 1] = this.codewords[index++];
                }
                else {
                    blocks[block][column] = this.codewords[index++];
                }
            }
        }
        int block;
        for ( block = 0; block < blockInfo.start.count; ++block ) {
            final int corrected;
            // The two counts add up to the block's total length.
            if ((corrected = correctBlock(blocks[block], blockInfo.start.dataCodewords + 1, blockInfo.start.total - blockInfo.start.dataCodewords - 1)) == -1) {
                return false;
            }
            this.errorCount += corrected;
        }
        for ( ; block < blockCount; ++block ) {
            final int corrected;
            if ((corrected = correctBlock(blocks[block], blockInfo.end.dataCodewords + 1, blockInfo.end.total - blockInfo.end.dataCodewords - 1)) == -1) {
                return false;
            }
            this.errorCount += corrected;
        }
        // The raw stream now lives in blocks, so the data parts can be packed over it from index
        // 0.
        int length = 0;
        int source;
        for ( source = 0; source < blockInfo.start.count; ++source ) {
            for ( int k = 0; k < blockInfo.start.dataCodewords; ++k ) {
                this.codewords[length++] = blocks[source][k];
            }
        }
        for ( ; source < blockCount; ++source ) {
            for ( int k = 0; k < blockInfo.end.dataCodewords; ++k ) {
                this.codewords[length++] = blocks[source][k];
            }
        }
        this.dataLength = length;
        return true;
    }

    private static int correctBlock(final short[] block, final int dataCount, final int eccCount) {
        // correctErrors treats -1 as failure and adds any other result to errorCount.
        return new ReedSolomonDecoder((short)29, (short)255, (short)(dataCount + eccCount), (short)eccCount).decode(block, (short)dataCount, (short)eccCount, (short)1, false);
    }

    /**
     * After correctErrors, only the first getDataLength entries are corrected data.
     */
    public final short[] getCodewords() {
        return this.codewords;
    }

    public final int getDataLength() {
        return this.dataLength;
    }

    static {
        versionAlignmentPositions = new int[][] { { 0, -1, -1, -1, -1, -1, -1, -1 }, { 0, -1, -1, -1, -1, -1, -1, -1 }, { 2, 6, 18, -1, -1, -1, -1, -1 }, { 2, 6, 22, -1, -1, -1, -1, -1 }, { 2, 6, 26, -1, -1, -1, -1, -1 }, { 2, 6, 30, -1, -1, -1, -1, -1 }, { 2, 6, 34, -1, -1, -1, -1, -1 }, { 3, 6, 22, 38, -1, -1, -1, -1 }, { 3, 6, 24, 42, -1, -1, -1, -1 }, { 3, 6, 26, 46, -1, -1, -1, -1 }, { 3, 6, 28, 50, -1, -1, -1, -1 }, { 3, 6, 30, 54, -1, -1, -1, -1 }, { 3, 6, 32, 58, -1, -1, -1, -1 }, { 3, 6, 34, 62, -1, -1, -1, -1 }, { 4, 6, 26, 46, 66, -1, -1, -1 }, { 4, 6, 26, 48, 70, -1, -1, -1 }, { 4, 6, 26, 50, 74, -1, -1, -1 }, { 4, 6, 30, 54, 78, -1, -1, -1 }, { 4, 6, 30, 56, 82, -1, -1, -1 }, { 4, 6, 30, 58, 86, -1, -1, -1 }, { 4, 6, 34, 62, 90, -1, -1, -1 }, { 5, 6, 28, 50, 72, 94, -1, -1 }, { 5, 6, 26, 50, 74, 98, -1, -1 }, { 5, 6, 30, 54, 78, 102, -1, -1 }, { 5, 6, 28, 54, 80, 106, -1, -1 }, { 5, 6, 32, 58, 84, 110, -1, -1 }, { 5, 6, 30, 58, 86, 114, -1, -1 }, { 5, 6, 34, 62, 90, 118, -1, -1 }, { 6, 6, 26, 50, 74, 98, 122, -1 }, { 6, 6, 30, 54, 78, 102, 126, -1 }, { 6, 6, 26, 52, 78, 104, 130, -1 }, { 6, 6, 30, 56, 82, 108, 134, -1 }, { 6, 6, 34, 60, 86, 112, 138, -1 }, { 6, 6, 30, 58, 86, 114, 142, -1 }, { 6, 6, 34, 62, 90, 118, 146, -1 }, { 7, 6, 30, 54, 78, 102, 126, 150 }, { 7, 6, 24, 50, 76, 102, 128, 154 }, { 7, 6, 28, 54, 80, 106, 132, 158 }, { 7, 6, 32, 58, 84, 110, 136, 162 }, { 7, 6, 26, 54, 82, 110, 138, 166 }, { 7, 6, 30, 58, 86, 114, 142, 170 } };
    }
}
