/*
 * Keeps per-meetup missed-call counts, loaded from MeetupDataHelper at construction, and rebuilds
 * a single summary notification from all of them on each change. showMissedCall adds to one count,
 * classes each meetup as single or group to choose the title and text, and decides whether a tap
 * opens that meetup or the home screen. A receiver registered while the notification is up clears
 * the showing flag when the user dismisses it. clearNotifications drops counts and reposts the
 * summary only while it is still showing.
 */
package cc.alnerex.notice.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.R;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.notice.NotificationChannels;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.ui.chat.ActivityAlnerexCare;
import cc.alnerex.ui.chat.ActivityChat;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MissedCallNotifier {
	private static final Logger logger = LoggerFactory.getLogger(MissedCallNotifier.class);	
	
	public static final int NOTIFICATION_ID = 30003;
	
	private static final String NOTIFICATION_DELETED_ACTION = "MISSED_CALL_NOTIFICATION_DELETED";

	Context context;
	NotificationManager notificationManager;
	
	/**
	 * Maps meetup id to its number of missed calls; the notification always summarises every
	 * entry, not just the newest one.
	 */
	public HashMap<String, Integer> missedCounts;
	private boolean showing;
	private boolean receiverRegistered;
	
	public MissedCallNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.missedCounts = MeetupDataHelper.getRepUnreadMissCalls();
	}
	
	public void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
		showing = false;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards the call.
		if (receiverRegistered) {
			context.unregisterReceiver(deleteReceiver);
			receiverRegistered = false;
		}
	}
	
	public void showMissedCall(String meetupId) {
		logger.debug("showMissedCallNotification " + meetupId + ", isShowing " + showing + " " + missedCounts);
		// A blank id adds nothing and only redraws the summary from the existing counts;
		// clearNotifications relies on this by passing null.
		if (!PhoneUtils.isBlank(meetupId)) {
			int missedCount = missedCounts.get(meetupId) != null ? missedCounts.get(meetupId) : 0;
			missedCounts.put(meetupId, missedCount + 1);
		}
		
		// The map can be empty here only when the id was blank, for example after
		// clearNotifications removed every key.
		if (missedCounts.isEmpty()) {
			cancel();
			return;
		}
		
		HashMap<String, List<Follower>> meetupMembers = new HashMap<String, List<Follower>>(missedCounts.size());
		int singlesCount = 0;
		int groupsCount = 0;
		for (String meetupKey : missedCounts.keySet()) {
			List<Follower> members = MeetupDataHelper.getFollowersByStatus(meetupKey, ">=", -11);
			meetupMembers.put(meetupKey, members);
			// Members come from getFollowersByStatus with status >= -11; a meetup with more than
			// one member counts as a group, so its calls are tallied as group invitations.
			boolean isGroup = members.size() > 1;

			if (isGroup) {
				groupsCount += missedCounts.get(meetupKey);
			} else {
				singlesCount += missedCounts.get(meetupKey);
			}
		}
		
		// The title uses the total; for example, 2 single calls and 3 group calls give the plural
		// string for 5.
		String contentTitle = context.getResources().getQuantityString(R.plurals.msg_xxx_missed_calls, groupsCount + singlesCount, groupsCount + singlesCount);
		String contentText;
		// When any group calls exist, the text is the singles count string, the comma label, then
		// the group invitation string, with the singles part dropped when it is zero. Otherwise
		// the text joins the names of all members across the meetups.
		if (groupsCount != 0) {
			String singlesText = singlesCount != 0 ? context.getResources().getQuantityString(R.plurals.msg_xxx_missed_calls, singlesCount, singlesCount) 
					+ context.getResources().getString(R.string.label_comma) : "";
			String groupsText = context.getResources().getQuantityString(R.plurals.msg_xxx_missed_group_chat_invitation, groupsCount, groupsCount);
			contentText = singlesText + groupsText;
		} else {
			List<Follower> friends = new ArrayList<Follower>();
			for (List<Follower> members : meetupMembers.values()) {
				friends.addAll(members);
			}
			contentText = MeetupConverter.joinUserNames(friends, false);
		}

		Intent deletedIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, deletedIntent,
				PendingIntent.FLAG_IMMUTABLE);
		if (!receiverRegistered) {
			// From API 33 the receiver is registered as not exported, so other apps cannot deliver
			// the delete action to it.
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(deleteReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION),
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(deleteReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
			}
			receiverRegistered = true;
		}
		
		Intent notifyIntent;
		Bitmap largeIcon = null;
		// With exactly one meetup, a tap opens that conversation: ActivityAlnerexCare when
		// AvatarUtils.hasUid(members) is true, otherwise ActivityChat. The large icon is then a
		// group avatar sized to the system large-icon height. With several meetups, a tap opens
		// ActivityHome and no large icon is set.
		if (missedCounts.size() == 1) {
			String meetupKey = missedCounts.keySet().iterator().next();
			List<Follower> members = meetupMembers.get(meetupKey);
			boolean isMembersAlnerexCareFriend = AvatarUtils.hasUid(members);
			notifyIntent = new Intent(context, isMembersAlnerexCareFriend ? ActivityAlnerexCare.class : ActivityChat.class);
			notifyIntent.putExtra("active_call_launch_way", 3);
			notifyIntent.putExtra("meetup_id", meetupKey);
			notifyIntent.putExtra("has_noti", true);
			
			float width = context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
			largeIcon = AvatarUtils.createGroupAvatar(context, members, (int)width);
		} else {
			notifyIntent = new Intent(context, ActivityHome.class);
			notifyIntent.putExtra("home_launch_way", 3);
		}
		
		// FLAG_CANCEL_CURRENT discards the previous PendingIntent, so the new target activity and
		// extras take effect.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				NOTIFICATION_ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String channel = NotificationChannels.getChannelId(context, NOTIFICATION_ID);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setSmallIcon(R.drawable.ic_notification_general_white)
			.setDeleteIntent(deletePendingIntent)
			.setContentIntent(contentIntent);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(context.getResources().getColor(R.color.noti_red));
		}
		
		android.app.Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(NOTIFICATION_ID, notification);
		showing = true;
	}
	
	// Resets the showing state once the user dismisses the notification
	private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		// Unregisters itself after one dismissal, so the next showMissedCall registers it again.
		// The counts are kept, so a later call shows the accumulated total.
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("onReceive Notification delete ");
			showing = false;
			MissedCallNotifier.this.context.unregisterReceiver(this);
			receiverRegistered = false;
		}
	};

	public void clearNotifications(List<String> keys, boolean missedCallOnly) {
		for (String key : keys) {
			Integer missedCount = missedCounts.remove(key);
			logger.debug("clearNotification " + missedCallOnly + " " + isShowing() + " " + key + " " + missedCount);
		}
		
		// missedCallOnly forces showing off, so nothing is reposted even if counts remain.
		if (missedCallOnly) {
			showing = false;
		}
		
		// Reposts with the remaining counts, or cancels through the empty branch of showMissedCall
		// when none are left.
		if (isShowing()) {
			showMissedCall(null);
		}
	}

	public boolean isShowing() {
		return showing;
	}
}
