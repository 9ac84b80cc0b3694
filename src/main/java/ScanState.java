/**
 * Holds up to 100 lines, each with a start, an end, a polarity and a used flag. count tells how
 * many are filled, and there are two point buffers.
 */
final class ScanState
{
    GrayImage image;
    int[] startX;
    int[] startY;
    int[] endX;
    int[] endY;
    boolean[] polarity;
    boolean[] used;
    int count;
    int selected;
    PointBuffer[] pointBuffers;
    
    public ScanState(final GrayImage bitmap) {
        super();
        this.image = bitmap;
        this.startX = new int[100];
        this.startY = new int[100];
        this.endX = new int[100];
        this.endY = new int[100];
        this.polarity = new boolean[100];
        this.used = new boolean[100];
        this.pointBuffers = new PointBuffer[2];
        this.pointBuffers[0] = new PointBuffer();
        this.pointBuffers[1] = new PointBuffer();
    }
}
