/*
 * Listens for Bluetooth headset and SCO audio broadcasts and passes on only headset connection
 * changes. Each is sent to the AudioEventDispatcher singleton's onStateChanged with a true or
 * false flag, the number 2 as the first extra value, and the device as well on connect.
 * Audio-state and SCO-state broadcasts are only logged.
 */
package cc.alnerex.audio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import cc.alnerex.audio.AudioEventDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothAudioReceiver extends BroadcastReceiver {

  private static final Logger log = LoggerFactory.getLogger(BluetoothAudioReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
    if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
      // If the extra is missing it defaults to 0, which equals STATE_DISCONNECTED, so it is
      // reported as a disconnect. Intermediate states such as connecting or disconnecting match
      // neither branch and are dropped.
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
      if (state == BluetoothProfile.STATE_CONNECTED) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        log.debug("AudioManager ACTION_CONNECTION_STATE_CHANGED " + device + " " + state);
        // Only the connect event carries the device, as the third value after the flag and 2.
        AudioEventDispatcher.getInstance()
            .onStateChanged(true, 2, device);
      } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
        log.debug("AudioManager ACTION_CONNECTION_STATE_CHANGED  " + state);
        // The disconnect event carries no device, so listeners must not expect a third value here.
        AudioEventDispatcher.getInstance()
            .onStateChanged(false, 2);
      }
    } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
      int state =
          intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
              BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
      log.debug("AudioManager ACTION_AUDIO_STATE_CHANGED  " + state);
    } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
      int state =
          intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
              AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
      log.debug("AudioManager ACTION_SCO_AUDIO_STATE_UPDATED  " + state);
    }
  }
}
