package cc.alnerex.ui.cc.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter bar beside a sectioned list: it draws the sections top to bottom and reports the one
 * under the finger while it is touched.
 */
public class AlphabetScroller extends View {

    public interface OnItemClickListener {
        void onItemClick(String alphabet);
    }

    private String[] sections = new String[0];
    private OnItemClickListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String lastReported;

    public AlphabetScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSections(String[] sections) {
        this.sections = sections == null ? new String[0] : sections;
        invalidate();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Redraws the bar, after its sections or visibility changed. */
    public void refresh() {
        invalidate();
    }

    /** Drops the listener and the sections, when the list goes away. */
    public void release() {
        listener = null;
        sections = new String[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections.length == 0) {
            return;
        }
        float slot = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i], getWidth() / 2f, slot * i + (slot + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sections.length == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = (int) (event.getY() * sections.length / getHeight());
                index = Math.max(0, Math.min(sections.length - 1, index));
                String section = sections[index];
                if (listener != null && !section.equals(lastReported)) {
                    lastReported = section;
                    listener.onItemClick(section);
                }
                return true;
            default:
                lastReported = null;
                return true;
        }
    }
}
