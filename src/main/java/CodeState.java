/**
 * Keeps the current entry's title, content, type and flags in static fields; store saves them
 * through RecentEntries and keeps the returned id, and restore reads them back by id.
 */
public final class CodeState
{

	public static int id;

	public static String value = null;
	public static String name = null;
	public static int type;
	public static int flags;

	public static final void store(String title, String content, int type, int flags)
	{
		CodeState.name = title;
		CodeState.value = content;
		CodeState.type = type;
		CodeState.flags = flags;
		// Type in the high nibble, flags in the low nibble
		int finalType = type << 4 | flags;
		id = RecentEntries.add(name, value, finalType);
	}

	public static final void restore(int id)
	{
		CodeState.id = -1;
		name = null;
		value = null;
		type = -1;
		flags = -1;

		CodeState.id = id;
		name = RecentEntries.getName(id);
		value = RecentEntries.getValue(id);
		int whole = 0;
		whole = RecentEntries.getFlags(id);
		// Example: type 3 with flags 5 is stored as 0x35 and comes back here as 3 and 5; flags
		// above 15 would spill into the type bits.
		type = (whole & 0xf0) >> 4;
		whole = whole & 0x0f;
		flags = whole;
	}
}
