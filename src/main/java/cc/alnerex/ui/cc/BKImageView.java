/*
 * An ImageView that consumes key and touch events, returning true without dispatching them,
 * whenever ViewUtils.isDuplicateKeyEvent or isDuplicateTouchEvent reports them as duplicates for
 * this view. All other events are dispatched normally.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class BKImageView extends ImageView {
    public BKImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ViewUtils.isDuplicateKeyEvent(event, this)) return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ViewUtils.isDuplicateTouchEvent(ev, this)) return true;

        return super.dispatchTouchEvent(ev);
    }
}
