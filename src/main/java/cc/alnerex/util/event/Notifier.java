package cc.alnerex.util.event;

import java.util.ArrayList;

/**
 * A general notification facility.
 * <p>{@link Listener#onNotify()} is called on every registered listener when {@link #fire()} is invoked.
 * {@link #isFired()} tells whether an event has been fired since the last registration
 * (via {@link #addListener(Listener)}) or {@link #reset()}.
 * This is called the 'delay tolerant' mode.
 * <strong>IMPORTANT</strong>
 * <p> All calls to the registered listeners are carried out under the caller context.
 * Handle with care to avoid blocking the caller.
 */
public class Notifier { 
	private ArrayList<Listener> listeners = new ArrayList<Listener> ();
	private boolean fired;
	
	/**
	 * Registering a listener.
	 * @param listener
	 */
	public synchronized void addListener(Listener listener) {
		// A new registration clears the fired flag, so isFired() only reports events fired after
		// the latest listener was added.
		fired = false;
		listeners.add (listener);
	}
	
	/**
	 * This is for 'delay tolerant' detection.
	 */
	public synchronized boolean isFired() {
		return fired;
	}
	
	/**
	 * Reset the notifier as if it is newly created.
	 */
	public synchronized void reset() {
		fired = false;
		listeners.clear();
	}
	
	/**
	 * Inform the registered listeners of an event.
	 */
	public void fire() {
		synchronized (this) {
			// Listeners run on the firing thread while this lock is held, so onNotify must not
			// call addListener or reset on this notifier, because the list is being iterated.
			for (Listener l : listeners) {
				l.onNotify();
			}
			// Set only after every listener returns; if one throws, the flag stays false.
			fired = true;
		}
	}
}
