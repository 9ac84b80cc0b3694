import javax.microedition.lcdui.Image;

public final class BarcodeDecoder
{
    private static final String[] TYPE_NAMES;
    private static Pdf417Decoder pdf417Decoder;
    private static AztecDecoder protoDecoder;
    private static GridBitmapDecoder gridBitmapDecoder;
    public static ByteResult result;
    public static byte type;
    
    public static final String typeName(final int index) {
        if (index < 0 || index >= BarcodeDecoder.TYPE_NAMES.length) {
            throw new IllegalStateException("Unknown decoder type=" + index);
        }
        return BarcodeDecoder.TYPE_NAMES[index];
    }
    
    /**
     * Clears result, type and all three decoders first, so an earlier image's result never
     * survives. The decoders are therefore always built fresh. They are tried in a fixed order,
     * the first with non-null data wins, and type stays 0 when none succeeds.
     */
    public static final void decode(final byte[] bytes) throws BarcodeException {
        try {
            Graphics.storeSnapshot(CaptureCommand.mode, bytes);
            final Image image = Graphics.images[CaptureCommand.mode];
            BarcodeDecoder.result = null;
            BarcodeDecoder.type = 0;
            BarcodeDecoder.protoDecoder = null;
            BarcodeDecoder.gridBitmapDecoder = null;
            BarcodeDecoder.pdf417Decoder = null;
            Thread.yield();
            final GrayImage grayImage = new GrayImage(image);
            if (BarcodeDecoder.gridBitmapDecoder == null) {
                BarcodeDecoder.gridBitmapDecoder = new GridBitmapDecoder();
            }
            if (tryDecoder(grayImage, BarcodeDecoder.gridBitmapDecoder)) {
                // type is the index into TYPE_NAMES.
                BarcodeDecoder.type = 3;
                return;
            }
            if (BarcodeDecoder.protoDecoder == null) {
                BarcodeDecoder.protoDecoder = new AztecDecoder();
            }
            if (tryDecoder(grayImage, BarcodeDecoder.protoDecoder)) {
                BarcodeDecoder.type = 2;
                return;
            }
            if (BarcodeDecoder.pdf417Decoder == null) {
                BarcodeDecoder.pdf417Decoder = new Pdf417Decoder();
            }
            if (tryDecoder(grayImage, BarcodeDecoder.pdf417Decoder)) {
                BarcodeDecoder.type = 1;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Any throwable from the decoder becomes a BarcodeException carrying only its message. A
     * result with null data counts as a failure but is left in result.
     */
    private static final boolean tryDecoder(final GrayImage gi, final TaskRunner tr) {
        try {
            Thread.yield();
            try {
                BarcodeDecoder.result = tr.runTask(gi);
            }
            catch (Throwable throwable) {
                StringBuffer sb = new StringBuffer();
                sb.append("Decoder error for engine: ");
                sb.append(tr);
                throw new BarcodeException(throwable.getMessage());
            }
            StringBuffer sb = new StringBuffer();
            sb.append("result is ");
            sb.append(BarcodeDecoder.result);
            if (BarcodeDecoder.result != null) {
                final ByteResult result = BarcodeDecoder.result;
                if (result.data != null) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        TYPE_NAMES = new String[] { "NONE", "QR", "AZTEC", "DM" };
    }
}
