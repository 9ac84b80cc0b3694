/**
 * Carries the state a platform request returns to. beginTransition records it before the request;
 * awaitTransition, reached when the request left the MIDlet running, waits until the canvas is
 * shown again (the phone may have shown the browser or dialler over it) and then switches to it.
 */
public final class TransitionGate {
	private static volatile int state;

	public static final void beginTransition(int nextState) {
		state = nextState;
	}

	public static final void awaitTransition() {
		while (!Graphics.getCanvas().isShown()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		Graphics.switchScreen(state);
	}
}
