/*
 * Center-crops bitmaps to an aspect ratio, builds a faded, translucent copy of a bitmap, and
 * renders a view into a new bitmap. With recycle=true, the crop and fade methods recycle their
 * input once a distinct result exists, so the caller must not touch the source afterwards.
 * viewToBitmap reads the view's current size, which must be nonzero for the bitmap to be created.
 */
package cc.alnerex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtils {

    private static final Logger logger = LoggerFactory.getLogger(BitmapUtils.class);

    /**
     * Picks the largest centered window of the requested ratio that fits, using integer division,
     * so a zero ratio term throws ArithmeticException. Example: 400x300 at 1:1 first tries height
     * 400, which is too tall, so it crops 300x300 at x=50. A 300x400 bitmap at 16:9 gets height
     * 168 and y=116.
     */
    public static Bitmap cropToRatio(Bitmap bitmap, int widthRatio, int heightRatio, boolean recycle) {
        Bitmap resultBitmap = null;
        int x = 0;
        int y = 0;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int resizedWidth = bitmapWidth;
        int resizedHeight = bitmapHeight;

        if (bitmapWidth > bitmapHeight) {
            resizedHeight = bitmapWidth * heightRatio / widthRatio;

            if (bitmapHeight > resizedHeight) {   // crop from middle height
                y = (bitmapHeight - resizedHeight) / 2;
            } else {    // crop from middle width
                resizedWidth = bitmapHeight * widthRatio / heightRatio;
                x = (bitmapWidth - resizedWidth) / 2;
                resizedHeight = bitmapHeight;
            }
        } else {
            int resizedAoi = bitmapHeight * widthRatio / heightRatio;

            if (bitmapWidth <= resizedAoi) {    // crop from middle height
                resizedHeight = bitmapWidth * heightRatio / widthRatio;
                y = (bitmapHeight - resizedHeight) / 2;
            } else {    // crop from middle width
                x = (bitmapWidth - resizedAoi) / 2;
                resizedWidth = resizedAoi;
                resizedHeight = bitmapHeight;
            }
        }

        // createBitmap can hand back the source itself when the window covers all of it, which is
        // why recycling is skipped when the result equals the input.
        resultBitmap = Bitmap.createBitmap(bitmap, x, y, resizedWidth, resizedHeight, null, true);

        if (recycle && !bitmap.equals(resultBitmap)) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return resultBitmap;
    }

    /**
     * Draws the source, empties the canvas, then draws the color-filtered source behind it, so the
     * result is the filtered copy at the source's size in ARGB_8888.
     */
    public static Bitmap makeFaded(Bitmap sourceBitmap, boolean recycle) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        Bitmap copyBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint keyPaint = new Paint();
        keyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // A freshly created bitmap is fully transparent, so DST_IN multiplies every destination
        // alpha by zero and empties the canvas.
        canvas.drawBitmap(copyBitmap, 0, 0, keyPaint);

        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        clearPaint.setColorFilter(fadeColorFilter());
        // DST_OVER places the filtered source beneath the now-empty destination, leaving only the
        // filtered pixels.
        canvas.drawBitmap(sourceBitmap, 0, 0, clearPaint);

        if (recycle && !sourceBitmap.equals(resultBitmap)) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
        }

        return resultBitmap;
    }

    public static Bitmap viewToBitmap(View view, Bitmap.Config bitmapConfig) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private static ColorFilter fadeColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        final float fadeOut = 0.8f;
        // Scales each pixel's alpha by fadeOut, so an opaque pixel (255) comes out at 204.
        colorMatrix.setScale(1, 1, 1, fadeOut);

        ColorFilter fadeOutFilter = new ColorMatrixColorFilter(colorMatrix);

        return fadeOutFilter;
    }
}
