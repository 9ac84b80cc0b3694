/**
 * BarcodeException subtype that the decoder throws when symbol data is malformed.
 */
public final class FormatException extends BarcodeException {
    public FormatException() {
        super();
    }

    public FormatException(String s) {
        super(s);
    }
}
