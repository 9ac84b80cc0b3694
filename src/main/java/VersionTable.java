/**
 * Picks the table size nearest to a measured width and height and exposes that size's dimensions
 * and capacities. selectVersion copies one row of sizes into fields, including an index into the
 * three capacity arrays, and the getters read those fields back. Before any selection the
 * dimension getters return 0 and the capacity getters return the values at index 0.
 */
final class VersionTable
{
    private static int maxDistance;
    private int[][] sizes;
    private short[] dataCodewords;
    private short[] errorCodewords;
    private short[] blockCounts;
    private int symbolWidth;
    private int symbolHeight;
    private int dataWidth;
    private int dataHeight;
    private int tableIndex;
    private int codewordCount;
    
    public VersionTable() {
        super();
        // The columns are symbol width, height, data width, data height, capacity index and
        // codeword count. Rows are ordered by width, not by capacity index; for example, the 18×8
        // row uses index 0.
        this.sizes = new int[][] { { 10, 10, 8, 8, 6, 3 }, { 12, 12, 10, 10, 7, 5 }, { 14, 14, 12, 12, 8, 8 }, { 16, 16, 14, 14, 9, 12 }, { 18, 8, 16, 6, 0, 5 }, { 18, 18, 16, 16, 10, 18 }, { 20, 20, 18, 18, 11, 22 }, { 22, 22, 20, 20, 12, 30 }, { 24, 24, 22, 22, 13, 36 }, { 26, 12, 24, 10, 2, 16 }, { 26, 26, 24, 24, 14, 44 }, { 32, 8, 28, 6, 1, 10 }, { 32, 32, 28, 28, 15, 62 }, { 36, 12, 32, 10, 3, 22 }, { 36, 16, 32, 14, 4, 32 }, { 36, 36, 32, 32, 16, 86 }, { 40, 40, 36, 36, 17, 114 }, { 44, 44, 40, 40, 18, 144 }, { 48, 16, 44, 14, 5, 49 }, { 48, 48, 44, 44, 19, 174 }, { 52, 52, 48, 48, 20, 204 }, { 64, 64, 56, 56, 21, 280 }, { 72, 72, 64, 64, 22, 368 } };
        // The three capacity arrays share the capacity index. The block count is 1 everywhere
        // except 2 at indexes 20 and 21 and 4 at index 22.
        this.dataCodewords = new short[] { 5, 10, 16, 22, 32, 49, 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 204, 280, 368 };
        this.errorCodewords = new short[] { 7, 11, 14, 18, 24, 28, 5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 84, 112, 144 };
        this.blockCounts = new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4 };
    }
    
    // picks the closest size; the first entry when none lies within maxDistance
    public final boolean selectVersion(final int width, final int height) {
        int best = VersionTable.maxDistance;
        int bestIndex = 0;
        for (int i = 0; i < this.sizes.length; ++i) {
            final int distance;
            // The distance is |width − W| + |height − H|, and only a strictly smaller one replaces
            // the best, so ties keep the earlier row. Example: 17×17 is 2 away from both 16×16 and
            // 18×18 and gets 16×16, while 200×200 is never under 72 away and gets 10×10.
            if ((distance = Math.abs(width - this.sizes[i][0]) + Math.abs(height - this.sizes[i][1])) < best) {
                best = distance;
                bestIndex = i;
            }
        }
        this.symbolWidth = this.sizes[bestIndex][0];
        this.symbolHeight = this.sizes[bestIndex][1];
        this.dataWidth = this.sizes[bestIndex][2];
        this.dataHeight = this.sizes[bestIndex][3];
        this.tableIndex = this.sizes[bestIndex][4];
        this.codewordCount = this.sizes[bestIndex][5];
        // It returns true even when falling back to the first row.
        return true;
    }
    
    /**
     * Both checks are true whenever sizes has rows, and the constructor gives it 23.
     */
    public final boolean canSelect() {
        return 0 < this.sizes.length;
    }
    
    public final boolean isAvailable() {
        return 0 < this.sizes.length;
    }
    
    public final int getMatrixWidth() {
        return this.symbolWidth;
    }
    
    public final int getMatrixHeight() {
        return this.symbolHeight;
    }
    
    public final int getDataWidth() {
        return this.dataWidth;
    }
    
    public final int getDataHeight() {
        return this.dataHeight;
    }
    
    public final int getCodewordCount() {
        return this.codewordCount;
    }
    
    /**
     * Before selectVersion runs, tableIndex is 0.
     */
    public final short getDataCapacity() {
        return this.dataCodewords[this.tableIndex];
    }
    
    public final short getEcCapacity() {
        return this.errorCodewords[this.tableIndex];
    }
    
    public final short getBlockCount() {
        return this.blockCounts[this.tableIndex];
    }
    
    static {
        VersionTable.maxDistance = 72;
    }
}
