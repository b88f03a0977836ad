/*
 * Posts a notification that a contact has registered, with the name formatted into resource
 * strings. Tapping it opens ActivityContact as a search for that name. It uses the
 * new_friends_noti channel with green lights, and its fixed notify id makes a newer announcement
 * replace the previous one.
 */
package cc.alnerex.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cc.alnerex.R;
import cc.alnerex.ui.contact.ActivityContact;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewFriendNotifier {
    private static final Logger log= LoggerFactory.getLogger(NewFriendNotifier.class);

    Context context;
    NotificationManager notificationManager;

    public NewFriendNotifier(Context c) {
        context= c;
        notificationManager= (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void showNotification(String name, String accountId) {
        String appName = context.getResources().getString(R.string.app_name);
        // A blank name falls back to the account id, so the title, the content and the search
        // query still identify the person.
        if (PhoneUtils.isBlank(name)) {
            name = accountId;
        }
        String title = context.getResources().getString(R.string.new_register_title, name, appName);
        String content = context.getResources().getString(R.string.new_register_content, name);
        Intent intent = new Intent(context, ActivityContact.class);
        // ACTION_SEARCH with SearchManager.QUERY is the standard search intent, so ActivityContact
        // receives the name as its query.
        intent.setAction(Intent.ACTION_SEARCH);
        // Because name already fell back to accountId above, accountId is picked here only when
        // both are blank.
        intent.putExtra(SearchManager.QUERY, PhoneUtils.isBlank(name) ? accountId : name);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = NotificationChannels.getChannelId(context, 30005);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title).setContentText(content)
                .setSmallIcon(R.drawable.ic_notification_general_white)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(context.getResources().getColor(R.color.theme_color));
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(30005, notification);
    }

}
