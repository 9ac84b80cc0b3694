public final class DecodeException extends RuntimeException
{
    public int code;
    
    public DecodeException(final String message) {
    	this(message, -1);
    }
    
    public DecodeException(final String s, final int n) {
        super(s + " (type: " + n + ")");
        this.code = n;
    }
    
    public DecodeException(final Throwable t, final int code) {
        // CLDC's Throwable takes no cause, so the original error is kept as the message.
        super(String.valueOf(t));
        this.code = code;
    }
}
