/*
 * Lazily created singleton that holds connectivity listeners and passes each change to them in
 * registration order, plus static helpers that query the platform directly. The broadcast receiver
 * calls notifyListeners. Listeners join and leave through registerListener and unregisterListener,
 * which skip duplicates and absent entries. The listener list is a plain ArrayList with no
 * locking.
 */
package cc.alnerex.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectivityManager {

    private final static Logger log = LoggerFactory.getLogger(NetworkConnectivityManager.class);
		
	private static NetworkConnectivityManager instance = null;

	private ArrayList<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();

	private NetworkConnectivityManager() {

	}

	/**
	 * Maps the active network to -1 when there is none, 2 for mobile, 1 for Wi-Fi and 0 for any
	 * other type. Its state is not checked, so a network that is still connecting is counted.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return -1;
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 0;
	}
	
	public static NetworkConnectivityManager getInstance() {
		if (instance == null) {
			log.debug("NetworkConnectivityManager new instance");
			instance = new NetworkConnectivityManager();
		}
		return instance;
	}

	/**
	 * True when either the mobile or the Wi-Fi network is CONNECTED, as read through the
	 * application held by BaseContext.
	 */
	public static boolean isNetworkConnected() {
		if (NetworkStates.isMobileDataConnected()) {
			return true;
		} else if (NetworkStates.isWifiConnected()) {
			return true;
		}
		return false;
	}

	public void registerListener(ConnectivityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			log.debug("registerConnectivityChangeListener " + listeners);
		}
	}
		
	/**
	 * Walks the live list, so listeners must not register or unregister from inside
	 * onConnectivityChanged, or the iterator throws ConcurrentModificationException.
	 */
	public void notifyListeners(boolean connected, int level) {
		Iterator<ConnectivityListener> it = listeners.iterator();
		while (it.hasNext()) {
			ConnectivityListener listener = it.next();
			listener.onConnectivityChanged(connected, level);
		}
	}

	public void unregisterListener(ConnectivityListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
			log.debug("unregisterConnectivityChangeListener " + listeners);
		}
	}
}
