package cc.alnerex.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private final List<String> changes = new ArrayList<String>();
    private final ConnectivityListener listener = (connected, level) -> changes.add(connected + " " + level);

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void listenersLearnWhetherANetworkIsThereAndWhetherItIsMobile() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkConnectivityBroadcastReceiver receiver = new NetworkConnectivityBroadcastReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkConnectivityManager.getInstance().registerListener(listener);
        try {
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
            receiver.onReceive(context, change);
            assertEquals(2, NetworkConnectivityManager.getNetworkType(context));

            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
            receiver.onReceive(context, change);
            assertEquals(1, NetworkConnectivityManager.getNetworkType(context));

            shadowOf(cm).setActiveNetworkInfo(null);
            receiver.onReceive(context, change);
            assertEquals(-1, NetworkConnectivityManager.getNetworkType(context));
        } finally {
            NetworkConnectivityManager.getInstance().unregisterListener(listener);
        }
        receiver.onReceive(context, change);

        assertEquals("[true 2, true 1, false -1]", changes.toString());
    }

    @Test
    public void aNetworkStillConnectingCountsAsNoNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        NetworkConnectivityManager.getInstance().registerListener(listener);
        try {
            new NetworkConnectivityBroadcastReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } finally {
            NetworkConnectivityManager.getInstance().unregisterListener(listener);
        }

        assertEquals("[false -1]", changes.toString());
    }
}
