/*
 * A TextView that can load its typeface from an asset path given in a layout attribute or passed
 * to loadTypeface. Like the other views in this package, it consumes key and touch events that
 * ViewUtils reports as duplicates for it.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import cc.alnerex.R;

public class BKTextView extends TextView {
    public BKTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * The typeface attribute names a typeface asset path. When it is absent, the default typeface
     * stays.
     */
    private void applyAttributes(Context ctx, AttributeSet attrs) {
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.BKTextView);

        final String typeface = a.getString(R.styleable.BKTextView_typeface);
        if (null != typeface) loadTypeface(ctx, typeface);

        // The TypedArray must be recycled after reading, and an attribute that is present is
        // loaded first.
        a.recycle();
    }

    /**
     * Returns false and leaves the current typeface in place if creating the typeface from the
     * asset throws. It returns true only after the typeface has been applied.
     */
    public boolean loadTypeface(Context ctx, String asset) {
        Typeface t;
        try {
            t = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            return false;
        }
        setTypeface(t);
        return true;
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
