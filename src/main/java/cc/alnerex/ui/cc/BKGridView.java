/*
 * A RecyclerView grid that turns a press held for 200 ms on an item into a long-press callback and
 * can hand all later touch handling to a HomeDragLayer. dispatchTouchEvent sees every event first:
 * it keeps a copy of the latest down event, records which child and adapter position were pressed,
 * and schedules or cancels LongPressRunnable. Once setDragLayer is called, the intercept and touch
 * methods forward each event to that layer, starting with the saved down event, until
 * clearDragLayer is called.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import cc.alnerex.ui.OnItemActionListener;
import cc.alnerex.ui.home.HomeDragLayer;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.ui.home.widgets.HomeItemAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BKGridView extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(BKGridView.class);
    private OnItemActionListener onItemLongClickListener;
    /**
     * Created on the first press that lands on an item and reused after that, so removeCallbacks
     * can always cancel the one pending instance.
     */
    private LongPressRunnable longPressRunnable;
    private View pressedView = null;
    private int pressedPosition = -1;
    private HomeDragLayer dragLayer;
    /**
     * A private copy of the latest down event, taken with MotionEvent.obtain. The previous copy is
     * recycled before it is replaced.
     */
    private MotionEvent downEvent;
    private boolean pressOutside;
    private VelocityTracker velocityTracker;


    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * The child's left and top are relative to this grid, as are the event's x and y, so the edges
     * compare directly. The check includes the edges, and a null view counts as outside.
     */
    private boolean isInsideView(View view, MotionEvent event) {
        if (view == null) {
            return false;
        }

        int tx = (int) event.getX();
        int ty = (int) event.getY();

        int left = view.getLeft();
        int top = view.getTop();

        return tx >= left && tx <= left + view.getWidth() && ty >= top && ty <= top + view.getHeight();
    }

    /**
     * Passing 1000 to computeCurrentVelocity gives pixels per second. Only the vertical component
     * is returned.
     */
    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return (int) velocityTracker.getYVelocity();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Replays the saved down event so the drag layer sees the gesture from the point where the
     * press began, not from the first event after the hand-off.
     */
    public void setDragLayer(HomeDragLayer dragLayer) {
        this.dragLayer = dragLayer;
        dragLayer.handleTouchEvent(downEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event is added to the velocity tracker, including those for presses that miss all
        // items.
        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                pressOutside = false;
                // The press target is fixed here. LongPressRunnable and the move check later read
                // these two fields.
                pressedView = findChildViewUnder(event.getX(), event.getY());
                pressedPosition = getChildAdapterPosition(pressedView);

                // A press that lands on no item returns here, so no long-press callback is
                // scheduled.
                if (pressedPosition == NO_POSITION) {
                    return super.dispatchTouchEvent(event);
                }

                if (longPressRunnable == null) {
                    longPressRunnable = new LongPressRunnable();
                }

                // If the finger stays within the pressed child and is not lifted within 200 ms,
                // LongPressRunnable fires.
                postDelayed(longPressRunnable, 200L);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds of the pressed child cancels the pending long press.
                // Returning inside does not post it again.
                if (!isInsideView(pressedView, event)) {
                    removeCallbacks(longPressRunnable);
                    pressOutside = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting or cancelling before 200 ms cancels the long press. The tracker is
                // released here and is obtained again on the next event.
                removeCallbacks(longPressRunnable);
                recycleVelocityTracker();
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a drag layer is set, every event is intercepted and sent to it. Children and the
        // grid's own scrolling then receive nothing.
        if (dragLayer != null) {
            dragLayer.handleTouchEvent(ev);
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // As with interception, an active drag layer consumes every event that reaches this view.
        if (dragLayer != null) {
            dragLayer.handleTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setOnItemLongClickListener(OnItemActionListener listener) {
        onItemLongClickListener = listener;
    }

    public void clearDragLayer() {
        dragLayer = null;
    }

    /**
     * Runs on the UI thread after the 200 ms delay. It uses the press target saved by the latest
     * down event, and the adapter must be a HomeItemAdapter for the cast to succeed.
     */
    private class LongPressRunnable implements Runnable {

        @Override
        public void run() {
            if (onItemLongClickListener != null) {
                MeetupCacheItem itm = ((HomeItemAdapter) getAdapter()).getMeetup(pressedPosition);
                // The long press is reported through the listener's onItemClick, with the
                // position, the child view and the item at that position.
                onItemLongClickListener.onItemClick(pressedPosition, pressedView, itm);
            }
        }
    }
}
