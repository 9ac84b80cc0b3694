/**
 * Samples the image along a block-resolution line and records each crossing of threshold.
 */
public final class LineCrossings
{

    /**
     * A sample strictly below this level counts as below; a sample equal to it counts as at or
     * above.
     */
    private int threshold;


    private int startX;
    private int startY;
    private int endX;
    private int endY;


    public int blockX1;
    public int blockY1;
    private int blockX2;
    private int blockY2;


    private int pixelX1;
    private int pixelY1;
    private int pixelX2;
    private int pixelY2;

    private int sampleCount;
    public int totalLength;


    public int[] positions;
    public int count=0;

    public boolean startsBelow;

    /**
     * Blocks are 1 << shift pixels wide; shift must be at least 1 for the half-block rounding in
     * computeBlocks.
     */
    private int shift;
    /**
     * Source of pixels and cellSize, and by default of threshold and shift; computeBlocks reads
     * it, so it must be assigned before that call.
     */
    public GrayImage parameters;

    public LineCrossings(Vec2i start, Vec2i end, GrayImage parameters)
    { 
        this.startX = start.x;
        this.startY = start.y;
        this.endX = end.x;
        this.endY = end.y;


        this.parameters = parameters;
        this.threshold = this.parameters.threshold;
        this.shift = this.parameters.shift;

        computeBlocks();
    }


    /**
     * Like the other constructor, but the threshold is given by the caller instead of taken from
     * the image; parameters is still assigned before computeBlocks, which reads its cellSize and
     * pixels.
     */
    public LineCrossings(
            Vec2i start, Vec2i end, int threshold, GrayImage parameters)
    { 
        this.startX = start.x;
        this.startY = start.y;
        this.endX = end.x;
        this.endY = end.y;


        this.threshold = threshold;
        this.shift = parameters.shift;

        this.parameters = parameters;

        computeBlocks();
    }


    private void computeBlocks()
    {
        // Rounds to the nearest block as in LineEdges.
        this.blockX1 = (this.startX + ( 1 << ( this.shift - 1) ) ) 
        >> this.shift;
        this.blockY1 = (this.startY + ( 1 << ( this.shift - 1) ) )
        >> this.shift;
        this.blockX2 = (this.endX + ( 1 << ( this.shift - 1) ) ) 
        >> this.shift;
        this.blockY2 = (this.endY + ( 1 << ( this.shift - 1) ) ) 
        >> this.shift;

        // Snapped back to pixel units so getPoint interpolates between the block positions that
        // were actually sampled.
        this.pixelX1 = this.blockX1 << this.shift;
        this.pixelY1 = this.blockY1 << this.shift;
        this.pixelX2 = this.blockX2 << this.shift;
        this.pixelY2 = this.blockY2 << this.shift;

        // Integer halving, so a cellSize of 7 gives 3.
        int halfCell = this.parameters.cellSize / 2;


        final BresenhamLine line =
            new BresenhamLine(this.blockX1,
                    this.blockY1, this.blockX2,
                    this.blockY2);

        this.sampleCount = line.xs.length;

        // Subtraction binds tighter than the shift, so this is (sampleCount - 1) << shift: 11
        // samples with shift 3 give 80, and a single sample gives 0.
        this.totalLength = this.sampleCount - 1 << this.shift;
        // At most one crossing per step, so count never exceeds sampleCount - 1.
        this.positions = new int[this.sampleCount - 1];
        boolean belowThreshold;

        // The first sample only sets the starting side; crossings are counted from sample 1 on.
        belowThreshold = parameters.getPixel(
                line.xs[0], line.ys[0]) < this.threshold;

        // True when the first sample is at or above threshold.
        this.startsBelow = !belowThreshold;

        for(int i = 1; i < this.sampleCount; i++)
        {
            boolean nextBelowThreshold = parameters
                    .getPixel(line.xs[i], line.ys[i]) < this.threshold;


            // Only a change of side is recorded, so a run of samples on one side adds nothing.
            if( nextBelowThreshold != belowThreshold )
            {
                // Placed half a cell before sample i. For example, shift 3, cellSize 8 and i = 5
                // give 40 - 4 = 36.
                this.positions[this.count]
                        = (i << this.shift) - halfCell;

                this.count++;


                // Tracks the new side so that the next crossing must go back the other way.
                belowThreshold = nextBelowThreshold;
            }
        } 
    }

    /**
     * Valid only for i below count. Interpolates linearly with truncation.
     */
    public final Vec2i getPoint(int i)
    {   
        // For example, pixel ends at x 16 and 96, totalLength 80 and position 36 give 16 + 80 * 36
        // / 80 = 52.
        int position = this.positions[i];
        return new Vec2i(
                this.pixelX1 + (this.pixelX2 - this.pixelX1) 
                * position
                / this.totalLength,
                this.pixelY1 + (this.pixelY2 - this.pixelY1) 
                * position
                / this.totalLength);
    }

}
