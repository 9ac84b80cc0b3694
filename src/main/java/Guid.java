/**
 * The GUID of this installation (store 1, made by GuidGenerator), sent to the gateway; null
 * until loaded or made.
 */
public final class Guid 
{
	
	public static String text;
}
