import java.io.IOException;

/**
 * Holds four profile values and moves them through Graphics' shared streams, which the caller must
 * already have opened. save and load use the same order: three bytes, then a UTF string.
 */
public final class PersistentSettings
{
	public static int gender = -1;
	public static int ageGroup;
	public static int country;
	public static String name;

	public final static void save() throws IOException
	{
		// Only the low 8 bits are written and readByte sign-extends them, so values round-trip
		// only within -128..127.
		Graphics.output.writeByte(gender);
		Graphics.output.writeByte(ageGroup);
		Graphics.output.writeByte(country);
		Graphics.output.writeUTF(name);
	}

	public final static void load()
	{
		try
		{
			gender = Graphics.in.readByte();
			ageGroup = Graphics.in.readByte();
			country = Graphics.in.readByte();
			name = Graphics.in.readUTF();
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
