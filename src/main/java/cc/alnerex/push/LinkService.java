/*
 * Runs the signaling session in its own service and keeps it linked to BKService over binder.
 * onStartCommand checks the stored user, records birth or recovery in AliveStats, then starts and
 * binds BKService, retrying every 15 seconds until bkConnection reports the connection. Once
 * connected, the service goes foreground and registers the callback stub, through which BKService
 * starts, stops and feeds the RtmSignalingClient session. Events passed to dispatchCallback go
 * straight to bkService while its binder is alive; otherwise they are packed into an Intent that
 * restarts and rebinds BKService. AliveStats also gets a periodic breath and a died reason on task
 * removal, destruction or BKService death.
 */
package cc.alnerex.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cc.alnerex.R;
import cc.alnerex.account.UserInfo;
import cc.alnerex.net.stats.AliveStats;
import cc.alnerex.notice.NotificationChannels;
import cc.alnerex.service.BKService;
import cc.alnerex.service.client.BKClient;
import cc.alnerex.service.link.ILinkBkInterface;
import cc.alnerex.storage.StorageHelper;
import cc.alnerex.ui.home.ActivityHome;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.InputStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkService extends Service {
    private static Logger logger = LoggerFactory.getLogger(LinkService.class);
    /**
     * Only the first onStartCommand of this instance records a birth reason; later ones may record
     * a recovery instead.
     */
    private boolean firstStart = true;
    /**
     * Created lazily by startSession and reused across calls; stopSession disconnects it and sets
     * it back to null.
     */
    private RtmSignalingClient session;
    /**
     * Pending rebind task; non-null while a bind is outstanding, cancelled when the connection
     * arrives or the service is destroyed.
     */
    private ScheduledFuture bindTimeoutFuture;
    /**
     * Two threads shared by the periodic AliveStats breath and the bind timeout; shut down and set
     * to null in onDestroy.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
    /**
     * Set on connection and cleared by stopSession; isBound and isBkAlive also require its binder
     * to be alive.
     */
    private ILinkBkInterface bkService;
    /**
     * Set to false by startSession and to true by stopSession.
     */
    private boolean stopRequested;

    private ServiceConnection bkConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            logger.info("onBKServiceConnected " + binder + " " + name);
            // Cancel the timeout first so it does not stop BKService and rebind after this
            // connection has succeeded.
            if (bindTimeoutFuture != null) {
                bindTimeoutFuture.cancel(true);
                bindTimeoutFuture = null;
            }
            BKClient client = BKClient.BKClientStub.asInterface(binder);
            try {
                // If getSession fails, the method returns before going foreground or registering,
                // and bkService keeps its previous value.
                bkService = client.getSession();
            } catch (RemoteException e) {
                logger.error(Log.getStackTraceString(e));
                return;
            }
            // Foreground starts only once BKService is reachable; 64323 is also the id passed to
            // NotificationChannels when building the notification.
            startForeground(64323, buildForegroundNotification());
            try {
                // Lets BKService call startSession, dispatchEvent and the other callback methods
                // on this service.
                bkService.registerReceiver(callback);
            } catch (RemoteException e) {
                logger.error(Log.getStackTraceString(e));
            }
            try {
                bkService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        logger.info("binderDied " + bkConnection + " for bk process");
                        AliveStats stats = new AliveStats(LinkService.this);
                        // Reason 5 is written by onTaskRemoved; checking for it means a recorded
                        // task removal is not replaced by reason 3.
                        if (stats.getDiedReason() != 5) {
                            stats.setDiedReason((short) 3);
                            logger.debug("setDiedReason DIED_CLUE_BK_KILLED");
                            stats.save();
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                logger.error(Log.getStackTraceString(e));
            }
            AliveStats stats = new AliveStats(LinkService.this);
            // A connection while the stats show this life as dead is recorded as a recovery,
            // reason 4.
            if (stats.isDead()) {
                stats.setDiedReason((short) 4);
                stats.save();
                logger.debug("setDiedReason DIED_CLUE_RECOVERED");
            }

            if (session != null) {
                // A newly connected BKService is told the current connection state at once, as
                // type 6 with code -99.
                dispatchCallback(6, -99, session.connectState.get());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered, so Android calls onServiceConnected again if BKService
            // is restarted; until then bkService holds the dead binder, which isBound detects.
            logger.info("onBKServiceDisconnected " + name);
            // note that it does not execute unbindService here
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        UserInfo userInfo = new UserInfo(getApplicationContext());
        // Without a user id or ticket the service returns START_NOT_STICKY, so Android does not
        // recreate it after a kill, and BKService is not bound.
        if (userInfo.userId == 0 || !userInfo.hasTicket()) {
            logger.error("invalid identification " + userInfo.userId + " " + userInfo.phoneNumber);
            return START_NOT_STICKY;
        }
        com.b.a.f_2.c(String.valueOf(userInfo.userId));
        int trigger = 0;
        // The intent is null when Android recreates a sticky service, and the trigger then stays
        // 0.
        if (intent != null) {
            trigger = intent.getIntExtra("trigger", 0);
        }
        logger.info("onStartCommand " + intent + " " + flags + " " + startId + " " + trigger);
        if (firstStart) {
            AliveStats stats = new AliveStats(this);
            stats.setBirthReason((short) trigger);
            stats.save();
            firstStart = false;
        } else {
            AliveStats stats = new AliveStats(this);
            // On later calls only trigger 1 counts: for example, trigger 1 with a dead life writes
            // reason 4, and any other trigger writes nothing.
            if (trigger == 1 && stats.isDead()) {
                stats.setDiedReason((short) 4);
                stats.save();
                logger.debug("setDiedReason DIED_CLUE_RECOVERED");
            }
        }
        // BKService is started with trigger 6 and bound; bindBkService returns at once if the
        // binder is already alive.
        Intent service = new Intent(getApplicationContext(), BKService.class);
        service.putExtra("trigger", 6);
        bindBkService(service);
        // START_STICKY asks Android to recreate the service after a kill, calling this again with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("onBind " + intent);
        // Bound clients get a bare Binder with no interface methods.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info("onUnbind " + intent);
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * This is called when the user swipes the app away from recent apps
     * */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.info("onTaskRemoved " + rootIntent);
        AliveStats stats = new AliveStats(this);
        // binderDied leaves reason 5 in place.
        stats.setDiedReason((short) 5);
        stats.save();
        logger.debug("setDiedReason DIED_REASON_TASK_REMOVED");
    }

    @Override
    public void onTrimMemory(int level) {
        logger.info("onTrimMemory " + level);
    }

    @Override
    public void onDestroy() {
        logger.info("LinkService onDestroy");
        // Stops the periodic breath and any pending bind timeout before the died reason is
        // written.
        executor.shutdown();
        executor = null;
        if (bindTimeoutFuture != null) {
            bindTimeoutFuture.cancel(true);
            bindTimeoutFuture = null;
        }

        AliveStats stats = new AliveStats(this);
        stats.setDiedReason((short) 1);
        stats.save();
        logger.debug("setDiedReason DIED_REASON_PEACEFULLY");
        // Kills this whole process once the peaceful reason is saved, so nothing in it outlives
        // the service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        logger.info("LinkService onCreate");
        // Logback is configured before anything else, so later log lines follow logback-push.xml
        // and use the logger from the new context.
        initLogback();
        super.onCreate();
        startAliveReporting();
    }

    /**
     * starts a new life in AliveStats and records a breath periodically
     */
    private void startAliveReporting() {
        AliveStats stats = new AliveStats(this);
        // The new life is saved at once; breaths start 60 seconds later and then repeat every
        // RtmSignalingClient.pollInterval seconds.
        stats.startNewLife();
        logger.debug("LinkService aliveStat after pack " + stats);
        stats.save();

        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                AliveStats stats = new AliveStats(LinkService.this);
                stats.recordBreath();
                logger.debug("LinkService aliveStat after count " + stats);
                stats.save();
            }
        }, 60, RtmSignalingClient.pollInterval, TimeUnit.SECONDS);
    }

    public void reportAliveCount(int counter) {
        // Forwards the counter to BKService as type 10, which the bound path passes to setLevel,
        // and counts it as a breath too.
        dispatchCallback(10, -99, counter);
        AliveStats stats = new AliveStats(this);
        stats.recordBreath();
        stats.save();
        logger.debug("LinkService aliveStat after count " + stats);
    }

    /**
     * Resets the logback context and loads logback-push.xml from assets, with EXT_DIR the external
     * storage path. On failure the context stays reset, the error goes to android Log, and status
     * is printed only when there are errors or warnings. The static logger is fetched again from
     * the new context.
     */
    private void initLogback() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(lc);
            // reset clears earlier configuration and properties, so EXT_DIR has to be set after
            // it.
            lc.reset();
            // the log files go under the external storage, where DiagnosticsUploader zips them
            lc.putProperty("EXT_DIR", StorageHelper.getInstance().getExternalStoragePath());
            InputStream in = getApplicationContext().getAssets().open("logback-push.xml");
            try {
                configurator.doConfigure(in);
            } finally {
                in.close();
            }
        } catch (JoranException e) {
            android.util.Log.e("LinkService", "init logback error", e);
        } catch (Exception e) {
            android.util.Log.e("LinkService", "init logback error", e);
        }
        StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
        logger = LoggerFactory.getLogger(LinkService.class);
    }

    /**
     * Synchronized on the service, like dispatchCallback and the unbind block in stopSession,
     * which also read or clear bkService.
     */
    private synchronized void bindBkService(final Intent service) {
        if (isBkAlive()) {
            return;
        }

        final Context appContext = getApplicationContext();
        // Only one timeout is pending at a time, so repeated calls during a bind do not stack
        // retries.
        if (bindTimeoutFuture == null) {
            bindTimeoutFuture = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // On timeout, BKService is stopped, the future is cleared and the bind is
                    // tried again, which schedules the next 15-second timeout; this repeats until
                    // onServiceConnected cancels it.
                    logger.warn("bound BKService timeout, stop it and reBound.");
                    appContext.stopService(new Intent(appContext, BKService.class));
                    bindTimeoutFuture = null;
                    bindBkService(service);
                }
            }, 15, TimeUnit.SECONDS);
        }

        // bindService with flags 0 does not create the service, so startService must come first;
        // it also hands the intent's action and extras to BKService's onStartCommand.
        ComponentName componentName = appContext.startService(service);
        boolean result = appContext.bindService(service, bkConnection, 0);
        logger.debug("bindBKService " + componentName + " " + result);
    }

    private void unbindBkService() {
        Context appContext = getApplicationContext();
        // Called only from stopSession, under the service lock.
        appContext.unbindService(bkConnection);
    }

    private boolean isBkAlive() {
        return bkService != null && bkService.asBinder().isBinderAlive();
    }

    /**
     * Implementation handed to BKService through registerReceiver; BKService drives the session
     * through these methods.
     */
    private LinkBkCallback.LinkBkCallbackStub callback = new LinkBkCallback.LinkBkCallbackStub() {

        @Override
        public int startSession(String info) throws RemoteException {
            stopRequested = false;
            // A session is created once and reused; each call reconnects it and returns its
            // identity hash code.
            if (session == null) {
                session = new RtmSignalingClient(LinkService.this, info);
            }
            session.connect();
            return System.identityHashCode(session);
        }

        @Override
        public void stopSession() throws RemoteException {
            stopRequested = true;
            if (session != null) {
                session.disconnect();
                session = null;
            }
            // After unbinding, bkService is set to null under the lock, so isBound turns false and
            // dispatchCallback falls back to the Intent path.
            synchronized (LinkService.this) {
                unbindBkService();
                try {
                    bkService.unregisterReceiver(callback);
                } catch (RemoteException e) {
                    logger.debug(Log.getStackTraceString(e));
                }
                bkService = null;
            }
        }

        @Override
        public void dispatchEvent(int code, String msgBody, String accid) throws RemoteException {
            // dispatchEvent, pushMessage, queryData and sendAction expect startSession to have
            // created the session; only setBackground checks for it.
            session.sendProxyPayload(code, msgBody, accid);
        }

        @Override
        public void pushMessage(long groupId, String message) throws RemoteException {
            session.sendProxyMessage(groupId, message);
        }

        @Override
        public void setBackground(boolean background) {
            if (session == null) {
                logger.warn("do not set it to background when it is not ready " + background);
                return;// setBackground may be called before session is started.
            }
            session.setBackground(background);
        }

        @Override
        public String queryData(long cmdFlag, String params) throws RemoteException {
            // Blocks the calling binder thread until sendRequestAndWait returns; its string goes
            // back as the reply.
            return session.sendRequestAndWait(cmdFlag, params);
        }

        @Override
        public void sendAction(long cmdFlag, String params) throws RemoteException {
            session.sendRequest(cmdFlag, params);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // A RuntimeException is logged and rethrown so Binder can report it to the caller; a
            // RemoteException is printed and the transaction is reported as unhandled.
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RuntimeException ex) {
                logger.error("ILinkBkCallback, unexpected remote exception "
                        + Log.getStackTraceString(ex));
                throw ex;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Args are positional and must match the casts for each type: for example, type 2 takes two
     * Strings and type 8 a Boolean and an Integer; a mismatch throws ClassCastException. Code is
     * read only on the Intent path for type 4.
     */
    synchronized void dispatchCallback(int type, int code, Object... args) {
        logger.debug("callback " + type + " " + code + " " + args);
        if (isBound()) {
            try {
                // While bound, types 1, 2, 3, 4, 6, 8 and 10 each map to one bkService call; other
                // types are dropped.
                switch (type) {
                    case 1:
                        bkService.addAlias((String) args[0]);
                        break;
                    case 2:
                        bkService.bindAlias((String) args[0], (String) args[1]);
                        break;
                    case 3:
                        bkService.deliverMessage((String) args[0]);
                        break;
                    case 4:
                        bkService.deliverRequest((String) args[0]);
                        break;
                    case 6:
                        bkService.setState((Integer) args[0]);
                        break;
                    case 8:
                        bkService.setEnabled((Boolean) args[0], (Integer) args[1]);
                        break;
                    case 10:
                        bkService.setLevel((Integer) args[0]);
                        break;
                    default:
                        break;
                }
            } catch (RemoteException e) {
                logger.error(Log.getStackTraceString(e));
            }
        } else {
            // Unbound: the event rides on an Intent that starts and binds BKService; only types 3,
            // 4 and 6 can set an action.
            Intent intent = new Intent(this, BKService.class);
            if (type != 6) {
                switch (type) {
                    case 3:
                        intent.setAction("cc.alnerex.linkAction.NEW_MESSAGE");
                        intent.putExtra("link_action_data", (String) args[0]);
                        break;
                    case 4:
                        // For example, type 4 with code 2001 becomes INCOMING_CALL with the
                        // payload, code 10 becomes SYS_MESSAGE with status -3 and no payload, and
                        // other codes leave the intent without an action.
                        if (code == 2001 || code == 2031) {
                            intent.setAction("cc.alnerex.linkAction.INCOMING_CALL");
                            intent.putExtra("link_action_data", (String) args[0]);
                        } else if (code == 10) {
                            intent.setAction("cc.alnerex.linkAction.SYS_MESSAGE");
                            intent.putExtra("status", -3);
                        }
                        break;
                    default:
                        logger.warn("do not handle this type so far " + type + " " + this);
                        break;
                }
            } else {
                int status = (Integer) args[0];
                // Only states -3 and -4 are forwarded; for example, state -4 gives SYS_MESSAGE
                // with status -4.
                if (status == -3 || status == -4) {
                    intent.setAction("cc.alnerex.linkAction.SYS_MESSAGE");
                    intent.putExtra("status", status);
                }
            }
            // Every unbound event, even one without an action, starts a bind attempt with trigger
            // 3.
            intent.putExtra("trigger", 3);
            bindBkService(intent);
        }
        // a state of -3 stops this service in the end
        if (type == 6 && (Integer) args[0] == -3) {
            // Runs after the forwarding above, so state -3 has already gone to BKService, directly
            // or by Intent, when the stop is requested.
            stopSelf();
        }
    }

    public boolean isBound() {
        logger.debug("isBound " + bkService);
        // Same check as isBkAlive, plus a debug log.
        return bkService != null && bkService.asBinder().isBinderAlive();
    }

    public Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent(this, ActivityHome.class);
        // Tapping opens ActivityHome; FLAG_UPDATE_CURRENT reuses an existing PendingIntent for
        // request code 0 and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = NotificationChannels.getChannelId(this, 64323);
        String title = getResources().getString(R.string.app_name);
        String description = getResources().getString(R.string.slogan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notification_general_white)
                .setContentIntent(pendingIntent);
        // setColor is applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.theme_color));
        }
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }
}
