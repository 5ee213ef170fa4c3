/*
 * Keeps at most one Timer and a scheduled flag, and each schedule call cancels the previous timer
 * first. The methods that change state are synchronized on the helper. A one-shot task clears the
 * flag after it runs, while a fixed-rate task keeps it set until cancel.
 */
package util;

import java.util.Timer;
import java.util.TimerTask;

public class TimerHelper {
	private Timer timer;

	private boolean scheduled = false;

	public boolean isScheduled() {
		return scheduled;
	}

	public synchronized void schedule(final TimerTask task, long delay) {
			cancel();

			// own holds this call's timer so the wrapper can tell whether a later call has
			// replaced it.
			final Timer own = timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					task.run();
					// Clears only its own timer, under the lock, so one scheduled meanwhile can
					// still be cancelled.
					synchronized (TimerHelper.this) {
						if (timer == own) {
							timer = null;
							scheduled = false;
						}
					}
				}
			}, delay);

			scheduled = true;
	}

	public synchronized void scheduleAtFixedRate(final TimerTask task, long delay, long repeat) {
			cancel();

			timer = new Timer();
			timer.scheduleAtFixedRate(task, delay, repeat);

			scheduled = true;
	}

	/**
	 * With no timer this only clears the flag; otherwise it stops the timer, drops it and clears
	 * the flag.
	 */
	public synchronized void cancel() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			scheduled = false;
	}
}
