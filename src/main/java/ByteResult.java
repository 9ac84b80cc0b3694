/**
 * Mutable holder for a decoded byte array, set directly or through setData.
 */
public final class ByteResult {
    public byte[] data;

    public final void setData(byte[] data) {
        this.data = data;
    }
}
