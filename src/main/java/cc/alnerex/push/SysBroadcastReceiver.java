/*
 * Receives system broadcasts and passes each one to BKService while holding a wake lock. A boot
 * broadcast first stamps SystemConfig.lastCheckTime with the current time. Without a ticket and
 * user id nothing is started; otherwise the received intent is sent on with trigger 4, and
 * handleBroadcast later releases the lock.
 */
package cc.alnerex.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import cc.alnerex.account.UserInfo;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.service.BKService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(SysBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("onReceive: " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SystemConfig cfg = new SystemConfig(context);
            cfg.lastCheckTime = System.currentTimeMillis();
            cfg.save();
        }
        UserInfo userInfo = new UserInfo(context);
        if (!userInfo.hasTicket() || userInfo.userId == 0) {
            logger.warn("do not start service when ticket/uid is null");
            return;
        }
        // setComponent retargets the received intent itself, so BKService sees the original action
        // and extras.
        intent.setComponent(new ComponentName(context.getPackageName(), BKService.class.getName()));
        intent.putExtra("trigger", 4);
        // startWakefulService holds a wake lock until completeWakefulIntent is called with this
        // intent.
        startWakefulService(context, intent);
    }

    /**
     * Called by BKService (trigger 4) once it has made sure the link runs: logs the system event
     * and releases the wake lock that onReceive took with startWakefulService.
     */
    public static void handleBroadcast(Intent intent) {
        logger.info("handleBroadcast: " + intent.getAction());
        completeWakefulIntent(intent);
    }
}
