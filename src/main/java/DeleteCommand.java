/**
 * When recent entries exist and deleteAll is set or a list item is selected, shows message 53 as a
 * dialog with argument 2 for all or 1 otherwise, then enters mode 13.
 */
public final class DeleteCommand extends Action {
    private boolean deleteAll;

    public DeleteCommand(boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    public final void execute() {
        new StringBuffer().append("delete command with all = ").append(this.deleteAll).toString();
        if (!RecentEntries.hasEntries()) {
            return;
        }
        if (this.deleteAll || Graphics.getSelectedIndex() > -1) {
            Graphics.showDialog(Graphics.messages[53], new SoftKeyHandler(), this.deleteAll ? 2 : 1, 0);
            Graphics.setMode(13);
        }
    }
}
