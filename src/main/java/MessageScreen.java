/**
 * Base screen with static helpers. showMessage and showNotice raise an alert with fixed styles and
 * switch Graphics to mode 3. onDialogResult switches to screen -1 on result -1 and otherwise waits
 * on TransitionGate.
 */
public abstract class MessageScreen extends AbstractScreen {
    static final void onDialogResult(int result) {
        if (result == -1) {
            Graphics.switchScreen(result);
        } else {
            TransitionGate.awaitTransition();
        }
    }

    static final void showMessage(String message, int slot) {
        Graphics.showAlert(message, 7, 18, slot, (byte) Fonts.errorFont, 16);
        Graphics.setMode(3);
    }

    static final void showNotice(String message) {
        Graphics.showAlert(message, 3, 17, -1, (byte) Fonts.textFont, 16);
        Graphics.setMode(3);
    }

    public MessageScreen(int first, int second) {
        super(first, second);
    }
}
