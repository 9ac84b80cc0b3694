/**
 * Build switches of the program.
 */
public final class Config {
	public static final boolean useNativeCanvas = false;

	public static final boolean useNativeKeys = false;

	public static final boolean markEnabled = false;

	public static final boolean CELLULAR = false;

	/** BusyPausedSerializer writes busy and paused to store 7 only when set. */
	public static final boolean persistOptions = true;

	/** RmsStorage reads busy and paused from store 7 only when set, so it follows persistOptions. */
	public static final boolean optionsPresent = persistOptions;
}
