/**
 * Reads a boolean flag and the settings record from data via Graphics' input stream, with the flag
 * first only when newScheme is true. Any failure becomes DecodeException code 5, and the stream is
 * closed in every case.
 */
public final class AppPersistenceLoader
{
	public static final void loadFromRecord( byte[] data, boolean newScheme )
	{
		try
		{
			Graphics.open( data );
			if (newScheme )
			{
				AppPersistence.flag = Graphics.in.readBoolean();
				PersistentSettings.load();
			}
			else
			{
				PersistentSettings.load();
				AppPersistence.flag = Graphics.in.readBoolean();
			}
		}
		catch (final Exception e)
		{
			new StringBuffer().append( "Error loading AppPersistance from RMS; moto=" ).append( newScheme ).toString();
			throw new DecodeException( "Error loading AppPersistance from RMS; moto=" + newScheme, 5 );
		}
		finally
		{
			Graphics.close();
		}
	}
}
