/**
 * Serializes recent entries through the shared Graphics write buffer and returns the bytes, or
 * null on any exception; endWrite runs either way.
 */
public final class HistorySerializer
{
	public static final byte[] snapshot()
	{
		try
		{
			Graphics.beginWrite();
			RecentEntries.save();
			final byte[] res = Graphics.toBytes();
			return res;
		}
		catch (final Exception e)
		{
			return null;
		}
		finally
		{
			Graphics.endWrite();
		}
	}
}
