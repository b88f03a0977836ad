/*
 * Maps a numeric notification type to an Android notification channel id, registering that channel
 * with the system on every call. Channels don't exist before API 26, so there an empty id is
 * returned and NotificationCompat ignores it. Known types get their own id, name, importance and
 * light setting. Any other value, such as 30007, lands on the generic channel.
 */
package cc.alnerex.notice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class NotificationChannels {

    public static String getChannelId(Context context, int alnerexNotificationType) {
        if (Build.VERSION.SDK_INT < 26) {
            return "";
        }
        // Android keeps the stored importance, lights and vibration when a channel id is
        // registered again, so changing them here affects only channels not yet created.
        return createChannel(context, alnerexNotificationType);
    }

    @TargetApi(26)
    private static String createChannel(Context context, int alnerexNotificationType) {
        String id;
        CharSequence name;
        int importance;
        switch (alnerexNotificationType) {
            case 30003:
                id = "call_missed_noti";
                name = "Call missed";
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case 30004:
                id = "new_message_noti";
                name = "New messages";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case 30005:
                id = "new_friends_noti";
                name = "New friends";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case 30001:
                id = "call_in_progress_noti";
                name = "Call in progress";
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            // The ringing channel is built, registered and returned at once, so it skips the
            // light-color and lockscreen steps below.
            case 30008:
                NotificationChannel ringingChannel = new NotificationChannel("ringing_noti", "Incoming call",
                        NotificationManager.IMPORTANCE_HIGH);
                ringingChannel.enableLights(true);
                ringingChannel.setLightColor(Color.WHITE);
                ringingChannel.enableVibration(true);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .createNotificationChannel(ringingChannel);
                return "ringing_noti";
            case 64323:
                id = "invisible_noti";
                name = "Alnerex";
                // IMPORTANCE_NONE means notifications on this channel are not shown.
                importance = NotificationManager.IMPORTANCE_NONE;
                break;
            default:
                id = "generic_noti";
                name = "Generic";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        // Only missed calls, new messages and new friends get lights: red for 30003, green for the
        // other two.
        if (alnerexNotificationType == 30003
                || alnerexNotificationType == 30004
                || alnerexNotificationType == 30005) {
            channel.enableLights(true);
            channel.setLightColor(
                    alnerexNotificationType == 30003
                        ? Color.RED
                        : Color.GREEN);
        }

        // Private visibility shows the notification on a secure lockscreen with its content
        // hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return id;
    }
}
