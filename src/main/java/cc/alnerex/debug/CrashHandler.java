package cc.alnerex.debug;

import cc.alnerex.core.BaseContext;
import cc.alnerex.net.stats.AliveStats;
import cc.alnerex.net.stats.CrashStats;

/**
 * Counts the daemon's uncaught exceptions in CrashStats (reported later by ArgusReporter), then
 * hands the exception to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            CrashStats stats = new CrashStats(BaseContext.getApplication());
            stats.recordCrash(true, new AliveStats(BaseContext.getApplication()).isDead());
            stats.save();
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }
}
