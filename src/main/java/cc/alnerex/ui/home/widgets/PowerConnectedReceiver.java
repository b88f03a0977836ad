package cc.alnerex.ui.home.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the home screen for ACTION_POWER_CONNECTED: when the phone is plugged in, the
 * screen (a Callback) is told, and it uploads the logs.
 */
public class PowerConnectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && context instanceof Callback) {
            ((Callback) context).onAction();
        }
    }
}
