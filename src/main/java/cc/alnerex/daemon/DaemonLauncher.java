package cc.alnerex.daemon;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a service alive: every interval it starts the service again with trigger 7 (the
 * keep-alive start that BKService handles). The original did this from a native watcher process;
 * here a repeating alarm does it.
 */
public final class DaemonLauncher {
    private static final Logger logger = LoggerFactory.getLogger(DaemonLauncher.class);

    private static Application application;
    private static Class<?> service;

    private DaemonLauncher() {
    }

    public static synchronized void startDaemon(int id, Application app, Class<?> svc,
            String procName, int intervalS) {
        application = app;
        service = svc;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long interval = intervalS * 1000L;
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, keepAlive(id));
        logger.info("startDaemon " + id + " " + svc.getName() + " " + procName + " " + intervalS);
    }

    public static synchronized void killDaemonProcesses(int id) {
        if (application == null) {
            return;
        }
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(keepAlive(id));
        logger.info("killDaemonProcesses " + id);
    }

    private static PendingIntent keepAlive(int id) {
        Intent intent = new Intent(application, service);
        intent.putExtra("trigger", 7);
        return PendingIntent.getService(application, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
