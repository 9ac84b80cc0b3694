/**
 * Restores the code state at the selected list index and switches to screen 12; a negative index
 * leaves everything unchanged.
 */
public final class SelectCommand extends Action {
    public final void execute() {
        int selection = Graphics.getSelectedIndex();
        if (selection < 0) {
            new StringBuffer().append("Invalid selection: ").append(selection).toString();
            return;
        }
        CodeState.restore(selection);
        Graphics.switchScreen(12);
    }
}
