/*
 * A RelativeLayout with the same duplicate filter as the other views in this package. Events that
 * ViewUtils flags as duplicates for this layout are reported as handled and never reach its
 * children.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BKRelativeLayout extends RelativeLayout {

    public BKRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ViewUtils.isDuplicateKeyEvent(event, this)) return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch that is stopped here does not reach any child, so the filter applies to the
        // whole subtree.
        if (ViewUtils.isDuplicateTouchEvent(ev, this)) return true;

        return super.dispatchTouchEvent(ev);
    }
}
