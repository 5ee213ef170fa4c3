package app.threads;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    private final Runnable task;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.task = runnable;
        // The requested priority is ignored; threads always run at priority 0.
        this.priority = 0;
    }

    @Override
    public final void run() {
        // setThreadPriority acts on the calling thread, so it has to run here on the worker
        // thread, not in the constructor.
        Process.setThreadPriority(this.priority);
        this.task.run();
    }
}
