/**
 * Scan state of QrDecoder: a ring of three scan lines and the row buffers for SegmentEncoder.
 */
final class DecoderState
{
    GrayImage grid;
    FinderCandidates finder;
    ScanBuffer2[] lines;
    ScanBuffer2 current;
    int currentIndex;
    short[] levels;
    short[] lowLevels;
    short[] highLevels;
    int lineCount;
    
    public DecoderState(final GrayImage grid, final FinderCandidates finder) {
        this.grid = grid;
        this.finder = finder;
        final int w = grid.width;
        final int n = w - 6;
        this.lines = new ScanBuffer2[3];
        for (int i = 0; i < this.lines.length; ++i) {
            this.lines[i] = new ScanBuffer2();
            this.lines[i].edges = new int[w];
            this.lines[i].colors = new boolean[w];
            this.lines[i].starts = new short[n];
            this.lines[i].matches = new short[n];
        }
        this.levels = new short[w - 1];
        this.lowLevels = new short[n];
        this.highLevels = new short[n];
    }
}
