package cc.alnerex.service.argus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.alnerex.analytics.AliveEvent;
import cc.alnerex.analytics.AppCrashEvent;
import cc.alnerex.net.stats.AliveStats;
import cc.alnerex.net.stats.CrashStats;
import cc.alnerex.net.stats.SignalBreakStats;
import cc.alnerex.net.stats.SignalEstablishStats;
import cc.alnerex.util.PacketUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArgusReporter's worker: a looper thread that sends payloads and turns the stats kept on disk
 * (crashes, service lives, signal establishment and breaks) into Argus events. status is 1 once
 * the looper runs.
 */
class AuxThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(AuxThread.class);

    private static final int MSG_SEND = 1;
    private static final int MSG_EVENT = 2;
    private static final int MSG_EXIT = 3;

    private final Context context;
    private final ArgusReporter reporter;
    private Handler handler;
    volatile int status;

    AuxThread(Context context, ArgusReporter reporter) {
        setName(AuxThread.class.getSimpleName() + '-' + getId());
        this.context = context;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_SEND:
                    reporter.sendPacket((byte[]) msg.obj);
                    break;
                case MSG_EVENT:
                    report(msg.arg1);
                    break;
                case MSG_EXIT:
                    status = 0;
                    Looper.myLooper().quit();
                    break;
                }
            }
        };
        status = 1;
        Looper.loop();
    }

    private void post(int what, int arg, Object obj) {
        Handler h = handler;
        if (h == null) {
            logger.warn("aux thread not running, drop " + what);
            return;
        }
        h.obtainMessage(what, arg, 0, obj).sendToTarget();
    }

    void reportToArgus(byte[] payload) {
        post(MSG_SEND, 0, payload);
    }

    void reportEventToArgus(int eventHash) {
        post(MSG_EVENT, eventHash, null);
    }

    /** The heartbeat: reports the service lives recorded since the last report. */
    void pullSystemMessage() {
        reportEventToArgus("alive".hashCode());
    }

    /** Sends every kind of stats kept locally. */
    void syncLocalAndUpload() {
        reportEventToArgus("app_crash".hashCode());
        reportEventToArgus("alive".hashCode());
        reportEventToArgus("sig_estb".hashCode());
        reportEventToArgus("sig_brk".hashCode());
    }

    void exit() {
        post(MSG_EXIT, 0, null);
    }

    private void report(int eventHash) {
        int uid = reporter.client.accountId;
        if (eventHash == "app_crash".hashCode()) {
            // [0] crashes without an exception, [1] with one, [2] with one while the service was dead
            short[] counts = new CrashStats(context).collectCounts();
            if (counts != null) {
                send(new AppCrashEvent(uid, counts[2], counts[1], counts[0]).getData());
            }
        } else if (eventHash == "alive".hashCode()) {
            AliveStats stats = new AliveStats(context);
            if (stats.getPreviousStats() != null && !stats.getPreviousStats().isEmpty()) {
                for (AliveStats.Life life : stats.getPreviousStats()) {
                    send(new AliveEvent(uid, (int) life.firstBreathElapsed, (int) life.lastBreathElapsed,
                            life.permissionLacked, life.birthReason, life.diedReason).getData());
                }
                stats.clearPreviousStats();
                stats.save();
            }
        } else if (eventHash == "sig_estb".hashCode()) {
            send(new SignalEstablishStats(context).toReports(uid));
        } else if (eventHash == "sig_brk".hashCode()) {
            send(new SignalBreakStats(context).toReports(uid));
        }
    }

    private void send(Map[] reports) {
        if (reports != null) {
            for (Map report : reports) {
                send(report);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void send(Map report) {
        reporter.sendPacket(PacketUtils.toMsgpackBatchPkt((Map<String, Object>) report));
    }
}
