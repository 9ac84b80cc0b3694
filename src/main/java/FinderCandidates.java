/**
 * Up to 100 finder pattern candidates, each linked from five-run groups on neighbouring rows.
 * Edge positions are in 1/32 pixel: outerLeft is the outer left edge (edge 0), centerLeft the left
 * edge of the centre run (edge 2), centerRight its right edge (edge 3) and outerRight the outer
 * right edge (edge 5).
 */
final class FinderCandidates
{
    GrayImage grid;
    int[] outerLeft;
    int[] centerLeft;
    int[] centerRight;
    int[] outerRight;
    int[] startRows;
    int[] endRows;
    int[] spreads;
    int[] minLevels;
    int[] maxLevels;
    boolean[] flags;
    int count;
    int threshold;
    int topBound;
    int bottomBound;
    boolean inverted;
    
    public FinderCandidates(final GrayImage grid) {
        this.grid = grid;
        this.outerLeft = new int[100];
        this.centerLeft = new int[100];
        this.centerRight = new int[100];
        this.outerRight = new int[100];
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
        this.outerLeft[index] = Math.min(this.outerLeft[index], edges[offset]);
        this.centerLeft[index] = Math.min(this.centerLeft[index], edges[offset + 2]);
        this.centerRight[index] = Math.max(this.centerRight[index], edges[offset + 3]);
        this.outerRight[index] = Math.max(this.outerRight[index], edges[offset + 5]);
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
     * the row scan's proportion tests. On success widens topBound and bottomBound to the centre
     * run's rows in 1/32 pixel.
     */
    public final boolean isColumnPattern(final int x, final int centerRow, final int fyMin, final int fyMax) {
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
        this.topBound = Math.min(this.topBound, top << 5);
        this.bottomBound = Math.max(this.bottomBound, bottom << 5);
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
