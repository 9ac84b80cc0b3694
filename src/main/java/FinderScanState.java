/**
 * Scan state of QrDecoder: a ring of three scan lines and the row buffers for EdgeSegmenter.
 */
final class FinderScanState
{
    GrayImage grid;
    FinderCandidates finder;
    FinderScanLine[] lines;
    FinderScanLine current;
    int currentIndex;
    short[] diffs;
    short[] segmentStarts;
    short[] segmentEnds;
    int segmentCount;
    
    public FinderScanState(final GrayImage grid, final FinderCandidates finder) {
        this.grid = grid;
        this.finder = finder;
        final int w = grid.width;
        // The per-row buffers (starts, matches, segmentStarts, segmentEnds) hold six fewer entries
        // than the row is wide; a grid exactly 6 pixels wide gives empty arrays, and a narrower
        // one makes n negative, so allocation throws NegativeArraySizeException.
        final int n = w - 6;
        this.lines = new FinderScanLine[3];
        // Three scan lines are allocated once, and each line's edges and colors can take up to one
        // entry per pixel of the row.
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = new FinderScanLine();
            this.lines[i].edges = new int[w];
            this.lines[i].colors = new boolean[w];
            this.lines[i].starts = new short[n];
            this.lines[i].matches = new short[n];
        }
        // One difference exists per pair of neighbouring pixels, so a row of w pixels gives w - 1.
        this.diffs = new short[w - 1];
        this.segmentStarts = new short[n];
        this.segmentEnds = new short[n];
    }
}
