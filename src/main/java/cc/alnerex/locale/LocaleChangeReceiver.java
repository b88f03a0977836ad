/*
 * Logs every broadcast it receives. Only for ACTION_LOCALE_CHANGED does it ask the shared
 * LocaleManager to notify its listeners and clear the countries held by ActivityCountrySelector.
 */
package cc.alnerex.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleChangeReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(LocaleChangeReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive " + intent);
		if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			LocaleManager.getInstance().notifyLocaleChanged();
		}
	}

}
