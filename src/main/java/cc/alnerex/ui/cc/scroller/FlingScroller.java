package cc.alnerex.ui.cc.scroller;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Scroller that animates a fixed-duration scroll or a spline-based fling
 * between a start and a final position, clamped to bounds while flinging.
 */
public class FlingScroller {

    /**
     * Mode values: startScroll sets mode 0 (MODE_SCROLL); computeScrollOffset treats 1 as a fling.
     */
    private static final int MODE_SCROLL = 0;
    private static final int MODE_FLING = 1;

    private int mode;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float deltaX;
    private float deltaY;
    private boolean finished = true;
    private TimeInterpolator interpolator;
    private float deceleration;

    private float scrollFriction = ViewConfiguration.getScrollFriction();
    private float durationReciprocal;
    private float viscousDeceleration;
    private boolean flywheel;
    private int velocity;
    private float currVelocity;

    private static float decelerationExponent = (float) (Math.log(0.78) / Math.log(0.9));

    // A context-specific coefficient adjusted to physical values.
    private final float physicalCoeff;

    /**
     * 101 samples for the time fractions 0, 0.01 … 1.0, so the fling lookup can always read index
     * + 1 for any index up to 99.
     */
    private static final float[] splineX = new float[101];
    private static final float[] splineY = new float[101];

    private static float splineScale;
    private static float splineNorm;

    static {
        // Bisection over the spline curves; the lower bounds carry over from one sample to the next.
        float x_min = 0.0f;
        float y_min = 0.0f;
        // Only entries 0..99 come from the bisection; entry 100 is pinned to 1 after the loop.
        for (int i = 0; i < 100; i++) {
            float target = (float) i / 100.0f;

            float x_max = 1.0f;
            float start_x, coef, cube;
            while (true) {
                start_x = (x_max - x_min) / 2.0f + x_min;
                coef = 3.0f * start_x * (1.0f - start_x);
                cube = start_x * start_x * start_x;
                float tx = coef * ((1.0f - start_x) * 0.175f + start_x * 0.35000002f) + cube;
                // Halve [x_min, x_max] until the first curve is within 1e-5 of i/100; targets rise
                // with i, so the previous x_min stays a valid lower bound.
                if (Math.abs(tx - target) < 1e-5)
                    break;
                if (tx > target)
                    x_max = start_x;
                else
                    x_min = start_x;
            }
            // splineX[i] is the second curve evaluated at the parameter where the first curve
            // reached i/100.
            splineX[i] = coef * ((1.0f - start_x) * 0.5f + start_x) + cube;

            float y_max = 1.0f;
            float y, yCoef, yCube;
            while (true) {
                y = (y_max - y_min) / 2.0f + y_min;
                yCoef = 3.0f * y * (1.0f - y);
                yCube = y * y * y;
                float dy = yCoef * ((1.0f - y) * 0.5f + y) + yCube;
                if (Math.abs(dy - target) < 1e-5)
                    break;
                if (dy > target) {
                    y_max = y;
                } else {
                    y_min = y;
                }
            }
            splineY[i] = yCoef * ((1.0f - y) * 0.175f + y * 0.35000002f) + yCube;
        }
        // Pin both ends to exactly 1 so a finished table reaches the full distance without
        // rounding drift.
        splineY[100] = 1.0f;
        splineX[100] = 1.0f;

        // This controls the viscous fluid effect (how much of it)
        splineScale = 8.0f;
        splineNorm = 1.0f;
        // splineNorm must be 1 during this call so the raw value at 1 is measured; its reciprocal
        // then makes splineValue(1) return exactly 1.
        splineNorm = 1.0f / splineValue(1.0f);
    }

    /**
     * Viscous-fluid curve for x in [0, 1], scaled by 8. Both branches give 1/e at the scaled point
     * 1 (1 - (1 - e^-1) = e^-1), so the curve is continuous there.
     */
    static float splineValue(float x) {
        x *= splineScale;
        float y;
        if (x < 1.0f) {
            y = x - (1.0f - (float) Math.exp(-x));
        } else {
            final float START_TO_PEAK_RATIO = 0.36787944117f; // 1 / e
            float start = START_TO_PEAK_RATIO;
            y = start + (1.0f - start) * (1.0f - (float) Math.exp(1.0f - x));
        }
        return y * splineNorm;
    }

