/*
 * Draws its drawable through an alpha mask that subclasses supply from getBitmap. onDraw renders
 * the drawable into an offscreen ARGB bitmap the size of the view, then applies the mask in DST_IN
 * mode, which keeps drawable pixels only where the mask is opaque. The result is cached behind a
 * weak reference. invalidate drops that cache and recycles the mask, so both are rebuilt on the
 * next draw.
 */
package cc.alnerex.ui.cc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class MaskedImageView extends ImageView {
    private static final String TAG = "b";
    /**
     * DST_IN keeps the destination pixels (the drawable) scaled by the source alpha (the mask).
     */
    private static final Xfermode maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Paint paint;

    protected Context context;
    private Bitmap maskBitmap;
    private WeakReference<Bitmap> cachedBitmap;

    public MaskedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Called only when no usable mask is held. The mask is drawn unscaled at 0,0, so it has to
     * match the view's size to cover it.
     */
    public abstract Bitmap getBitmap();

    @Override
    public void invalidate() {
        // The weak reference lets the cached bitmap be garbage-collected; onDraw then rebuilds it
        // on demand.
        this.cachedBitmap = null;
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        super.invalidate();
    }

    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(final Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }

        // The drawing goes into a separate layer, which the finally block restores even on the
        // early return and after an exception.
        final int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        try {

            Bitmap b = null;
            if (cachedBitmap != null) {
                b = cachedBitmap.get();
            }

            // Bitmap could have been collected by the garbage collector or recycled
            if (b == null || b.isRecycled()) {

                final Drawable drawable = getDrawable();
                if (drawable == null) {
                    // With no drawable, nothing is drawn and nothing is cached.
                    return;
                }
                b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas tempCanvas = new Canvas(b);
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(tempCanvas);

                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = getBitmap();
                }

                // The paint is reset so that a mode left over from the last draw cannot affect the
                // mask pass.
                paint.reset();
                paint.setFilterBitmap(false);
                paint.setXfermode(maskMode);
                tempCanvas.drawBitmap(maskBitmap, 0, 0, paint);

                cachedBitmap = new WeakReference<Bitmap>(b);
            }

            if (b != null) {
                paint.setXfermode(null);
                canvas.drawBitmap(b, 0, 0, paint);
            }
        } catch (Exception e) {
            // Any Exception while building or drawing is logged with the view id instead of
            // leaving onDraw.
            System.gc();
            Log.e(TAG, String.format("Failed to draw, Id :: %s. Error occurred :: %s", getId(), e.toString()));
        } finally {
            canvas.restoreToCount(count);
        }
    }

}
