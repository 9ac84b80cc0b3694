/**
 * Writes the busy and paused flags as two booleans through the shared Graphics writer when
 * Config.persistOptions is set, returning the bytes, or null if writing throws.
 */
public final class BusyPausedSerializer {
    public static final byte[] serialize() {
        try {
            Graphics.beginWrite();
            if (Config.persistOptions) {
                Graphics.output.writeBoolean(Options.isBusy());
                Graphics.output.writeBoolean(Options.isPaused());
            }
            return Graphics.toBytes();
        } catch (Exception e) {
            return null;
        } finally {
            Graphics.endWrite();
        }
    }
}
