final class DecoderState2
{
    GrayImage matrix;
    BullseyeCandidates options;
    ScanBuffer[] scanBuffers;
    short[] lengths;
    short[] leftSums;
    short[] rightSums;
    int index;
    ScanBuffer current;
    int lastIndex;
    
    public DecoderState2(final GrayImage matrix, final BullseyeCandidates options) {
        this.matrix = matrix;
        this.options = options;
        final int w = matrix.width;
        final int n = w - 6;
        this.scanBuffers = new ScanBuffer[3];
        for (int i = 0; i < this.scanBuffers.length; ++i) {
            this.scanBuffers[i] = new ScanBuffer();
            this.scanBuffers[i].values = new int[w];
            this.scanBuffers[i].flags = new boolean[w];
            this.scanBuffers[i].minLevels = new short[n];
            this.scanBuffers[i].maxLevels = new short[n];
        }
        this.lengths = new short[matrix.width - 1];
        this.leftSums = new short[n];
        this.rightSums = new short[n];
    }
}
