/**
 * Assigns consecutive ids from 20 upward to three CaptureCommand fields and then
 * Fonts.listFontSizeIndex; repeated calls keep counting.
 */
public final class IdAssigner {
    private static int lastId = 19;

    private static int nextId() {
        int i = lastId + 1;
        lastId = i;
        return lastId;
    }

    public static final void assignIds() {
        CaptureCommand.mode = nextId();
        CaptureCommand.displayIndex = nextId();
        CaptureCommand.snapshotIndex = nextId();
        Fonts.listFontSizeIndex = nextId();
    }
}
