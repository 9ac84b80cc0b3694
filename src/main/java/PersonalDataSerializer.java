/**
 * Writes the persistent settings to bytes.
 */
public final class PersonalDataSerializer {

    /**
     * Serializes the persistent settings.
     * @return the written bytes, or null on error
     */
    public static final byte[] serializeState() {
        
        byte[] payload = null;

        try {
           
            Graphics.beginWrite();
            // The bytes hold whatever save writes between beginWrite and toBytes. Any exception
            // gives null, and endWrite still runs.
            PersistentSettings.save();
            payload = Graphics.toBytes();

        } catch (Exception e) {
            
            payload = null;

        } finally {
            Graphics.endWrite();
        }
        return payload;
    }
}
