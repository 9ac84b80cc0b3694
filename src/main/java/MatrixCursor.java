/**
 * Walks a square byte matrix one cell at a time, using coordinates relative to a centre index.
 * Each of the three step methods moves one unit in a direction picked by a code from 0 to 3, but
 * each maps those codes to different axes and signs. currentValue reads the cell under the cursor.
 * In non-compact mode every step skips coordinates that are multiples of 16.
 */
final class MatrixCursor
{
    /**
     * x2 and y2 are offsets from startIndex, not absolute indexes.
     */
    private int x2;
    private int y2;
    private int startIndex;
    private byte[][] matrix;
    private boolean compact;
    
    /**
     * Starts at the last bit of the innermost layer. A compact symbol's innermost layer starts
     * closer to the centre and has no reference-grid lines to skip.
     */
    MatrixCursor(final byte[][] matrix, final int startIndex, final boolean compact) {
        this.matrix = matrix;
        this.x2 = compact ? -6 : -8;
        this.y2 = compact ? -5 : -7;
        this.startIndex = startIndex;
        this.compact = compact;
    }
    
    /**
     * 0 raises y by one, 1 raises x, 2 lowers y and 3 lowers x; any other code leaves the cursor
     * where it is.
     */
    public final void stepPrimary(final int n) {
        switch (n) {
            case 0: {
                this.y2 = wrapStep(this.y2, 1);
                break;
            }
            case 1: {
                this.x2 = wrapStep(this.x2, 1);
                break;
            }
            case 2: {
                this.y2 = wrapStep(this.y2, -1);
                break;
            }
            case 3: {
                this.x2 = wrapStep(this.x2, -1);
                break;
            }
            default: {}
        }
    }
    
    /**
     * 0 lowers x, 1 raises y, 2 raises x and 3 lowers y.
     */
    public final void stepSecondary(final int n) {
        switch (n) {
            case 0: {
                this.x2 = wrapStep(this.x2, -1);
                break;
            }
            case 1: {
                this.y2 = wrapStep(this.y2, 1);
                break;
            }
            case 2: {
                this.x2 = wrapStep(this.x2, 1);
                break;
            }
            case 3: {
                this.y2 = wrapStep(this.y2, -1);
                break;
            }
            default: {}
        }
    }
    
    /**
     * The reverse of stepSecondary: 0 raises x, 1 lowers y, 2 lowers x and 3 raises y.
     */
    public final void stepTertiary(final int n) {
        switch (n) {
            case 0: {
                this.x2 = wrapStep(this.x2, 1);
                break;
            }
            case 1: {
                this.y2 = wrapStep(this.y2, -1);
                break;
            }
            case 2: {
                this.x2 = wrapStep(this.x2, -1);
                break;
            }
            case 3: {
                this.y2 = wrapStep(this.y2, 1);
                break;
            }
            default: {}
        }
    }
    
    public final byte currentValue() {
        // The first index is x and the second is y, both shifted by startIndex.
        return this.matrix[this.startIndex + this.x2][this.startIndex + this.y2];
    }
    
    /**
     * Landing on a multiple of 16 adds the step once more, so from 15 a +1 step gives 17 and from
     * 1 a -1 step gives -1; Java's remainder is also 0 for -16, so negative multiples are skipped
     * too.
     */
    private int wrapStep(final int n, final int n2) {
        int n3 = n + n2;
        if (!this.compact && n3 % 16 == 0) {
            n3 += n2;
        }
        return n3;
    }
}
