/**
 * A single shared string, null until assigned.
 */
public final class TextHolder 
{
	
	public static String text;
}
