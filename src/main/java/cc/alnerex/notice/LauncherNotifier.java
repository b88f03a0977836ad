/*
 * Posts a simple title-and-text notification whose tap opens LauncherUI. Type 30007 has no case of
 * its own in NotificationChannels, so it falls through to the generic channel. The fixed notify id
 * means each new call replaces the previous notification.
 */
package cc.alnerex.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.LauncherUI;
import cc.alnerex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherNotifier {
    private static final Logger log= LoggerFactory.getLogger(LauncherNotifier.class);

    Context context;
    NotificationManager notificationManager;

    public LauncherNotifier(Context c) {
        context= c;
        notificationManager= (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void showNotification(String title, String content) {
        Intent intent = new Intent(context, LauncherUI.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates its
        // extras. FLAG_IMMUTABLE stops the receiving app from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = NotificationChannels.getChannelId(context, 30007);
        // From API 21, small icons are drawn from their alpha channel only, which the white glyph
        // suits. Older releases get the full launcher icon.
        boolean lollipop = android.os.Build.VERSION.SDK_INT >= 21;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title).setContentText(content)
                .setContentIntent(pendingIntent);

        if (lollipop) {
            builder.setSmallIcon(R.drawable.ic_notification_general_white);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher_alnerex);
        }

        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(30007, notification);
    }
}
