/*
 * Handles callbacks from the Xiaomi push SDK. Command, pass-through and register events are
 * logged. A notification whose JSON content holds a "data" object with a "session" entry starts
 * BKService with trigger 8, the session id and a message type of 1 or 2. An arrived notification
 * is forwarded only when a ticket exists and the payload's peer equals the stored user id. A
 * clicked one also opens ActivityHome. A successful register result sets the push alias to the
 * user id.
 */
package cc.alnerex.mipush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import cc.alnerex.account.UserInfo;
import cc.alnerex.connectivity.NetworkStates;
import cc.alnerex.service.BKService;
import cc.alnerex.ui.home.ActivityHome;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiPushBroadcastReceiver extends PushMessageReceiver {
	private static final Logger log = LoggerFactory.getLogger(MiPushBroadcastReceiver.class);

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage cmd) {
		log.debug("onCommandResult " + cmd);
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		log.debug("onNotificationMessageArrived " + message);
		// The content must be a JSON object holding a "data" object; a malformed string or a
		// missing key raises JSONException, which the catch at the end logs, and the message is
		// dropped.
		String content = message.getContent();
		try {
			JSONObject data = new JSONObject(content);
			JSONObject dataChild = data.getJSONObject("data");

			if (dataChild.has("session")) {
				// The notification is cleared as soon as a session is present, before the user and
				// peer checks, so it is removed even when those checks reject the message.
				MiPushClient.clearNotification(context, message.getNotifyId());

				UserInfo userInfo = new UserInfo(context);
				if (!userInfo.hasTicket() || userInfo.userId == 0) {
					return;
				}

				// Peer starts as the own user id, so a peer value that is neither String nor
				// Integer passes the check below, while a missing "peer" key throws JSONException;
				// a String such as "12" parses to 12, and a non-numeric one throws
				// NumberFormatException.
				int peer = userInfo.userId;
				Object peerObj = dataChild.get("peer");
				if (peerObj instanceof String) {
					peer = Integer.valueOf((String) peerObj);
				} else if (peerObj instanceof Integer) {
					peer = (Integer)peerObj;
				}

				// accept only self PEER
				if (peer != userInfo.userId) {
					return;
				}

				// Type defaults to 1 for other JSON kinds; "2" or 2 yields 2, while "3" yields 3
				// and is rejected below.
				int type = 1;
				peerObj = dataChild.get("type");
				if (peerObj instanceof String) {
					type = Integer.valueOf((String) peerObj);
				} else if (peerObj instanceof Integer) {
					type = (Integer)peerObj;
				}

				// accept only message types 1 and 2
				if (type != 1 && type != 2) {
					log.warn("unsupported message type: " + peerObj);
					return;
				}

				// "session" may be an embedded JSON object or a string holding JSON; any other
				// kind leaves session null and ends handling.
				JSONObject session = null;
				peerObj = dataChild.get("session");
				if (peerObj instanceof String) {
					session = new JSONObject((String) peerObj);
				} else if (peerObj instanceof JSONObject) {
					session = (JSONObject) peerObj;
				}

				if (session == null) {
					return;
				}

				// extract session ID
				String sessionId = session.getString("id");

				// If the session has no "id", getString above throws and the service is not
				// started; otherwise the extras pass trigger 8, the id and the checked type, and
				// the component built from the own package targets BKService explicitly.
				Bundle bundle = new Bundle();
				bundle.putInt("trigger", 8);
				bundle.putString("sessionId", sessionId);
				bundle.putInt("type", type);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				ComponentName mComponent = new ComponentName(context.getPackageName(), BKService.class.getName());
				context.getApplicationContext().startService(intent.setComponent(mComponent));

				// When either the mobile or the Wi-Fi state reports BLOCKED, ActivityHome is also
				// launched with "light_up_phone" set; FLAG_ACTIVITY_NEW_TASK is required because
				// the application context is not an activity.
				if (NetworkInfo.DetailedState.BLOCKED == NetworkStates.getMobileState(context)
						|| NetworkInfo.DetailedState.BLOCKED == NetworkStates.getWifiState(context)) {
					Intent intent2 = new Intent(context, ActivityHome.class);
					intent2.putExtra("light_up_phone", true);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent2);
				}
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		log.debug("onNotificationMessageClicked " + message);
		String content = message.getContent();
		try {
			JSONObject data = new JSONObject(content);
			JSONObject dataChild = data.getJSONObject("data");

			// Unlike the arrived path, no peer is checked here.
			if (dataChild.has("session")) {
				int type = 1;
				Object peerObj = dataChild.get("type");
				if (peerObj instanceof String) {
					type = Integer.valueOf((String) peerObj);
				} else if (peerObj instanceof Integer) {
					type = (Integer)peerObj;
				}

				// accept only message types 1 and 2
				if (type != 1 && type != 2) {
					log.warn("unsupported message type: " + peerObj);
					return;
				}

				JSONObject session = null;
				peerObj = dataChild.get("session");
				if (peerObj instanceof String) {
					session = new JSONObject((String) peerObj);
				} else if (peerObj instanceof JSONObject) {
					session = (JSONObject) peerObj;
				}

				if (session == null) {
					return;
				}

				// Here clearNotification runs only after type and session have passed.
				MiPushClient.clearNotification(context, message.getNotifyId());

				UserInfo userInfo = new UserInfo(context);
				// The user id must be positive here, whereas the arrived path only rejects 0;
				// without a ticket or user id, the service is skipped but the home screen below
				// still opens.
				if (userInfo.hasTicket() && userInfo.userId > 0) {
					// extract session ID
					String sessionId = session.getString("id");

					Bundle bundle = new Bundle();
					bundle.putInt("trigger", 8);
					bundle.putString("sessionId", sessionId);
					bundle.putInt("type", type);

					Intent intent = new Intent();
					intent.putExtras(bundle);
					ComponentName mComponent = new ComponentName(context.getPackageName(), BKService.class.getName());
					context.getApplicationContext().startService(intent.setComponent(mComponent));
				}

				// ActivityHome opens for every accepted click, with "home_launch_way" set to 6.
				Intent intent2 = new Intent(context, ActivityHome.class);
				intent2.putExtra("home_launch_way", 6);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.getApplicationContext().startActivity(intent2);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		log.debug("onReceivePassThroughMessage " + message);
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage cmd) {
		log.info("onReceiveRegisterResult " + cmd);
		// Results for any other command are only logged.
		String command = cmd.getCommand();
		if ("register".equals(command)) {
			// Only a "register" result with code 0 passes the current user id, as a decimal
			// string, to setAlias.
			if (cmd.getResultCode() == 0) {
				UserInfo user = new UserInfo(context);
				MiPushClient.setAlias(context.getApplicationContext(), Integer.toString(user.userId), null);
			}
		}
	}
}
