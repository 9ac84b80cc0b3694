public final class SetValueCommand extends Action {
    private int level;

    public SetValueCommand(int i) {
        level = i;
    }

    /**
     * Passes the stored level to Graphics.setMode unchanged.
     */
    public final void execute() {
        Graphics.setMode(level);
    }
}
