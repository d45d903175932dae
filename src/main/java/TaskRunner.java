// Runs tasks one at a time on its own worker thread.
public final class TaskRunner implements Runnable {

	public Runnable task; // the task waiting to be run; null means nothing is waiting
	public boolean finished; // true once the worker thread has shut down
	public Thread worker;

	// Starts the worker thread. Pass in the first task to run, or null to start it idle.
	public TaskRunner(Runnable startTask) {
		this.task = startTask;
		this.worker = new Thread(this);
		this.worker.start();
	}

	// Hands a task to the worker and wakes it.
	// Returns false if a task is already waiting.
	public final boolean submit(Runnable newTask) {
		// Only one task can wait at a time; a second submit is refused until the worker clears
		// this field.
		if (this.task != null) {
			return false;
		}
		this.task = newTask;
		synchronized (this) {
			this.notify();
		}
		return true;
	}

	// Worker thread loop
	public final void run() {
		// The shutdown flag is only checked after a task runs or a wake-up.
		while (!GameMidlet.shuttingDown) {
			// job waiting?
			if (task != null) {
				// do job
				task.run();
				// Clearing the field lets submit accept the next task.
				task = null;
			}

			// wait for next job
			synchronized (this) {
				try {
					// A task or shutdown that came after the checks above is not waited for.
					if (task == null && !GameMidlet.shuttingDown) {
						this.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
		// Set only after the loop sees the shutdown flag.
		finished = true;
	}
}
