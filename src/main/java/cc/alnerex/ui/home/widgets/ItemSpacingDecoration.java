/*
 * Adds spacing around RecyclerView items: header before the first item, footer after the last,
 * half of divider on each side between neighbours, and sider on both edges across the scroll axis.
 * Orientation 0 puts the main spacing on the left and right, orientation 1 on the top and bottom,
 * and any other value sets no offsets. The fields are public and mutable, so code such as
 * DockAdapter.updateSpacing can change header and footer and then trigger a relayout.
 */
package cc.alnerex.ui.home.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final Logger LOG = LoggerFactory.getLogger(ItemSpacingDecoration.class);

    private final int orientation;

    public int header;

    public int footer;

    /**
     * Total gap between two neighbours. Each side gets divider / 2, so an odd value loses a pixel;
     * for example, 9 gives 4 + 4.
     */
    public int divider;

    public int sider;

    // orientation: 0 - horizontal, 1 - vertical
    public ItemSpacingDecoration(int orientation, int header, int footer, int divider, int sider) {
        this.orientation = orientation;
        this.header = header;
        this.footer = footer;
        this.divider = divider;
        this.sider = sider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        final int size = adapter.getItemCount();
        // A view without an adapter position gives -1. That falls into the middle case, unless the
        // adapter is empty, where -1 equals size - 1.
        final int position = parent.getChildAdapterPosition(view);
        if (orientation == 0) {
            // With a single item only this branch runs, so it applies the footer as well.
            if (position == 0) {
                outRect.left = header;
                outRect.right = (position == (size - 1)) ? footer : divider / 2;
            } else if (position == (size - 1)) {
                outRect.left = divider / 2;
                outRect.right = footer;
            } else {
                outRect.left = divider / 2;
                outRect.right = divider / 2;
            }
            outRect.bottom = sider;
            outRect.top = sider;
        } else {
            if (orientation == 1) {
                if (position == 0) {
                    outRect.top = header;
                    outRect.bottom = (position == (size - 1)) ? footer : divider / 2;
                } else if (position == (size - 1)) {
                    outRect.top = divider / 2;
                    outRect.bottom = footer;
                } else {
                    outRect.top = divider / 2;
                    outRect.bottom = divider / 2;
                }
                outRect.left = sider;
                outRect.right = sider;
            } else {
                return;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("orientation: ").append(orientation)
                .append(", header ").append(header)
                .append(", footer ").append(footer)
                .append(", divider ").append(divider)
                .append(", sider ").append(sider);
        return sb.toString();
    }

}
