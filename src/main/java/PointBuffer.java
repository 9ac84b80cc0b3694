/**
 * Three parallel 50-entry int arrays plus a size counter, all public so callers read and write
 * them directly.
 */
final class PointBuffer {
    public int[] xs = new int[50];
    public int[] ys = new int[50];
    public int[] labels = new int[50];
    public int size;

    PointBuffer() {
        this((byte) 0);
    }

    private PointBuffer(byte unused) {
    }
}
