public final class StateSnapshot
{
	public static final byte[] snapshot()
	{
		try
		{
			Graphics.beginSession();
			RecentEntries.save();
			final byte[] res = Graphics.takeBytes();
			return res;
		}
		catch (final Exception e)
		{
			return null;
		}
		finally
		{
			Graphics.endSession();
		}
	}
}
