/*
 * Passes every broadcast it receives to the listener given at construction, without reading the
 * context or intent. A null listener turns broadcasts into no-ops.
 */
package cc.alnerex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {
    private final Listener listener;

    public CallbackReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Listener l = listener;
        if (l != null) {
            l.onTriggered();
        }
    }

    /**
     * Implemented by the code that registers this receiver. onTriggered runs once per delivered
     * broadcast.
     */
    public interface Listener {
        void onTriggered();
    }
}
