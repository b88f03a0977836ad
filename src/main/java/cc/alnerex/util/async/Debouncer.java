package cc.alnerex.util.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Collapses a burst of {@link #trigger()} calls into one run of its {@link Callback}, on the main
 * thread, since the callbacks touch views. A run marks it done until a new callback is set.
 */
public class Debouncer {
	private static final long DELAY_MS = 200;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Callback callback;
	private boolean pending;
	private boolean done;

	private final Runnable runner = new Runnable() {
		@Override
		public void run() {
			pending = false;
			done = true;
			if (callback != null) {
				callback.onTrigger();
			}
		}
	};

	public void setCallback(Callback callback) {
		this.callback = callback;
		this.done = false;
	}

	/** Schedules a run, unless one is already waiting. */
	public void trigger() {
		if (pending) {
			return;
		}
		pending = true;
		handler.postDelayed(runner, DELAY_MS);
	}

	/** Drops the waiting run, if any. */
	public void cancel() {
		handler.removeCallbacks(runner);
		pending = false;
	}

	public boolean isDone() {
		return done;
	}
}
