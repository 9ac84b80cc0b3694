/**
 * Checked exception with an optional message; the decoder's format and overflow exceptions extend
 * it.
 */
public class BarcodeException extends Exception {
    public BarcodeException() {
    }

    public BarcodeException(String s) {
        super(s);
    }
}
