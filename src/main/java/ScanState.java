/**
 * Scratch state of GridSampler's dark island search: up to 100 islands, each with its bounding box,
 * whether it touches the search window's border and whether another island absorbed it, and two
 * scan-line buffers of dark segments.
 */
final class ScanState
{
    GrayImage bitmap;
    int[] minX;
    int[] minY;
    int[] maxX;
    int[] maxY;
    boolean[] touchesBorder;
    boolean[] absorbed;
    int pointCount;
    int pointLimit;
    PointBuffer[] scanLines;
    
    public ScanState(final GrayImage bitmap) {
        super();
        this.bitmap = bitmap;
        this.minX = new int[100];
        this.minY = new int[100];
        this.maxX = new int[100];
        this.maxY = new int[100];
        this.touchesBorder = new boolean[100];
        this.absorbed = new boolean[100];
        this.scanLines = new PointBuffer[2];
        this.scanLines[0] = new PointBuffer();
        this.scanLines[1] = new PointBuffer();
    }
}
