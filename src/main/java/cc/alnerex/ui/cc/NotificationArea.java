/*
 * A small overlay that shows one notification at a time as an icon and a progress bar, and can
 * hide itself after five seconds. showNotification records the id as current, fills the views and
 * replaces any pending hide timer. hideNotification acts only for the current id, so a call for an
 * older notification leaves a newer one on screen. The auto-hide path needs the view's Context to
 * be an Activity.
 */
package cc.alnerex.ui.cc;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cc.alnerex.R;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationArea extends FrameLayout {
    /**
     * Holds the id of the notification shown last, which hideNotification compares against.
     */
    int currentId;
    /**
     * At most one auto-hide is pending. It is cancelled whenever a new notification is shown or
     * the current one is hidden.
     */
    Timer hideTimer;

    public NotificationArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNotification(int id, int icon, int progress, boolean autoHide) {
        this.currentId = id;
        ImageView imageView = (ImageView) findViewById(R.id.notification_ui_icon);
        imageView.setImageResource(icon);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.notification_ui_progress);
        progressBar.setProgress(progress);

        this.setVisibility(VISIBLE);

        // Without this cancel, showing id 7 at 0 s and again at 4 s would let the first timer hide
        // it at 5 s instead of 9 s.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        if (autoHide) {
            final int shownId = id;
            hideTimer = new Timer();
            // Timer runs on its own thread, so the hide is posted back to the UI thread after 5000
            // ms. It hides only the notification shown here; a newer one is left alone.
            hideTimer.schedule(new TimerTask() {
                @Override public void run() {
                    // This runs on the timer's thread, and the cast requires the view's Context to
                    // be an Activity.
                    final Activity activity = (Activity) getContext();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            hideNotification(shownId);
                        }
                    });
                }
            }, 5000);
        }
    }

    public void hideNotification(int id) {
        // Requests for any id other than the current one are ignored.
        if (id != this.currentId) {
            return;
        }
        this.setVisibility(GONE);
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }
}
