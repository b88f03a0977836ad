/*
 * Turns GCM pushes meant for the signed-in user into a wakeful start of BKService. Nothing runs
 * unless the stored user has a ticket and a nonzero userId. The "data" extra is parsed as JSON.
 * Its peer must equal that userId, its type must be 1 or 2, and its session must hold an id. Only
 * then are trigger 2, sessionId and type added to the received intent, which is redirected to
 * BKService through startWakefulService.
 */
package cc.alnerex.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import cc.alnerex.account.UserInfo;
import cc.alnerex.service.BKService;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  private static final Logger log = LoggerFactory.getLogger(GcmBroadcastReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    log.debug("GCM Received intent: " + intent.toString());

    UserInfo user = new UserInfo(context);
    // Without a ticket and user id there is no one to match the push against, so the broadcast is
    // dropped before any parsing.
    if (!user.hasTicket() || user.userId == 0) {
      log.warn("do not start service when ticket/uid is null");
      return;
    }

    Bundle extras = intent.getExtras();
    if (extras != null && extras.keySet()
        .contains("registration_id")) {
      log.debug("Push Notification Extra: Captured registration success message");
    }

    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    String messageType = gcm.getMessageType(intent);
    log.debug("Push Notification Extra: [messageType : " + messageType + "]");
    // Send-error and deleted-messages notices are accepted but take no action. Only "gcm" messages
    // with non-empty extras are handled.
    if (extras != null && !extras.isEmpty()) {
      if ("send_error".equals(messageType)) {
        // ignored
      } else if ("deleted_messages".equals(messageType)) {
        // ignored
      } else if ("gcm".equals(messageType)) {
        log.info("Push Notification Received: " + extras);
        try {
          JSONObject data = new JSONObject(extras.getString("data"));
          // The userId default only survives when peer is neither a String nor an Integer (for
          // example a Long), and in that case the check below passes. A missing peer throws
          // JSONException instead. A string "42" becomes 42.
          int peer = user.userId;
          Object peerObject = data.get("peer");
          if (peerObject instanceof String) {
            peer = Integer.valueOf((String) peerObject);
          } else if (peerObject instanceof Integer) {
            peer = (Integer) peerObject;
          }
          if (peer != user.userId) {
            return;
          }
          // As with peer, a type value that is neither a String nor an Integer falls back to 1.
          int type = 1;
          Object typeObject = data.get("type");
          if (typeObject instanceof String) {
            type = Integer.valueOf((String) typeObject);
          } else if (typeObject instanceof Integer) {
            type = (Integer) typeObject;
          }
          // Any other type, for example 3, ends handling without starting the service.
          if (type == 2 || type == 1) {
            JSONObject session = null;
            // The session may arrive as a JSON string or as a nested object. Anything else leaves
            // it null, and no service is started.
            Object sessionObject = data.get("session");
            if (sessionObject instanceof String) {
              session = new JSONObject((String) sessionObject);
            } else if (sessionObject instanceof JSONObject) {
              session = (JSONObject) sessionObject;
            }
            if (session != null) {
              String sessionId = session.getString("id");
              Bundle bundle = new Bundle();
              bundle.putInt("trigger", 2);
              bundle.putString("sessionId", sessionId);
              bundle.putInt("type", type);
              // The extras are merged into the received intent, so BKService sees the original GCM
              // extras along with trigger, sessionId and type.
              intent.putExtras(bundle);

              // start the service
              ComponentName comp = new ComponentName(context.getPackageName(),
                  BKService.class.getName());
              // setComponent retargets this same intent at BKService, and startWakefulService
              // holds a wake lock until the service releases it.
              startWakefulService(context, intent.setComponent(comp));
            }
          }
        } catch (JSONException | NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
    // This is reached by every path except the two early returns for a missing user and a peer
    // mismatch.
    setResultCode(Activity.RESULT_OK);
  }

  /**
   * Called by BKService once it has handled the push: logs it and releases the wake lock that
   * onReceive took with startWakefulService.
   */
  public static void log(Intent intent) {
    log.info("GCM push handled: " + intent.getExtras());
    completeWakefulIntent(intent);
  }
}
