/**
 * Working storage for AztecDecoder's row scan: three ScanBuffers, each sized to the image width,
 * that execute cycles through row by row, and one row's pixel gradients.
 */
final class AztecScanState
{
    GrayImage matrix;
    BullseyeCandidates candidates;
    ScanBuffer[] scanBuffers;
    short[] differences;
    short[] leftSums;
    short[] rightSums;
    int index;
    ScanBuffer current;
    int lastIndex;
    
    public AztecScanState(final GrayImage matrix, final BullseyeCandidates candidates) {
        this.matrix = matrix;
        this.candidates = candidates;
        final int w = matrix.width;
        final int n = w - 6;
        this.scanBuffers = new ScanBuffer[3];
        for (int i = 0; i < this.scanBuffers.length; ++i) {
            this.scanBuffers[i] = new ScanBuffer();
            this.scanBuffers[i].values = new int[w];
            this.scanBuffers[i].flags = new boolean[w];
            this.scanBuffers[i].starts = new short[n];
            this.scanBuffers[i].ends = new short[n];
        }
        // One entry per neighbouring pixel pair, hence width - 1; execute refills it from each row
        // before segmenting.
        this.differences = new short[matrix.width - 1];
        this.leftSums = new short[n];
        this.rightSums = new short[n];
    }
}
