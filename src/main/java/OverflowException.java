/**
 * BarcodeException subtype that the decoder throws when a fixed-size buffer fills.
 */
public final class OverflowException extends BarcodeException {
    public OverflowException() {
        super();
    }

    public OverflowException(String s) {
        super(s);
    }
}
