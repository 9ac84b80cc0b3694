/**
 * Abstract command whose subclasses put their work in execute, which takes no arguments.
 */
public abstract class Action {
	public abstract void execute();
}
