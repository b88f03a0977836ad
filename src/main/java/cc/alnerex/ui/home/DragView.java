/*
 * Moves a floating image with the finger during a drag and reports where it was dropped. setData
 * must be called first: data[1] is a Boolean favorite flag, data[3] is the view's starting screen
 * location as an int[2], and the whole array is passed on at the drop. For each touch event,
 * handleDrag records the finger offset on a down. On a move it repositions the view through its
 * FrameLayout margins and recolors the drop labels. On an up or cancel it hands the target and
 * data to the listener and removes the view from it. Without an explicit listener, the parent is
 * used and must implement DragLayerListener.
 */
package cc.alnerex.ui.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.alnerex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragView extends ImageView {

    private final static Logger log = LoggerFactory.getLogger(DragView.class);
    private DragLayerListener dragListener;
    /**
     * True from the first move of a gesture until its up or cancel, so onDragStart fires once per
     * drag.
     */
    private volatile boolean dragging;
    private Context context;
    private Object[] data;
    /**
     * Distance on screen from the view's top-left corner to the finger, captured on ACTION_DOWN.
     */
    private int[] touchOffset = new int[2];
    // drop target: 0 = none, 1 = delete, 2 = favorite, 3 = dock
    private int target = 0;

    public DragView(Context context) {
        this(context, null);
    }

    public DragView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setDragListener(DragLayerListener listener) {
        dragListener = listener;
    }

    /**
     * Returns true only when the view with this id is visible and the event's raw screen point
     * lies inside its on-screen bounds. For favorite and delete it also bolds and colors the label
     * while the point is inside and restores grey otherwise; for any other id, such as the dock,
     * only the hit test runs. The context must be an Activity.
     */
    private boolean updateHighlight(MotionEvent ev, int id) {

        // Highlights the favorite or delete label if the touch point lies inside that view
        View layout = ((Activity) context).findViewById(id);

        int[] location = new int[2];
        layout.getLocationOnScreen(location);
        final Rect rect = new Rect(location[0], location[1], location[0]+layout.getWidth(),
                location[1] + layout.getHeight());
        boolean isContain = layout.getVisibility() == View.VISIBLE
                && rect.contains((int) ev.getRawX(), (int) ev.getRawY());

        int color = R.color.new_theme_grey_b;
        if (id == R.id.favorite) {
            TextView favoriteText = (TextView) layout.findViewById(R.id.favorite_text);
            boolean isFavorite = (Boolean)data[1];
            if (isFavorite)
                color = context.getResources().getColor(isContain ? R.color.new_theme_yellow : R.color.new_theme_grey_b);
            else
                color = context.getResources().getColor(isContain ? R.color.new_theme_yellow : R.color.new_theme_grey_b);
            favoriteText.setTextColor(color);
            favoriteText.setTypeface(null, isContain ? Typeface.BOLD : Typeface.NORMAL);
        } else if (id == R.id.delete) {
            TextView deleteText = (TextView) layout.findViewById(R.id.delete_text);
            int deleteColor = R.color.new_theme_grey_b;
            color = context.getResources().getColor(isContain ? R.color.new_theme_red : deleteColor);
            deleteText.setTextColor(color);
            deleteText.setTypeface(null, isContain ? Typeface.BOLD : Typeface.NORMAL);
        }

        return isContain;
    }

    /**
     * Returns the top of the window's visible display frame, which is subtracted from raw screen y
     * so the margins are measured from that edge.
     */
    private int getStatusBarHeight() {
        Activity activity = ((Activity) context);
        Window w = activity.getWindow();
        Rect drawingRect = new Rect();
        w.getDecorView().getWindowVisibleDisplayFrame(drawingRect);
        return drawingRect.top;
    }

    public void handleDrag(MotionEvent ev) {

        // if drag listener not set, use the parent
        if (null == dragListener) {
            setDragListener((DragLayerListener) getParent());
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // calculate offset
                int[] location = (int[]) data[3];
                // Example: a view starting at (100, 300) with the finger at raw (130, 320) gives
                // an offset of (30, 20). A later move to raw (200, 400) with a frame top of 50
                // sets margins of 170 and 330, keeping the grabbed point under the finger.
                touchOffset[0] = (int) ev.getRawX() - location[0];
                touchOffset[1] = (int) ev.getRawY() - location[1];
                break;

            case MotionEvent.ACTION_MOVE:
                boolean startDrag = !dragging;

                dragging = true;
                if (null != dragListener && startDrag)
                    dragListener.onDragStart();

                int dragRadius = (int) ev.getRawX() - touchOffset[0];
                int yRadius = (int) ev.getRawY() - touchOffset[1] - getStatusBarHeight();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                layoutParams.setMargins(dragRadius, yRadius, 0, 0);
                setLayoutParams(layoutParams);

                // All three checks run on every move, so each label is recolored even when another
                // target wins. Favorite takes precedence over delete, and delete over dock.
                boolean onFavorite = updateHighlight(ev, R.id.favorite);
                boolean onDelete = updateHighlight(ev, R.id.delete);
                boolean onDock = updateHighlight(ev, R.id.dock);
                if (onFavorite) {
                    target = 2;
                } else if (onDelete) {
                    target = 1;
                } else if (onDock) {
                    target = 3;
                } else {
                    target = 0;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean canceled = ev.getAction() == MotionEvent.ACTION_CANCEL;
                dragging = false;
                if (null != dragListener) {
                    // The drop reports the target from the last move; a cancelled gesture
                    // reports no target.
                    dragListener.onDrop(canceled, canceled ? 0 : target, data);
                    // Removal assumes the listener is the ViewGroup that holds this view. Any
                    // exception, including a failed cast, is ignored, and the drop has already
                    // been reported by then.
                    try {
                        ((ViewGroup) dragListener).removeView(this);
                    } catch (Exception e) {
                    }
                }
                // Clearing the listener makes the next gesture look up the parent again.
                setDragListener(null);
                break;
        }
    }

    public void setData(Object... objects) {
        data = objects;
    }

    public Object[] getData() {
        return data;
    }
}
