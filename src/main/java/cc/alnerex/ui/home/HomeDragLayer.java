/*
 * Hosts the drag view, found by view id 2, and turns its drag events into ActionTodoListener
 * callbacks. On drag start it reports visibility true. On drop it hides itself and calls dock,
 * favorite toggle or delete by target type, passing data[0] as the id string. Touch events reach
 * the drag view through handleTouchEvent, and a hierarchy listener sets the drop labels when the
 * drag view is added.
 */
package cc.alnerex.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.alnerex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeDragLayer extends FrameLayout implements DragLayerListener {

    private final static Logger log = LoggerFactory.getLogger(HomeDragLayer.class);
    private Context context;

    /**
     * interface for caller activity implement
     */
    public interface ActionTodoListener {
        void onFavoriteToggled(String id, boolean isFavorite);
        void onDock(String id);
        void onDelete(String id);

        /**
         * visible status changed
         * @param isVisible visible ?
         */
        void onVisibilityChanged(boolean isVisible);
    }

    private ActionTodoListener actionListener;

    public HomeDragLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeDragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    // common initialization function
    private void initialize(Context context) {
        this.context = context;

        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }

            // Runs when the drag view is added, so its data must already be set; data[1] decides
            // whether the favorite label offers to add or to remove.
            @Override
            public void onChildViewAdded(View parent, View child) {
                // the drag view is added with id 2
                if (child.getId() == 2) {
                    Object[] data = ((DragView) child).getData();
                    TextView favoriteLabel = (TextView) parent.findViewById(R.id.favorite_text);
                    TextView deleteLabel = (TextView) parent.findViewById(R.id.delete_text);
                    favoriteLabel.setText(((Boolean)data[1]).booleanValue()
                            ? R.string.drag_label_remove_favorite
                            : R.string.drag_label_make_favorite);
                    deleteLabel.setText(R.string.drag_label_delete);
                }
            }
        });
    }

    @Override
    public void onDragStart() {
        if (null != actionListener)
            actionListener.onVisibilityChanged(true);
    }

    @Override
    public void onDrop(boolean isCanceled, int type, Object... objects) {
        // Hiding goes through the overridden setVisibility, which also reports visibility false.
        // isCanceled is not read, because a cancelled drag from DragView arrives with type 0 and
        // matches no branch.
        setVisibility(View.GONE);
        // The favorite callback receives the inverse of data[1], which is the state after the
        // toggle.
        if (null != actionListener) {
            // drop targets: 3 = dock, 2 = favorite, 1 = delete
            if (type == 3)
                actionListener.onDock((String)objects[0]);
            else if (type == 2)
                actionListener.onFavoriteToggled((String)objects[0], !((Boolean)objects[1]).booleanValue());
            else if (type == 1)
                actionListener.onDelete((String) objects[0]);
        }
    }

    public void handleTouchEvent(MotionEvent ev) {
        log.debug("handleTouchEvent " + ev.getAction());
        // Assumes a child with id 2 is present; findViewById returns null when there is none.
        DragView view = (DragView) findViewById(2);
        view.handleDrag(ev);
    }

    /**
     * listener set
     * @param listener instance
     */
    public void setActionTODOListener(ActionTodoListener listener) {
        actionListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Once a listener is set, every visibility change is forwarded to it, including the hide
        // in onDrop.
        super.setVisibility(visibility);
        if (null != actionListener)
            actionListener.onVisibilityChanged(visibility == View.VISIBLE);
    }
}
