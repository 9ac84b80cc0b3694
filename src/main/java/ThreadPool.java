/**
 * Grows by one thread whenever every thread is busy. threads, threadBusy, tasks and monitors are
 * parallel arrays, always the same length and grown together under lock.
 */
public final class ThreadPool implements Runnable {
	private static ThreadPool instance;

	private static Thread[] threads = new Thread[0];

	private static boolean[] threadBusy = new boolean[0];

	private static WorkerBase[] tasks = new WorkerBase[0];

	private static Object[] monitors = new Object[0];

	private static final Object lock = new Object();

	private static boolean stopped;

	public static ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	/**
	 * Returns null after stopAll. Otherwise returns the thread assigned to the task.
	 */
	public static Thread submit(WorkerBase task) {
		if (stopped) {
			return null;
		}
		int indexToUse = -1;
		synchronized (lock) {
			WorkerBase taskToRun = task;

			for (int i = 0; i < threadBusy.length; i++) {
				if (!threadBusy[i]) {
					indexToUse = i;
					break;
				}
			}

			// No idle thread: grow all pool arrays by one slot
			if (indexToUse == -1) {
				Thread thread = new Thread(getInstance());
				thread.setPriority(Thread.NORM_PRIORITY);

				indexToUse = threads.length;
				Thread[] newThreads = new Thread[threads.length + 1];
				System.arraycopy(threads, 0, newThreads, 0, threads.length);
				newThreads[threads.length] = thread;
				threads = newThreads;

				WorkerBase[] newTasks = new WorkerBase[tasks.length + 1];
				System.arraycopy(tasks, 0, newTasks, 0, tasks.length);
				tasks = newTasks;

				Object[] newMonitors = new Object[monitors.length + 1];
				System.arraycopy(monitors, 0, newMonitors, 0, monitors.length);
				newMonitors[monitors.length] = new Object();
				monitors = newMonitors;

				boolean[] newThreadBusy = new boolean[threadBusy.length + 1];
				System.arraycopy(threadBusy, 0, newThreadBusy, 0,
						threadBusy.length);
				threadBusy = newThreadBusy;
			}

			tasks[indexToUse] = taskToRun;
			threadBusy[indexToUse] = true;
		}

		// Read outside the lock. The slot is already reserved by threadBusy, so no other submit
		// can take it.
		Thread thread = threads[indexToUse];
		Object monitor = monitors[indexToUse];

		// A live worker waits on its monitor after its last task, or is about to and then finds
		// the task without waiting. A thread not yet started is started instead.
		if (thread.isAlive()) {
			synchronized (monitor) {
				monitor.notify();
			}
		} else {
			thread.start();
		}

		return thread;
	}

	public final void run() {
		while (true) {
			Thread thisThread = Thread.currentThread();
			if (stopped) {
				return;
			}
			int index;
			synchronized (lock) {
				index = -1;
				Thread targetThread = thisThread;
				for (int i = 0; i < threads.length; i++) {
					if (threads[i] == targetThread) {
						index = i;
						break;
					}
				}
			}
			// Slots are never removed, so the index found for this thread stays valid.
			WorkerBase activeTask = tasks[index];

			try {
				activeTask.execute();
			} catch (Throwable th) {
				// A failing task is logged and does not end the worker loop.
				Graphics.logError(5, th);
			} finally {
				synchronized (lock) {
					threadBusy[index] = false;
				}
			}
			try {
				Object monitor = monitors[index];
				synchronized (monitor) {
					// Waits only while no task is assigned, so a task submitted before the wait
					// still runs and a stop sent before it still ends the worker.
					while (!threadBusy[index] && !stopped) {
						monitor.wait();
					}
				}
			} catch (Exception exc) {
			}
		}

	}

	/**
	 * Cancels busy tasks, ignoring their exceptions, then wakes every worker so each one sees
	 * stopped and returns.
	 */
	public static final void stopAll() {
		stopped = true;
		for (int i = 0; i < threads.length; i++) {
			if (threadBusy[i]) {
				try {
					StringBuffer logMsg = new StringBuffer();
					logMsg.append("Releasing thread: ");
					logMsg.append(tasks[i]);					
					tasks[i].cancel();
				} catch (Exception exc) {
				}
			}
		}

		for (int i = 0; i < threads.length; i++) {
			Object monitor = monitors[i];
			synchronized (monitor) {
				monitor.notify();
			}
		}
	}
}
