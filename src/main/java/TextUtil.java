/**
 * Text helper methods.
 */
public final class TextUtil {
    
    /**
     * Left-pads a number with zeros.
     * @param i number to format
     * @param maxdigits minimum length of the result
     * @return zero-padded number
     */
    public static final String padNumber(int i, int maxdigits) {
        
        final StringBuffer result = new StringBuffer(String.valueOf(i));
        
        // Zero or negative padding adds nothing, so longer numbers are never cut. padNumber(7, 3)
        // gives "007" and padNumber(1234, 3) gives "1234".
        final int padding = maxdigits - result.length();

        for (int counter = 0; counter < padding; counter++) {
           
            result.insert(0, '0');
        }

        return result.toString();
    }
    
    /**
     * Checks whether the text starts with "http", ignoring case.
     * @param text text to be checked
     * @return true if the text starts with "http", false otherwise
     */
    public static final boolean isUrl(String text) {
        if (text != null && text.toLowerCase().startsWith("http")) {
            return true;
        }
        return false;
    }
}
