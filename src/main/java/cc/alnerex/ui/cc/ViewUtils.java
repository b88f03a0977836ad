/*
 * Static view helpers: a background setter that picks the API call by platform level, and two
 * debounce checks. The key and touch checks share one static timestamp, so an Enter key-down or
 * touch-down within 500 ms of the last accepted one, of either kind and from any view, is reported
 * as a duplicate.
 */
package cc.alnerex.ui.cc;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewUtils {
    private static final Logger logger = LoggerFactory.getLogger(ViewUtils.class);

    /**
     * -1 means no event has been accepted yet, so the first one always passes.
     */
    private static long lastEventTime = -1;

    public static void setBackgroundCompat(final View view, final Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    final static boolean isDuplicateKeyEvent(final KeyEvent ev, final View view) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Only accepted events update the time. Example: one accepted at 1000 ms, the next
                // at 1400 ms is a duplicate, and one at 1600 ms is accepted because 600 is not
                // below 500.
                if (lastEventTime != -1 && SystemClock.elapsedRealtime() - lastEventTime < 500) {
                    logger.warn("too many key events " + view + " 0");
                    return true;
                }
                lastEventTime = SystemClock.elapsedRealtime();
            }
        }
        return false;
    }

    final static boolean isDuplicateTouchEvent(final MotionEvent ev, final View view) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (lastEventTime != -1 && SystemClock.elapsedRealtime() - lastEventTime < 500) {
                logger.warn("too many touch events " + view + " 0");
                return true;
            }
            lastEventTime = SystemClock.elapsedRealtime();
        }
        return false;
    }
}
