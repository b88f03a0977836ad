package cc.alnerex.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.R;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.ui.chat.ActivityAlnerexCare;
import cc.alnerex.ui.chat.ActivityChat;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.AvatarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageNotifier {
    private static final Logger log= LoggerFactory.getLogger(MessageNotifier.class);

    Context context;
    NotificationManager notificationManager;

    /**
     * Maps meetup id to unread count. The map belongs to the caller and is changed in place.
     */
    private Map<String, Integer> pendingCounts;
    private boolean showing;
    private boolean receiverRegistered;

    public MessageNotifier(Context c, Map<String, Integer> map) {
        context = c;
        notificationManager= (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        pendingCounts = map;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Resetting showing here keeps clear from rebuilding a notification the user dismissed.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("onReceive Notification delete ");
            // when the user swipes the notification away, the system removes it
            showing =  false;
            MessageNotifier.this.context.unregisterReceiver(this);
            receiverRegistered = false;
        }
    };

    public void cancel() {
        notificationManager.cancel(30004);
        showing = false;
        if (receiverRegistered) {
            context.unregisterReceiver(deleteReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * A null message only recomputes the summary from the current counts. An empty map cancels the
     * notification instead.
     */
    public void showMessage(Message2 message) {
        log.debug("showMessageNotification " + pendingCounts + ", isShowing " + isShowing());
        if (message != null) {
            String meetupId = message.getMeetupId();
            Integer i = pendingCounts.get(meetupId);
            pendingCounts.put(meetupId, i == null ? 1 : ++i);
        }
        if (pendingCounts.size() == 0) {
            cancel();
            return;
        }

        HashMap<String, List<Follower>> membersMap = new HashMap<String, List<Follower>>(
                pendingCounts.size());

        int countGroup = 0;
        int countPrivate = 0;
        for (String key : pendingCounts.keySet()) {
            // A meetup with more than one follower of status >= -11 counts as a group chat,
            // otherwise as private.
            List<Follower> members = MeetupDataHelper.getFollowersByStatus(key, ">=", -11);
            membersMap.put(key, members);
            if (members.size() > 1) {
                countGroup += pendingCounts.get(key);
            } else {
                countPrivate += pendingCounts.get(key);
            }
        }

        Resources r = context.getResources();
        int countAll = countGroup + countPrivate;
        String title = r.getQuantityString(R.plurals.msg_xxx_messages, countAll, countAll);

        String text;
        // With no group messages the text lists member names. Otherwise 2 private and 3 group
        // messages read like "2 messages, 3 group chat messages" under a title for 5. The private
        // part is left out when its count is 0.
        if (countGroup == 0) {
            List<Follower> members = new ArrayList<Follower>();
            for (List<Follower> memberList : membersMap.values()) {
                members.addAll(memberList);
            }
            text = MeetupConverter.joinUserNames(members, false);
        } else {
            text =
                    (countPrivate == 0 ? "" :
                        context.getResources().getQuantityString(
                                R.plurals.msg_xxx_messages, countPrivate, countPrivate) + context.getResources().getString(R.string.label_comma)) +
                            context.getResources().getQuantityString(
                                    R.plurals.msg_xxx_group_chat_messages, countGroup, countGroup);
        }

        String ACTION_NOTIFICATION_CANCELED = "NOTIFICATION_DELETED";
        Intent deleteIntent = new Intent(ACTION_NOTIFICATION_CANCELED);
        // The delete broadcast sets showing back to false; the receiver unregisters itself after
        // one delivery.
        PendingIntent pendingDeleteIntentent = PendingIntent.getBroadcast(context,
                30004, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(deleteReceiver, new IntentFilter(ACTION_NOTIFICATION_CANCELED),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(deleteReceiver, new IntentFilter(ACTION_NOTIFICATION_CANCELED));
            }
            receiverRegistered = true;
        }

        Intent intent = null;
        Bitmap large = null;
        // A single meetup opens its chat directly and uses the group avatar as the large icon;
        // several meetups open the home screen.
        if (pendingCounts.size() == 1) {
            String meetupId = null;
            for (String key : pendingCounts.keySet()) { //have to do this to get meetupId
                meetupId = key; // only one entry since size is 1
            }
            List<Follower> members = membersMap.get(meetupId);
            int size = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            large = AvatarUtils.createGroupAvatar(context, members, size);

            boolean isCareThread = AvatarUtils.hasUid(members);

            intent = new Intent(context, isCareThread ? ActivityAlnerexCare.class : ActivityChat.class);
            intent.putExtra("meetup_id", meetupId);
            intent.putExtra("active_call_launch_way", 4);
            intent.putExtra("has_noti", true);

        } else {
            intent = new Intent(context, ActivityHome.class);
            intent.putExtra("home_launch_way", 4);

        }
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap opens
        // the latest meetup id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                30004, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = NotificationChannels.getChannelId(context, 30004);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_general_white)
                .setDeleteIntent(pendingDeleteIntentent)
                .setContentIntent(pendingIntent);

        if (large != null) {
            builder.setLargeIcon(large);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(context.getResources().getColor(R.color.theme_color));
        }

        Notification mNewMessageNotification = builder.build();

        mNewMessageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Fixed id 30004 keeps one summary notification, replaced on each call.
        notificationManager.notify(30004,
                mNewMessageNotification);
        showing = true;
    }

    /**
     * Drops the counts for the given meetups. When showAfterClear is true nothing is rebuilt here.
     * Otherwise a visible notification is redrawn from the remaining counts, or cancelled if none
     * remain.
     */
    public void clear(List<String> clearMeetupIds, boolean showAfterClear) {
        for (String meetupId : clearMeetupIds) {
            Integer i = pendingCounts.remove(meetupId);
            log.debug("clearNotification " + showAfterClear + " " + isShowing() + " " + meetupId + " " + i);
        }
        if (showAfterClear) {
            showing = false;
        }

        if (isShowing()) {
            //make sure all new message notification clear out if current active intent view is clear
            showMessage(null);
        }
    }

    public void setPendingCounts(Map<String, Integer> map) {
        pendingCounts = map;
    }
}
