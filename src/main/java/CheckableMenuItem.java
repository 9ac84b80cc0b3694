/**
 * Labelled menu widget with a checked flag, painted by a check-box painter; key code 4 toggles the
 * flag, passes the key to Widget.onKey and consumes it, while other keys are refused. Every
 * setChecked call also sets focus.
 */
public final class CheckableMenuItem extends Widget {
    public String label;
    public boolean checked;
    private CheckableMenuItem[] children = null;

    public CheckableMenuItem() {
        checked = false;
        label = null;
        layout = Graphics.painterFactory.createCheckBoxPainter();
    }

    public CheckableMenuItem(String label, boolean checked) {
        this();
        this.label = label;
        setFocused(true);
        setChecked(checked);
    }

    public final boolean onKey(int i, char c) {
        if (i != 4) {
            return false;
        }
        setChecked(!this.checked);
        super.onKey(i, c);
        return true;
    }

    public final void setChecked(boolean flag) {
        checked = flag;
        setFocused(true);
    }
}
