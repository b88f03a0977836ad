package cc.alnerex.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unit of work run in three steps on the caller's thread: onStart prepares, save stores, onStop
 * hands the result on. A step that throws ends the task and is reported to onError with its code;
 * the time the task took is logged.
 */
public abstract class TimedTask implements ErrorListener {
    private static final Logger logger = LoggerFactory.getLogger(TimedTask.class);

    protected abstract void onStart();

    public abstract void save();

    protected abstract void onStop();

    public final void execute() {
        long begin = System.currentTimeMillis();
        ErrorCode step = ErrorCode.START_FAILED;
        try {
            onStart();
            step = ErrorCode.SAVE_FAILED;
            save();
            step = ErrorCode.STOP_FAILED;
            onStop();
        } catch (RuntimeException e) {
            logger.warn(getClass().getName() + " failed: " + e);
            onError(step);
        } finally {
            logger.debug(getClass().getName() + " took " + (System.currentTimeMillis() - begin) + " ms");
        }
    }
}