    /**
     * Create a FlingScroller with the specified context.
     *
     * @param context The context of the application.
     */
    public FlingScroller(Context context) {
        this(context, null);
    }

    /**
     * Create a FlingScroller with the specified context and an interpolator.
     * Flywheel mode is enabled for apps targeting API level 11 or later.
     *
     * @param context      The context of the application.
     * @param interpolator The interpolator which defines the scroll animation.
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        // Flywheel is on when the app targets SDK 11 or higher.
        this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= 11);
    }

    /**
     * Create a FlingScroller with the specified context and an interpolator.
     *
     * @param context      The context of the application.
     * @param interpolator The interpolator which defines the scroll animation.
     * @param flywheel     Whether to use the flywheel functionality when flinging.
     */
    public FlingScroller(Context context, Interpolator interpolator,
                         boolean flywheel) {
        this.interpolator = interpolator;
        // Scales friction to pixels; for density 2.0 this is 160 * 2 * 386.0878 ≈ 123548.
        physicalCoeff = 160 * context.getResources().getDisplayMetrics().density * 386.0878f;
        deceleration = toPhysicalForce(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
        viscousDeceleration = toPhysicalForce(0.84f);
    }

    /**
     * Converts a scroll friction to a force in physical coordinates.
     *
     * @param friction The scroll friction.
     * @return The friction force.
     */
    private float toPhysicalForce(float friction) {
        return physicalCoeff * friction;
    }

    /**
     * Starts scrolling from the given point by the given distance over the given duration.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // 0 is MODE_SCROLL.
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // With duration 0 this becomes Infinity, but it is never read then: timePassed < 0 is
        // false, so the first computeScrollOffset snaps to the end.
        durationReciprocal = 1.0f / this.duration;
    }

    /**
     * Returns whether the scroller has finished scrolling.
     *
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return currX;
    }

    /**
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return currY;
    }

    /**
     * Updates the current position. Returns false only if the scroll had
     * already finished before this call.
     */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }

        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);

        if (timePassed < duration) {
            switch (mode) {
                case MODE_SCROLL: {
                    float sc;
                    // x runs over [0, 1) because timePassed < duration here.
                    float x = timePassed * durationReciprocal;

                    if (interpolator == null)
                        sc = splineValue(x);
                    else
                        sc = interpolator.getInterpolation(x);

                    currX = startX + Math.round(sc * deltaX);
                    currY = startY + Math.round(sc * deltaY);
                    break;
                }
                case MODE_FLING: {
                    float time = (float) timePassed / duration;
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;

                    // Linear interpolation in the 101-sample table; e.g. time 0.257 gives index 25
                    // and blends splineX[25] and splineX[26].
                    int index = (int) (100.0f * time);
                    if (index < 100) {
                        float tInf = (float) index / 100.0f;
                        float tSup = (float) (index + 1) / 100.0f;
                        float dInf = splineX[index];
                        float dSup = splineX[index + 1];
                        velocityCoef = (dSup - dInf) / (tSup - tInf);
                        distanceCoef = dInf + (time - tInf) * velocityCoef;
                    }

                    // velocityCoef is per unit of normalised time; dividing by duration in ms and
                    // multiplying by 1000 gives units per second.
                    currVelocity = velocityCoef * velocity / duration * 1000.0f;

                    currX = startX + Math.round((finalX - startX) * distanceCoef);

                    // Clamp after rounding, so a fling never reports a position outside [minX,
                    // maxX].
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);

                    currY = startY + Math.round((finalY - startY) * distanceCoef);
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);

                    // A fling can finish before its duration once both axes sit on their final
                    // values.
                    if (currX == finalX && currY == finalY) {
                        finished = true;
                    }

                    break;
                }
            }
        } else {
            // On timeout, snap exactly to the final position to drop rounding left from
            // interpolation.
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    /**
     * Aborts the animation, setting the current X and Y values to the final
     * X and Y values.
     */
    public void abortAnimation() {
        // Leaves mode, startTime and duration as they are; only the position and the finished flag
        // change.
        currX = finalX;
        currY = finalY;
        finished = true;
    }
}
