/*
 * Ten-slot most-recent list of name, value and flag triples, with the newest entry at the highest
 * index. Adding an entry that already exists moves it to the end, and a full list drops index 0.
 * save writes count and then each triple; load reads the same layout back through addEntry without
 * marking the store dirty. Two entries are the same only when their names match and bits 4 to 7 of
 * their flags agree.
 */
import java.io.IOException;

public final class RecentEntries {
    private static String[] names = new String[10];
    public static String[] values = new String[10];
    private static int[] flags = new int[10];
    public static int count;

    public static final void save() throws IOException {
        Graphics.output.writeInt(count);
        for (int i = 0; i < count; i++) {
            Graphics.output.writeUTF(names[i]);
            Graphics.output.writeUTF(values[i]);
            Graphics.output.writeInt(flags[i]);
        }
    }

    public static final void load() {
        try {
            int total = Graphics.in.readInt();
            if (total > 0) {
                // Entries pass through addEntry, so duplicates merge and more than ten keep only
                // the last ten.
                for (int i = 0; i < total; i++) {
                    // Read order must match save: name, value, then flags.
                    String name = Graphics.in.readUTF();
                    String value = Graphics.in.readUTF();
                    int entryFlags = Graphics.in.readInt();
                    // entries without a type in bits 4-7 are marked with 0x20 when the name is a URL
                    addEntry(name, value, (entryFlags & 0xf0) >> 4 == 0 && TextUtil.isUrl(name) ? 0x20 | entryFlags : entryFlags, false);
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or unchecked, is rethrown unchanged, so load declares no
            // exceptions.
            throw rethrowUnchecked(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final String getName(int index) {
        return names[index];
    }

    public static final String getValue(int index) {
        return values[index];
    }

    public static final int getFlags(int index) {
        return flags[index];
    }

    public static final int add(String name, String value, int entryFlags) {
        return addEntry(name, value, entryFlags, true);
    }

    private static int addEntry(String name, String value, int entryFlags, boolean persist) {
        new StringBuffer().append("Adding ").append(name).append("; ").append(value).append("; ").append(entryFlags).toString();
        int duplicate = -1;
        String duplicateValue = null;
        for (int i = 0; i < count; i++) {
            String existingName = names[i];
            int existingFlags = flags[i];
            // Flags 0x21 and 0x25 both have 2 in bits 4 to 7, so with equal names they match.
            boolean same = name.equals(existingName) && (entryFlags & 0xf0) >> 4 == (existingFlags & 0xf0) >> 4;
            if (same) {
                new StringBuffer().append("found duplicate '").append(names[i]).append("' at index ").append(i).toString();
                duplicate = i;
                duplicateValue = values[i];
            } else if (duplicate < 0) {
                new StringBuffer().append("keeping '").append(names[i]).append("' at index ").append(i).toString();
            } else {
                // Entries after a duplicate move down one slot, closing its gap so the last slot
                // can take the re-added entry.
                new StringBuffer().append("after duplicate, shifting down '").append(names[i]).append("' to index ").append(i - 1).toString();
                names[i - 1] = names[i];
                values[i - 1] = values[i];
                flags[i - 1] = flags[i];
            }
        }
        int index;
        // A re-added entry keeps its old value but takes the new flags, and count stays the same.
        if (duplicate >= 0) {
            index = count - 1;
            names[index] = name;
            values[index] = duplicateValue;
            flags[index] = entryFlags;
        } else {
            // A new entry raises count up to 10; when full, every entry shifts down one and the
            // oldest at index 0 is dropped.
            if (count < 10) {
                count++;
            } else {
                for (int i = 1; i < count; i++) {
                    new StringBuffer().append("after no space available, shifting up '").append(names[i - 1]).append("' to index ").append(i).toString();
                    names[i - 1] = names[i];
                    values[i - 1] = values[i];
                    flags[i - 1] = flags[i];
                }
            }
            index = count - 1;
            names[index] = name;
            values[index] = value;
            flags[index] = entryFlags;
        }
        if (persist) {
            // Only add marks store 2 dirty; entries restored by load don't trigger a save.
            Graphics.markDirty(2);
        }
        // Always count - 1, the newest slot.
        return index;
    }

    public static final void setValue(int index, String value) {
        // Changes the value in place, without reordering or marking dirty.
        values[index] = value;
    }

    public static final void remove(int index) {
        // index must be below count; later entries move down one to close the gap.
        for (int i = index; i < count - 1; i++) {
            names[i] = names[i + 1];
            values[i] = values[i + 1];
            flags[i] = flags[i + 1];
        }
        count--;
    }

    public static final void clear() {
        // Only count is reset; old array references remain until later adds overwrite them.
        count = 0;
    }

    public static final boolean hasEntries() {
        return count > 0;
    }
}
