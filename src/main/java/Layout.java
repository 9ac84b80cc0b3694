public final class Layout 
{
	/**
	 * Evaluated once when the class is loaded, so Graphics.imageHeights must be filled before
	 * then. Heights 40, 40 and 200 give 20.
	 */
	public static final int margin = (320 - Graphics.imageHeights[4] - Graphics.imageHeights[5] - Graphics.imageHeights[13]) >> 1;
}
