/**
 * Reruns the language-dependent start steps; pushed when a language is chosen.
 */
public final class ApplyLanguageTask extends WorkerBase {
	public final void execute() {
		Graphics.applyLanguage();
	}

	public final void cancel() {
	}
}
