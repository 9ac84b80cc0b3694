public final class Layout 
{
	/**
	 * Evaluated once when the class is loaded, so Graphics.heights must be filled before
	 * then. Heights 40, 40 and 200 give 20.
	 */
	public static final int margin = (320 - Graphics.heights[4] - Graphics.heights[5] - Graphics.heights[13]) >> 1;
}
