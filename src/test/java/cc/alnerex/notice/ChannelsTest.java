package cc.alnerex.notice;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Test
    public void notificationsThatMustShowGetChannelsThatShow() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String ringing = NotificationChannels.getChannelId(context, 30008);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(ringing).getImportance());
        for (int type : new int[] {30004, 30005, 30007}) {
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager
                    .getNotificationChannel(NotificationChannels.getChannelId(context, type)).getImportance());
        }
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager
                .getNotificationChannel(NotificationChannels.getChannelId(context, 64323)).getImportance());
    }
}
