public final class SetValueCommand extends Action {
    private int level;

    public SetValueCommand(int i) {
        level = i;
    }

    /**
     * Passes the stored level to Engine.setState unchanged.
     */
    public final void execute() {
        Engine.setState(level);
    }
}
