package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the Xiaomi MiPush SDK (not served). There is no MiPush server here to take the alias;
 * clearing a notification removes it from the notification manager.
 */
public class MiPushClient {
    public static void clearNotification(Context context, int notifyId) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    /** This stand-in shows no push notifications of its own, so there is nothing to clear. */
    public static void clearNotification(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }
}
