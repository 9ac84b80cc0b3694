/**
 * Shared static state. Fields stay null or 0 until assigned.
 */
public final class Globals 
{

	public static int[] table;

	public static int size;

	public static int offsetX;

	public static int offsetY;

	public static int mode;

	public Globals() 
	{
	}
}
