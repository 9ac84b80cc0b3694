/**
 * Checks configuration flags.
 */
public final class CapabilityChecks {
    
    /**
     * Tells whether either configuration flag is set.
     * @return true if native canvas or native keys are used
     */
    public static final boolean isSupported() {

        // Either flag alone is enough to report support.
        return (Config.useNativeCanvas || Config.useNativeKeys);
    }
}
