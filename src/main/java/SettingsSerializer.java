/**
 * Writes the option flags to bytes.
 */
public final class SettingsSerializer {

    /**
     * Serializes the option flags.
     * @return the written bytes, or null on error
     */
    public static final byte[] serializeSettings() {
        
        byte[] payload = null;
        
        try {
            
            Graphics.beginWrite();
            // The four flags are written in this fixed order, and readers must use the same order.
            // Any exception gives null, and endWrite always runs.
            Graphics.output.writeBoolean(Options.enabled);
            Graphics.output.writeBoolean(Options.isVisible());
            Graphics.output.writeBoolean(Options.isBusy());
            Graphics.output.writeBoolean(Options.isPaused());
            payload = Graphics.toBytes();

        } catch (Exception e) {

            payload = null;

        } finally {
            Graphics.endWrite();
        }
        return payload;
    }
}
