/**
 * Builds an id from free memory followed by the reversed millisecond clock, cut to 20 characters.
 * It stores the id in Guid.text and returns it as UTF bytes from Graphics' write buffer, or null
 * if any step throws.
 */
public final class GuidGenerator
{
	public static final byte[] generateGuidBytes()
	{
		byte[] res = null;
		try
		{
			Graphics.beginWrite();

			final String free = String.valueOf( Runtime.getRuntime().freeMemory() );
			final String time = String.valueOf( System.currentTimeMillis() );

			final StringBuffer result = new StringBuffer( time );
			result.reverse();
			result.insert( 0, free );
			if (result.length() > 20)
			{
				result.setLength( 20 );
			}
			new StringBuffer().append( "Generated GUID " ).append( (Object) result ).toString();
            Guid.text = result.toString();
            Graphics.output.writeUTF(Guid.text);
			res = Graphics.toBytes();
		}
		catch (final Exception e)
		{
		}
		finally
		{
			Graphics.endWrite();
		}
		return res;
	}

}
