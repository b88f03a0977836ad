/*
 * Turns system connectivity-change broadcasts into a connected flag and a level, then forwards
 * both to every listener held by the NetworkConnectivityManager singleton. Only
 * CONNECTIVITY_ACTION intents are handled. Connectivity is judged from the active network reported
 * by ConnectivityManager; the intent's no-connectivity extra is only logged.
 */
package cc.alnerex.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectivityBroadcastReceiver extends BroadcastReceiver {

    private final static Logger log = LoggerFactory.getLogger(NetworkConnectivityBroadcastReceiver.class);
    
    /**
     * Type of the last connected active network, -1 until one is seen; held per receiver instance.
     */
    private transient int lastNetworkType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            log.debug("EXTRA_NO_CONNECTIVITY " + noConnectivity + " " + info);

            // A network counts as up only when an active one exists and its state is exactly
            // CONNECTED; a null or CONNECTING network gives false.
            boolean isConnected = info != null && info.getState() == NetworkInfo.State.CONNECTED;
            boolean isMobileType = false;
            if (isConnected) {
                log.debug(info.toString());
                final int type = info.getType();
                isMobileType = NetworkStates.isMobileType(type);
                if (lastNetworkType != type) {
                	lastNetworkType = type;
                }
            } else {
                log.debug("No active and connected network, remove all quality listeners.");
            }

            // listeners are told whether an active network is connected
            boolean hasNetwork = isConnected;

            // -1: no network, 1: any network type, 2: mobile network
            int level = 1;
            // Example: connected Wi-Fi gives level 1, a connected mobile type gives 2, and no
            // connected network gives -1.
            if (hasNetwork) {
            	if (isMobileType) {
                	level = 2;
                }	
            } else {
            	level = -1; 
            }

            // Listeners run on the thread that runs onReceive, one after another.
            NetworkConnectivityManager.getInstance().notifyListeners(hasNetwork, level);
        }
    }
}
