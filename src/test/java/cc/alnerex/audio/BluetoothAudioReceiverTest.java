package cc.alnerex.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import cc.alnerex.audio.bluetooth.BluetoothAudioReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioReceiverTest {

    private final List<Object[]> events = new ArrayList<Object[]>();
    private final AudioListener listener = (state, values) -> {
        Object[] event = new Object[values.length + 1];
        event[0] = state;
        System.arraycopy(values, 0, event, 1, values.length);
        events.add(event);
    };

    private static Intent headset(int state) {
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    @Test
    public void headsetChangesReachTheListenersWithCode2() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAudioReceiver receiver = new BluetoothAudioReceiver();
        AudioEventDispatcher.getInstance().registerListener(listener);
        try {
            receiver.onReceive(context, headset(BluetoothProfile.STATE_CONNECTED));
            receiver.onReceive(context, headset(BluetoothProfile.STATE_CONNECTING));
            receiver.onReceive(context, new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        } finally {
            AudioEventDispatcher.getInstance().unregisterListener(listener);
        }
        receiver.onReceive(context, headset(BluetoothProfile.STATE_CONNECTED));

        assertEquals(2, events.size());
        assertArrayEquals(new Object[] {true, 2, null}, events.get(0));
        assertArrayEquals(new Object[] {false, 2}, events.get(1));
    }
}
