package cc.alnerex.ui.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.alnerex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A long-pressed conversation dragged onto a drop target: favourite toggles, delete deletes. */
@RunWith(RobolectricTestRunner.class)
public class HomeDragLayerTest {
    private final List<String> actions = new ArrayList<>();
    private HomeDragLayer layer;

    private Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The drop targets as activity_home places them: favourite top-left, delete top-right.
        layer = new HomeDragLayer(activity, null);
        layer.addView(target(activity, R.id.favorite, R.id.favorite_text), new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT));
        layer.addView(target(activity, R.id.delete, R.id.delete_text), new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.RIGHT));
        layer.addView(target(activity, R.id.dock, 0), new FrameLayout.LayoutParams(100, 100, Gravity.BOTTOM));
        activity.setContentView(layer, new ViewGroup.LayoutParams(400, 400));
        layer.setActionTODOListener(new HomeDragLayer.ActionTodoListener() {
            @Override public void onFavoriteToggled(String id, boolean isFavorite) { actions.add("favorite " + id + " " + isFavorite); }
            @Override public void onDock(String id) { actions.add("dock " + id); }
            @Override public void onDelete(String id) { actions.add("delete " + id); }
            @Override public void onVisibilityChanged(boolean isVisible) { }
        });
        return activity;
    }

    private static View target(Activity activity, int id, int labelId) {
        FrameLayout box = new FrameLayout(activity);
        box.setId(id);
        TextView label = new TextView(activity);
        label.setId(labelId);
        box.addView(label);
        return box;
    }

    private void drag(Activity activity, boolean favorite, int targetId) {
        drag(activity, favorite, targetId, MotionEvent.ACTION_UP);
    }

    private void drag(Activity activity, boolean favorite, int targetId, int lastAction) {
        DragView view = new DragView(activity);
        view.setData("m1", favorite, true, new int[] {0, 0});
        view.setId(2);
        layer.addView(view, new FrameLayout.LayoutParams(10, 10));
        layer.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper();
        View target = activity.findViewById(targetId);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layer.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        layer.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        layer.handleTouchEvent(MotionEvent.obtain(t, t, lastAction, x, y, 0));
    }

    @Test
    public void dropOnATargetRunsItsAction() {
        Activity activity = start();
        drag(activity, false, R.id.favorite);
        drag(activity, true, R.id.delete);
        // The second item is a favourite, so its favourite target offers to remove it.
        assertEquals(activity.getString(R.string.drag_label_remove_favorite),
                ((TextView) activity.findViewById(R.id.favorite_text)).getText().toString());
        assertEquals(List.of("favorite m1 true", "delete m1"), actions);
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(null, layer.findViewById(2));
    }

    @Test
    public void aCancelledDragRunsNoActionAndEnds() {
        Activity activity = start();
        drag(activity, false, R.id.delete, MotionEvent.ACTION_CANCEL);
        assertEquals(List.of(), actions);
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(null, layer.findViewById(2));
    }
}
