public final class StateSerializer {
    /**
     * Returns null on any exception. endWrite always runs, including after toByteArray.
     */
    public static final byte[] serialize() {
        try {
            Engine.beginWrite();
            if (Config.persistOptions) {
                Engine.output.writeBoolean(Options.isBusy());
                Engine.output.writeBoolean(Options.isPaused());
            }
            return Engine.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            Engine.endWrite();
        }
    }
}
