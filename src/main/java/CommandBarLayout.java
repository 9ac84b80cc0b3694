/**
 * The command bar's slots as CommandQueue.initLayout lays them out. Fields stay null or 0 until
 * assigned.
 */
public final class CommandBarLayout 
{

	/** Horizontal centre of each slot. */
	public static int[] slotCenters;

	public static int slotWidth;

	/** Top of a raised slot (the centre one, or the selected one while paused). */
	public static int raisedY;

	/** Top of every other slot. */
	public static int normalY;

	/** Gap above the raised slots: 2 when the bar has room for it, else 0. */
	public static int topMargin;

	public CommandBarLayout() 
	{
	}
}
