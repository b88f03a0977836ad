/*
 * Touch listener that tints the leaf image and text views under a view while it is pressed, then
 * restores them on release. The constructor walks the view tree once and records each leaf
 * ImageView and TextView with a color. onTouch applies the highlight color to all of them on
 * ACTION_DOWN, and on ACTION_UP or ACTION_CANCEL it clears the image filters and puts back the
 * recorded text colors.
 */
package cc.alnerex.ui;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * simple touch listener to change the color of certain components
 *
 */
public class ColorTouchListener implements View.OnTouchListener {
    private static final Logger LOG = LoggerFactory.getLogger(ColorTouchListener.class);

    private Map<View,Integer> viewColors;
    private int highlightColor;

    public ColorTouchListener(View touchListenerView, int highlightColor) {
        this.highlightColor = highlightColor;
        viewColors = new HashMap<View,Integer>();
        collectColors(touchListenerView, viewColors);
    }

    /**
     * The recursion records only leaves: a ViewGroup itself is never stored, just its descendants.
     * Any TextView subclass, such as Button or EditText, counts as text, other view types are
     * skipped, and views added after construction are not covered.
     */
    private void  collectColors(View view, Map<View,Integer> viewColors) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int index = 0; index < count; ++index) {
                collectColors(parent.getChildAt(index), viewColors);
            }
            return;
        }

        int color;
        if (view instanceof ImageView) {
            color = 0xFFFFFF9D;
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // The text color is captured now, so a color the view gets later is overwritten with
            // this one on release.
            color = tv.getCurrentTextColor();
        } else {
            return;
        }
        viewColors.put(view, color);
    }

    // signature for touch listener
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Iterator<View> iter = viewColors.keySet().iterator();
            while (iter.hasNext()){
                View child = iter.next();
                if (child instanceof ImageView) {
                    ImageView iv = (ImageView) child;
                    // MULTIPLY blends the highlight with the image's own pixels rather than
                    // replacing them.
                    iv.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
                }
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    tv.setTextColor(highlightColor);
                }
                child.invalidate();
            }
        }
        // ACTION_UP or ACTION_CANCEL restores the originals.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Iterator<View> iter = viewColors.keySet().iterator();
            while (iter.hasNext()){
                View child = iter.next();
                if (child instanceof ImageView) {
                    ImageView iv = (ImageView) child;
                    iv.clearColorFilter();
                }
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    int originalColor = viewColors.get(child);
                    tv.setTextColor(originalColor);
                }
                child.invalidate();
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
