/*
 * Shows one ongoing notification for the current call; tapping it opens ActivityChat with the
 * meetup and session ids. show stores a PendingIntent and posts the notification, and setOnHold
 * reposts it with the on-hold or in-progress title. cancel removes the notification and clears the
 * intent, so updateNotification does nothing until show runs again. Every post uses
 * NOTIFICATION_ID, so each one replaces the previous notification.
 */
package cc.alnerex.notice.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.R;
import cc.alnerex.notice.NotificationChannels;
import cc.alnerex.ui.chat.ActivityChat;

public class CallNotifier {
	public static final int NOTIFICATION_ID = 30001;
	
	Context context;
	PendingIntent contentIntent;
	NotificationManager notificationManager;
	
	public CallNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public synchronized void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
		contentIntent = null;
	}
	
	public synchronized void show(String meetupId, String sessionId) {
		Intent notifyIntent = new Intent(context, ActivityChat.class);
		// ActivityChat receives launch-way 2 from this notification, while MissedCallNotifier
		// sends 3.
		notifyIntent.putExtra("active_call_launch_way", 2);
		notifyIntent.putExtra("meetup_id", meetupId);
		notifyIntent.putExtra("session_id", sessionId);
		// FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 but replaces its
		// extras, so a new meetup or session id reaches the activity.
		contentIntent = PendingIntent.getActivity(context, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); // always update
		updateNotification(false);
	}
	
	public synchronized void setOnHold(boolean holding) {
		updateNotification(holding);
	}
	
	// Does nothing until show() has set the content intent
	public void updateNotification(boolean holding) {
		if (contentIntent == null) {
			return;
		}
		
		String title = context.getResources().getString(holding ? R.string.call_on_hold : R.string.call_in_progress);
		String text = context.getResources().getString(R.string.click_to_view_call_status);
		String channel = NotificationChannels.getChannelId(context, NOTIFICATION_ID);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
			.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(R.drawable.ic_notification_call)
			.setTicker(title)
			.setContentIntent(contentIntent);
		// From Lollipop on, the small icon set above is replaced by the white variant and tinted
		// with the theme colour.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_notification_calling_white).setColor(context.getResources().getColor(R.color.theme_color));
		}
		
		android.app.Notification notification = builder.build();
		// FLAG_ONGOING_EVENT stops the user from swiping the call notification away, so it stays
		// until cancel is called.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
