/*
 * Handles the app's own INCOMING_CALL, NEW_MESSAGE and SYS_MESSAGE broadcasts. Only for a user
 * with a ticket and a non-zero id does it run initApp and then hand the payload on; other actions
 * from such a user only trigger initApp. Each handled action carries a serialized object in the
 * bk_action_data extra. The object is deserialized, the service manager is bound through the
 * application context, and the object goes to the matching call-thread method. Without such a
 * user, any broadcast shows a forced-logout notification instead.
 */
package cc.alnerex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.alnerex.R;
import cc.alnerex.account.UserInfo;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.notice.LauncherNotifier;
import cc.alnerex.util.Serializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BKBroadcastReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(BKBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

    	log.info("onReceive " + intent.toString());
    	
		UserInfo userInfo = new UserInfo(context);
		
		if (userInfo.hasTicket() && userInfo.userId != 0) {
		
			AppProcContext ctx = AppProcContext.getInstance();
			// Must come first: getBKInterface and getAppThread return null until initApp has run.
			ctx.initApp();
			
	        // Intents must carry an action, since getAction() is dereferenced directly.
	        if (intent.getAction().equals("cc.alnerex.bkAction.INCOMING_CALL")) {
		  		byte[] data = intent.getByteArrayExtra("bk_action_data");
		  		Session session = null;
		  		try {
		  			// If deserialization throws, session stays null and the broadcast is dropped
		  			// after logging; a payload of another class would throw ClassCastException at
		  			// the cast.
		  			session = (Session) Serializer.deserialize(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
		  		if (session == null) {
		  			log.error("Session should not be null at " + intent.toString());
		  			return;
		  		}
		  		log.debug(intent.toString() + " " + session.toString());
				ctx.getBKInterface().bind(context.getApplicationContext());
		        ctx.getAppThread().incomingCall(session, 4);
	        } else if (intent.getAction().equals("cc.alnerex.bkAction.NEW_MESSAGE")) {
		  		byte[] data = intent.getByteArrayExtra("bk_action_data");
		  		Message2 message = null;
		  		try {
		  			message = (Message2) Serializer.deserialize(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
		  		if (message == null) {
		  			log.error("Message should not be null at " + intent.toString());
		  			return;
		  		}
		  		log.debug(intent.toString() + " " + message.toString());
				ctx.getBKInterface().bind(context.getApplicationContext());
		        ctx.getAppThread().messageArrived(message);
	        } else if (intent.getAction().equals("cc.alnerex.bkAction.SYS_MESSAGE")) {
		  		byte[] data = intent.getByteArrayExtra("bk_action_data");
		  		// Uses cc.alnerex.core.Message2, a different class from the model Message2 used
		  		// for NEW_MESSAGE.
		  		cc.alnerex.core.Message2 msg = null;
		  		try {
		  			msg = (cc.alnerex.core.Message2) Serializer.deserialize(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
		  		if (msg == null) {
		  			log.error("BKMessage should not be null at " + intent.toString());
		  			return;
		  		}
		  		log.debug(intent.toString() + " " + msg.toString());
				ctx.getBKInterface().bind(context.getApplicationContext());
		        ctx.getAppThread().sysMessage(msg);
	        }
    	} else {
    		new LauncherNotifier(context).showNotification(
    				context.getString(R.string.label_forced_logout), context.getString(R.string.msg_forced_logout));
    		log.warn("do not launch app when ticket/uid is null");
    	}
    }
}
