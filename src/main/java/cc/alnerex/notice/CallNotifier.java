/*
 * Builds and posts the incoming-call notification. The caller's display name comes from a
 * serialized session and is joined with string resources into the text. The notification goes to
 * the ringing channel with a bundled ring sound, and tapping it opens the home screen. The
 * constructor caches the context and the NotificationManager, and a fixed notify id makes each
 * call replace the previous notification.
 */
package cc.alnerex.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.R;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.Serializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallNotifier {
    private static final Logger log= LoggerFactory.getLogger(CallNotifier.class);

    Context context;
    NotificationManager notificationManager;

    public CallNotifier(Context c) {
        context= c;
        notificationManager= (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The bytes must deserialize to a Session. If they don't, or if no member's uid equals the
     * creator, userName stays empty and the text is just the is_calling string.
     */
    public void showIncomingCall(byte[] serializedSession) {

        String userName = "";
        try {
            Session session = (Session) Serializer.deserialize(serializedSession);
            if (session == null) {
                log.error("session should not be null at SERVICE_EVENT_TYPE_NEW_SESSION_STARTED");
            } else {
                Participant[] creators = session.getMembers();
                // Every member is checked without breaking out, so if several uids matched the
                // creator, the last one's name would be used.
                for (Participant m : creators) {
                    if (m.getUid() == session.getCreator()) {
                        userName = AvatarUtils.getDisplayName(m, false);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        String appName = context.getResources().getString(R.string.app_name);
        String content = userName + context.getResources().getString(R.string.is_calling);

        // Points at the raw ring resource inside this app's own package, for setSound below.
        String ringPath = "android.resource://" + context.getPackageName() + "/" + R.raw.ring_incoming;
        Uri ringURI = Uri.parse(ringPath);

        Intent intent = new Intent(context, ActivityHome.class);
        intent.putExtra("home_launch_way", 5);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 30008, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 30008 maps to the ringing_noti channel with high importance, lights and vibration; below
        // API 26 this is an empty string.
        String channelId = NotificationChannels.getChannelId(context, 30008);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                .setContentTitle(appName).setContentText(content)
                .setSmallIcon(R.drawable.ic_notification_general_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_call))
                .setContentIntent(pendingIntent)
                .setSound(ringURI);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(context.getResources().getColor(R.color.theme_color));
        }

        Notification notification = builder.build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(30008, notification);
    }
}
