/**
 * Holds up to 100 lines, each with a start, an end, a polarity and a used flag. pointCount tells how
 * many are filled, and there are two point buffers.
 */
final class ScanState
{
    GrayImage bitmap;
    int[] pointX;
    int[] pointY;
    int[] pointDist;
    int[] pointScore;
    boolean[] pointValid;
    boolean[] pointUsed;
    int pointCount;
    int pointLimit;
    PointBuffer[] scanLines;
    
    public ScanState(final GrayImage bitmap) {
        super();
        this.bitmap = bitmap;
        this.pointX = new int[100];
        this.pointY = new int[100];
        this.pointDist = new int[100];
        this.pointScore = new int[100];
        this.pointValid = new boolean[100];
        this.pointUsed = new boolean[100];
        this.scanLines = new PointBuffer[2];
        this.scanLines[0] = new PointBuffer();
        this.scanLines[1] = new PointBuffer();
    }
}
