public final class AppPersistenceLoader
{
	public static final void loadFromRecord( byte[] data, boolean newScheme )
	{
		try
		{
			Graphics.openInput( data );
			if (newScheme )
			{
				AppPersistence.flag = Graphics.input.readBoolean();
				PersistentSettings.load();
			}
			else
			{
				PersistentSettings.load();
				AppPersistence.flag = Graphics.input.readBoolean();
			}
		}
		catch (final Exception e)
		{
			new StringBuffer().append( "Error loading AppPersistance from RMS; moto=" ).append( newScheme ).toString();
			throw new DecodeException( "Error loading AppPersistance from RMS; moto=" + newScheme, 5 );
		}
		finally
		{
			Graphics.closeInput();
		}
	}
}
