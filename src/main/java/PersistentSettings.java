import java.io.IOException;

public final class PersistentSettings
{
	public static int selected = -1;
	public static int level;
	public static int mode;
	public static String label;

	public final static void save() throws IOException
	{
		Graphics.output.writeByte(selected);
		Graphics.output.writeByte(level);
		Graphics.output.writeByte(mode);
		Graphics.output.writeUTF(label);
	}

	public final static void load()
	{
		try
		{
			selected = Graphics.in.readByte();
			level = Graphics.in.readByte();
			mode = Graphics.in.readByte();
			label = Graphics.in.readUTF();
		}
		catch (final Throwable e)
		{
			throw PersistentSettings.<RuntimeException>sneakyThrow( e );
		}
	}

	// Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
