/*
 * Static queries for the state of the mobile and Wi-Fi networks, read per network type from
 * ConnectivityManager rather than from the active network. The two get…State methods take a
 * Context and report DISCONNECTED when the device has no such network. The two is…Connected
 * methods fetch the application from BaseContext, which can block, and return true only for the
 * detailed state CONNECTED. isMobileType classifies a type constant; the broadcast receiver uses
 * it to choose the mobile level.
 */
package cc.alnerex.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import cc.alnerex.core.BaseContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStates {
		
    private final static Logger log = LoggerFactory.getLogger(NetworkStates.class);

	/**
	 * A device without mobile data gives a null NetworkInfo, which is reported as DISCONNECTED
	 * with a warning.
	 */
	public static DetailedState getMobileState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		DetailedState state = null;
		if (null == info) {
			state = DetailedState.DISCONNECTED;
			log.warn("current device does not support MOBILE data connection");
		} else {
			state = info.getDetailedState();
		}
		log.debug("getMobileState " + state);
		return state;
	};

	public static boolean isWifiConnected() {
		// getApplication sleeps in 20 ms steps until an Application has been set, so calling this
		// before setup blocks.
		Context context = BaseContext.getApplication();

		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (null == info) {
				return false;
			}
			// Only the exact CONNECTED detailed state counts; states such as CONNECTING or
			// AUTHENTICATING return false.
			if (info.getDetailedState().equals(DetailedState.CONNECTED)) {
				log.debug("isWifiConnected: true");
				return true;
			} else {
				log.debug("isWifiConnected: false " + info.getDetailedState());
			}
		}
		return false;
	}

	/**
	 * True for the general mobile type and its MMS, SUPL, DUN and HIPRI variants; Wi-Fi and every
	 * other type return false.
	 */
	public static boolean isMobileType(final int networkType) {
		switch (networkType) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return true;
			default:
				return false;
		}
	}
	
	public static DetailedState getWifiState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Same null-to-DISCONNECTED rule as getMobileState, but without a warning.
		DetailedState state = null == info ? DetailedState.DISCONNECTED : info.getDetailedState();
		log.debug("getWifiState " + state);
		return state;
	};

	public static boolean isMobileDataConnected() {
		Context context = BaseContext.getApplication();

		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (null == info) {
				log.warn("current device does not support MOBILE data connection");
				return false;
			}

			if (info.getDetailedState().equals(DetailedState.CONNECTED)) {
				log.debug("isMobileDataConnected: true");
				return true;
			} else {
				log.debug("isMobileDataConnected: false " + info.getDetailedState());
			}
		}
		return false;
	}
}
