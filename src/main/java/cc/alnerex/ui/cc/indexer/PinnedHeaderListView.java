package cc.alnerex.ui.cc.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps its current section's header pinned at the top, pushed up by the next
 * section's first row. The adapter tells it, per position, whether and how the header shows.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /** 0: no header; 1: header pinned at the top; 2: header pushed up by the next section. */
        int getHeaderType(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private View headerView;
    private int topOffset;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pins view at topOffset pixels below the list's top edge. */
    public void setPinnedHeaderView(View view, int topOffset) {
        this.headerView = view;
        this.topOffset = topOffset;
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, topOffset, headerWidth, topOffset + headerHeight);
        }
    }

    private void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            headerVisible = false;
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        switch (pinned.getHeaderType(position)) {
            case 1:
                pinned.configurePinnedHeader(headerView, position, MAX_ALPHA);
                if (headerView.getTop() != topOffset) {
                    headerView.layout(0, topOffset, headerWidth, topOffset + headerHeight);
                }
                headerVisible = true;
                break;
            case 2:
                View firstView = getChildAt(0);
                int bottom = firstView == null ? headerHeight : firstView.getBottom();
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                int alpha = bottom < headerHeight ? MAX_ALPHA * (headerHeight + y) / headerHeight : MAX_ALPHA;
                pinned.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != topOffset + y) {
                    headerView.layout(0, topOffset + y, headerWidth, topOffset + y + headerHeight);
                }
                headerVisible = true;
                break;
            default:
                headerVisible = false;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
