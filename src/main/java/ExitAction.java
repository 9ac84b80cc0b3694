/**
 * Passes its window to Graphics.handleCommand with command 14.
 */
public final class ExitAction extends Action {
	private CaptureCommand target;

	public ExitAction(CaptureCommand window) {
		target = window;
	}

	public final void execute() {
		Graphics.handleCommand(target, 14, false);
	}
}
