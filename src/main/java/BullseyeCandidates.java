/**
 * Bullseye hits of the Aztec row scan, merged across neighbouring rows into candidates: the
 * Aztec counterpart of the QR path's FinderCandidates. Positions and sizes are in 1/32 pixels.
 */
final class BullseyeCandidates
{
    GrayImage grid;
    int[] xSums;
    int[] sizeSums;
    int[] hits;
    int[] startRows;
    int[] endRows;
    int[] levels;
    int count;

    public BullseyeCandidates(final GrayImage grid) {
        this.grid = grid;
        this.xSums = new int[50];
        this.sizeSums = new int[50];
        this.hits = new int[50];
        this.startRows = new int[50];
        this.endRows = new int[50];
        this.levels = new int[50];
    }

    /**
     * Adds the hit to a candidate whose centre lies within half a module and whose last row is at
     * most two rows up, or else starts a new candidate.
     */
    final void add(final int x, final int row, final int module, final int level) throws OverflowException {
        for (int i = 0; i < this.count; ++i) {
            if (row - this.endRows[i] <= 2
                    && Math.abs(this.xSums[i] / this.hits[i] - x) <= this.sizeSums[i] / this.hits[i] / 2) {
                this.xSums[i] += x;
                this.sizeSums[i] += module;
                ++this.hits[i];
                this.endRows[i] = row;
                return;
            }
        }
        if (this.count == this.xSums.length) {
            throw new OverflowException("Aztec candidates buffer overflow");
        }
        this.xSums[this.count] = x;
        this.sizeSums[this.count] = module;
        this.hits[this.count] = 1;
        this.startRows[this.count] = row;
        this.endRows[this.count] = row;
        this.levels[this.count] = level;
        ++this.count;
    }

    /**
     * The column through the centre (slope 0), or a diagonal (slope 1 or -1), must cross the
     * bullseye's rings -3..3 too: eight crossings of level, four each side of the row, each run
     * a third to one and a half modules tall. A reference-grid crossing passes the row and the
     * column, but not its diagonals.
     */
    final boolean isBullseyeLine(final int x, final int row, final int slope, final int module, final int level) {
        final Vec2i top = new Vec2i(x - slope * module * 5, (row << 5) - module * 5);
        final Vec2i bottom = new Vec2i(x + slope * module * 5, (row << 5) + module * 5);
        if (!this.grid.isInsidePoint(top) || !this.grid.isInsidePoint(bottom)) {
            return false;
        }
        final LineCrossings line = new LineCrossings(top, bottom, level, this.grid);
        int below = 0;
        while (below < line.count && line.getPoint(below).y <= row << 5) {
            ++below;
        }
        if (below < 4 || below + 4 > line.count) {
            return false;
        }
        for (int i = below - 4; i < below + 3; ++i) {
            final int width = line.getPoint(i + 1).y - line.getPoint(i).y;
            if (width * 3 < module || width * 2 > module * 3) {
                return false;
            }
        }
        return true;
    }
}
