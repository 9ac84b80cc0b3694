final class MatrixCursor
{
    private int x2;
    private int y2;
    private int startIndex;
    private byte[][] matrix;
    
    MatrixCursor(final byte[][] matrix, final int startIndex) {
        this.matrix = matrix;
        this.x2 = -8;
        this.y2 = -7;
        this.startIndex = startIndex;
    }
    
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
        return this.matrix[this.startIndex + this.x2][this.startIndex + this.y2];
    }
    
    private static int wrapStep(final int n, final int n2) {
        int n3 = n + n2;
        if (n3 % 16 == 0) {
            n3 += n2;
        }
        return n3;
    }
}
