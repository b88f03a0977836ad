package cc.alnerex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards wired headset plug and unplug events (ACTION_HEADSET_PLUG) to AudioEventDispatcher
 * with code 1.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            AudioEventDispatcher.getInstance().onStateChanged(intent.getIntExtra("state", 0) == 1, 1);
        }
    }
}
