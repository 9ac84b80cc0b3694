/**
 * A task that ThreadPool runs on one of its threads. cancel is called by ThreadPool.stopAll while
 * the task is still running.
 */
public abstract class WorkerBase {
	public abstract void execute();

	public abstract void cancel();
}
