/**
 * Up to 100 finder pattern candidates, each linked from five-run groups on neighbouring rows.
 * Edge positions are in 1/32 pixel: minX is the outer left edge (edge 0), minY the left edge of the
 * centre run (edge 2), maxX its right edge (edge 3) and maxY the outer right edge (edge 5).
 */
final class FinderCandidates
{
    GrayImage grid;
    int[] minX;
    int[] minY;
    int[] maxX;
    int[] maxY;
    int[] startRows;
    int[] endRows;
    int[] spreads;
    int[] minLevels;
    int[] maxLevels;
    boolean[] flags;
    int count;
    int threshold;
    int leftBound;
    int rightBound;
    boolean inverted;
    
    public FinderCandidates(final GrayImage grid) {
        this.grid = grid;
        this.minX = new int[100];
        this.minY = new int[100];
        this.maxX = new int[100];
        this.maxY = new int[100];
        this.startRows = new int[100];
        this.endRows = new int[100];
        this.spreads = new int[100];
        this.minLevels = new int[100];
        this.maxLevels = new int[100];
        this.flags = new boolean[100];
    }
    
    /**
     * Extends candidate index by the group starting at edges[offset] on row: widens the edge
     * bounds, keeps the widest pattern and folds the row's levels inside the pattern.
     */
    public final void updateCandidate(final int index, final int row, final int offset, final int[] edges) {
        this.endRows[index] = row;
        this.minX[index] = Math.min(this.minX[index], edges[offset]);
        this.minY[index] = Math.min(this.minY[index], edges[offset + 2]);
        this.maxX[index] = Math.max(this.maxX[index], edges[offset + 3]);
        this.maxY[index] = Math.max(this.maxY[index], edges[offset + 5]);
        this.spreads[index] = Math.max(this.spreads[index], edges[offset + 5] - edges[offset]);
        final int to = edges[offset + 5] >> 5;
        for (int x = edges[offset] >> 5; x <= to; ++x) {
            final int level = this.grid.getPixel(x, row);
            if (level < this.minLevels[index]) {
                this.minLevels[index] = level;
            }
            if (level > this.maxLevels[index]) {
                this.maxLevels[index] = level;
            }
        }
    }
    
    /**
     * Tests column x for the 1:1:3:1:1 runs, dark at centerRow, inside rows fyMin to fyMax, with
     * the row scan's proportion tests. On success widens leftBound and rightBound to the centre
     * run's rows in 1/32 pixel.
     */
    public final boolean isValidPair(final int x, final int centerRow, final int fyMin, final int fyMax) {
        if (x < 0 || x >= this.grid.width || !this.isDark(x, centerRow)) {
            return false;
        }
        int top = centerRow;
        while (top > fyMin && this.isDark(x, top - 1)) {
            --top;
        }
        int bottom = centerRow;
        while (bottom < fyMax && this.isDark(x, bottom + 1)) {
            ++bottom;
        }
        // Light and dark runs above and below the centre run; each outer run must end on a light
        // row inside fyMin to fyMax.
        final int above1 = this.runLength(x, top - 1, -1, false, fyMin, fyMax);
        final int above0 = this.runLength(x, top - 1 - above1, -1, true, fyMin, fyMax);
        final int below1 = this.runLength(x, bottom + 1, 1, false, fyMin, fyMax);
        final int below0 = this.runLength(x, bottom + 1 + below1, 1, true, fyMin, fyMax);
        if (above1 == 0 || above0 == 0 || below1 == 0 || below0 == 0
                || top - 1 - above1 - above0 < fyMin || bottom + 1 + below1 + below0 > fyMax) {
            return false;
        }
        final int center = bottom - top + 1;
        if (Math.min(above0 + above1, below1 + below0) * 100 / Math.max(above0 + above1, below1 + below0) < 70
                || Math.min(above0, below0) * 100 / Math.max(above0, below0) < 50
                || Math.min(above1, below1) * 100 / Math.max(above1, below1) < 50) {
            return false;
        }
        final int ratio = (above0 + above1 + below1 + below0) * 100 / center;
        if (ratio < 100 || ratio > 230) {
            return false;
        }
        this.leftBound = Math.min(this.leftBound, top << 5);
        this.rightBound = Math.max(this.rightBound, bottom << 5);
        return true;
    }
    
    /**
     * Number of pixels of the given darkness from row y on in direction step, inside fyMin to
     * fyMax.
     */
    private int runLength(final int x, int y, final int step, final boolean dark, final int fyMin, final int fyMax) {
        int length = 0;
        while (y >= fyMin && y <= fyMax && this.isDark(x, y) == dark) {
            ++length;
            y += step;
        }
        return length;
    }
    
    private boolean isDark(final int x, final int y) {
        return this.grid.getPixel(x, y) > this.threshold ^ this.inverted;
    }
}
