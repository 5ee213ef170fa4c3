package util;

import java.util.Timer;
import java.util.TimerTask;

public class TimerHelper {
	private Timer timer;

	private boolean scheduled = false;

	public boolean isScheduled() {
		return scheduled;
	}

	/**
	 * Replaces any pending timer; after the task runs once, the helper reports itself as
	 * unscheduled.
	 */
	public synchronized void schedule2(final TimerTask task, long delay) {
			cancel();

			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					task.run();
					// Runs on the timer thread without the lock.
					timer = null;
					scheduled = false;
				}
			}, delay);

			scheduled = true;
	}

	/**
	 * Replaces any pending timer; the task repeats until cancel is called.
	 */
	public synchronized void scheduleAtFixedRate2(final TimerTask task, long delay, long repeat) {
			cancel();

			timer = new Timer();
			timer.scheduleAtFixedRate(task, delay, repeat);

			scheduled = true;
	}

	public synchronized void cancel() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			scheduled = false;
	}
}
