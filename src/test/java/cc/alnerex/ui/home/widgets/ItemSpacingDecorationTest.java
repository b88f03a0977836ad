package cc.alnerex.ui.home.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Header before the first item, footer after the last, half a divider on each inner side. */
@RunWith(RobolectricTestRunner.class)
public class ItemSpacingDecorationTest {

    private Rect[] offsets(int orientation) {
        return offsets(orientation, 3);
    }

    private Rect[] offsets(int orientation, final int count) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(20, 20));
                return new RecyclerView.ViewHolder(v) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return count; }
        });
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(orientation, 7, 11, 9, 3);
        Rect[] out = new Rect[count];
        for (int i = 0; i < count; i++) {
            out[i] = new Rect();
            decoration.getItemOffsets(out[i], list.getChildAt(i), list, null);
        }
        return out;
    }

    @Test
    public void spacesItemsAlongTheListAndSidesAcross() {
        Rect[] h = offsets(0);
        assertEquals(new Rect(7, 3, 4, 3), h[0]);
        assertEquals(new Rect(4, 3, 4, 3), h[1]);
        assertEquals(new Rect(4, 3, 11, 3), h[2]);
        Rect[] v = offsets(1);
        assertEquals(new Rect(3, 7, 3, 4), v[0]);
        assertEquals(new Rect(3, 4, 3, 11), v[2]);
    }

    @Test
    public void aSingleItemGetsBothHeaderAndFooter() {
        assertEquals(new Rect(7, 3, 11, 3), offsets(0, 1)[0]);
        assertEquals(new Rect(3, 7, 3, 11), offsets(1, 1)[0]);
    }
}
