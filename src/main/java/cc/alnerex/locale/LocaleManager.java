/*
 * Keeps one lazily created LocaleManager holding a list of LocaleChangeListener objects.
 * notifyLocaleChanged calls each registered listener in registration order, then clears the
 * countries held by ActivityCountrySelector. Registering an already present listener, or
 * unregistering an absent one, leaves the list unchanged.
 */
package cc.alnerex.locale;

import cc.alnerex.ui.contact.internal.ActivityCountrySelector;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleManager {
	private static final Logger logger = LoggerFactory.getLogger(LocaleManager.class);	

	private static LocaleManager instance = null;
	private ArrayList<LocaleChangeListener> listeners = null;
	
	public interface LocaleChangeListener {
		public void onLocaleChanged();
	}
	
	public static LocaleManager getInstance() {
		if (instance == null) {
			logger.debug("LocaleManager new instance");
			instance = new LocaleManager();
		}
		return instance;
	}
	
	private LocaleManager() {
		this.listeners = new ArrayList<LocaleChangeListener>();
	}
	
	public void registerLocaleChangeListener(LocaleChangeListener listener) {
		// contains uses equals, so a listener equal to one already in the list is not added a
		// second time.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
			logger.debug("registerLocaleChangeListener " + this.listeners);
		}
	}
	
	public void notifyLocaleChanged() {
		synchronized (this) {
			for (LocaleChangeListener listener : this.listeners) {
				listener.onLocaleChanged();
			}
			
			// Runs once per locale change, after every listener has been called, however many
			// listeners there are.
			ActivityCountrySelector.clearCountries();
		}
	}
	
	public void unregisterLocaleChangeListener(LocaleChangeListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
			logger.debug("unregisterLocaleChangeListener " + this.listeners);
		}
	}
}
