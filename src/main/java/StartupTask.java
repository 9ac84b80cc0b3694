/**
 * Reruns the language-dependent start steps; pushed after an exit request.
 */
public final class StartupTask extends WorkerBase {
	public final void execute() {
		Graphics.applyLanguage();
	}

	public final void cancel() {
	}
}
