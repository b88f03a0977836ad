/*
 * Scales a view from 1.0 up to 1.2 over 150 ms and leaves it at 1.2; each call first resets the
 * scale, so a repeated bounce restarts from 1.0.
 */
package cc.alnerex.ui;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * simple scale-up animation on a view
 *
 */
public class ViewBounceAnimator {

    public static void bounce(View view) {
        view.setScaleX(1.0F);
        view.setScaleY(1.0F);
        ViewPropertyAnimator animator = view.animate();
        animator.scaleX(1.2F);
        animator.scaleY(1.2F);
        animator.setDuration(150L);
        animator.start();
    }
}
