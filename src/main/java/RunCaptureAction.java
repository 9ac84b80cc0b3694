/**
 * Passes its capture to Graphics.handleCommand with command 14.
 */
public final class RunCaptureAction extends Action {
	private CaptureCommand target;

	public RunCaptureAction(CaptureCommand capture) {
		target = capture;
	}

	public final void execute() {
		Graphics.handleCommand(target, 14, false);
	}
}
