/**
 * Gives the block layout for symbol versions 1 to 10 at four error correction levels. BLOCKS is
 * indexed by version minus one, then by level, then by one of two groups. Each group entry holds a
 * block count, the codewords per block and the data codewords per block. getBlockInfo copies both
 * groups into a new BlockLayout.
 */
final class ErrorCorrectionTable
{
    private static final int[][][][] BLOCKS;
    
    public static final BlockLayout getBlockInfo(int version, final int level) {
        final BlockLayout segment = new BlockLayout();
        // Versions are 1-based, so version 1 reads row 0. A version outside 1..10 or a level
        // outside 0..3 throws ArrayIndexOutOfBoundsException, and the fourth number of each entry
        // is never read.
        --version;
        segment.start = new BlockGroup();
        segment.start.count = ErrorCorrectionTable.BLOCKS[version][level][0][0];
        segment.start.total = ErrorCorrectionTable.BLOCKS[version][level][0][1];
        segment.start.dataCodewords = ErrorCorrectionTable.BLOCKS[version][level][0][2];
        // Versions with a single group get an all-zero end group, with count 0. Example: version 5
        // at level 2 gives 2 blocks of 33 codewords with 15 data and 2 blocks of 34 with 16 data,
        // and 2·33 + 2·34 = 134.
        segment.end = new BlockGroup();
        segment.end.count = ErrorCorrectionTable.BLOCKS[version][level][1][0];
        segment.end.total = ErrorCorrectionTable.BLOCKS[version][level][1][1];
        segment.end.dataCodewords = ErrorCorrectionTable.BLOCKS[version][level][1][2];
        return segment;
    }
    
    static {
        final int[] totals = { 26, 44, 70, 100, 134, 172, 196, 242, 292, 346 };
        final int[][] errorCounts = { { 7, 10, 13, 17 }, { 10, 16, 22, 28 }, { 15, 26, 36, 44 }, { 20, 36, 52, 64 }, { 26, 48, 72, 88 }, { 36, 64, 96, 112 }, { 40, 72, 108, 130 }, { 48, 88, 132, 156 }, { 60, 110, 160, 192 }, { 72, 130, 192, 224 } };
        // The group sizes add up to the matching totals entry; for example, version 10 at level 0
        // has 2·86 + 2·87 = 346.
        BLOCKS = new int[][][][] { { { { 1, 26, 19, 2 }, { 0, 0, 0, 0 } }, { { 1, 26, 16, 4 }, { 0, 0, 0, 0 } }, { { 1, 26, 13, 6 }, { 0, 0, 0, 0 } }, { { 1, 26, 9, 8 }, { 0, 0, 0, 0 } } }, { { { 1, 44, 34, 4 }, { 0, 0, 0, 0 } }, { { 1, 44, 28, 8 }, { 0, 0, 0, 0 } }, { { 1, 44, 22, 11 }, { 0, 0, 0, 0 } }, { { 1, 44, 16, 14 }, { 0, 0, 0, 0 } } }, { { { 1, 70, 55, 7 }, { 0, 0, 0, 0 } }, { { 1, 70, 44, 13 }, { 0, 0, 0, 0 } }, { { 2, 35, 17, 9 }, { 0, 0, 0, 0 } }, { { 2, 35, 13, 11 }, { 0, 0, 0, 0 } } }, { { { 1, 100, 80, 10 }, { 0, 0, 0, 0 } }, { { 2, 50, 32, 9 }, { 0, 0, 0, 0 } }, { { 2, 50, 24, 13 }, { 0, 0, 0, 0 } }, { { 4, 25, 9, 8 }, { 0, 0, 0, 0 } } }, { { { 1, 134, 108, 13 }, { 0, 0, 0, 0 } }, { { 2, 67, 43, 12 }, { 0, 0, 0, 0 } }, { { 2, 33, 15, 9 }, { 2, 34, 16, 9 } }, { { 2, 33, 11, 11 }, { 2, 34, 12, 11 } } }, { { { 2, 86, 68, 9 }, { 0, 0, 0, 0 } }, { { 4, 43, 27, 8 }, { 0, 0, 0, 0 } }, { { 4, 43, 19, 12 }, { 0, 0, 0, 0 } }, { { 4, 43, 15, 14 }, { 0, 0, 0, 0 } } }, { { { 2, 98, 78, 10 }, { 0, 0, 0, 0 } }, { { 4, 49, 31, 9 }, { 0, 0, 0, 0 } }, { { 2, 32, 14, 9 }, { 4, 33, 15, 9 } }, { { 4, 39, 13, 13 }, { 1, 40, 14, 13 } } }, { { { 2, 121, 97, 12 }, { 0, 0, 0, 0 } }, { { 2, 60, 38, 11 }, { 2, 61, 39, 11 } }, { { 4, 40, 18, 11 }, { 2, 41, 19, 11 } }, { { 4, 40, 14, 13 }, { 2, 41, 15, 13 } } }, { { { 2, 146, 116, 15 }, { 0, 0, 0, 0 } }, { { 3, 58, 36, 11 }, { 2, 59, 37, 11 } }, { { 4, 36, 16, 10 }, { 4, 37, 17, 10 } }, { { 4, 36, 12, 12 }, { 4, 37, 13, 12 } } }, { { { 2, 86, 68, 9 }, { 2, 87, 69, 9 } }, { { 4, 69, 43, 13 }, { 1, 70, 44, 13 } }, { { 6, 43, 19, 12 }, { 2, 44, 20, 12 } }, { { 6, 43, 15, 14 }, { 2, 44, 16, 14 } } } };
    }
}
