/*
 * Turns telephony broadcasts into calls on a listener given at construction. A phone-state change
 * passes the TelephonyManager state and incoming number. An outgoing-call broadcast passes
 * "OUTGOING_CALL" and the dialed number.
 */
package cc.alnerex.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneStateReceiver extends BroadcastReceiver {
	private static final Logger log = LoggerFactory.getLogger(PhoneStateReceiver.class);

	CallStateListener listener;

	public interface CallStateListener {
		void onCallStateChanged(String state, String number);
	}

	public PhoneStateReceiver(CallStateListener l) {
		listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String number = null;
		String state = null;

		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// getStringExtra returns null when the incoming number is absent from the extras.
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				log.debug("phone is ringing");
			} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				log.debug("call received");
			} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				log.debug("call dropped or rejected");
			}
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			state = "OUTGOING_CALL";
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}

		// Any other action still reaches the listener, with both state and number null.
		listener.onCallStateChanged(state, number);
	}
}
