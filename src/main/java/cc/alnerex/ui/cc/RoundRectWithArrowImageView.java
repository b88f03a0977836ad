/*
 * An image view whose mask is a rounded rectangle with a triangular arrow on its right edge.
 * getBitmap builds the mask at the view's current size each time it is called. The corner radius
 * and the arrow geometry come from XML attributes, with the field values as defaults.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import cc.alnerex.R;

public class RoundRectWithArrowImageView extends MaskedImageView {
    /**
     * Defaults in pixels, which initAttributes replaces with any values set in XML.
     */
    private int cornerRadiusX = 8;
    private int cornerRadiusY = 8;
    private int arrowHeight = 30;
    private int arrowWidth = 16;
    private int arrowTop = 20;

    public RoundRectWithArrowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectWithArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * With the default sizes and a 200 x 100 view, the rectangle spans x 0 to 184. The arrow is
     * the triangle (184,20), (200,35), (184,50), with its tip halfway down arrowHeight.
     */
    private Bitmap buildMask(int width, int height) {
        // Bitmap.createBitmap rejects zero sizes, so the view must be laid out before a mask is
        // requested.
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        RectF rect = new RectF(0, 0, width - arrowWidth, height);
        // 抗锯齿
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        Path path = new Path();
        path.addRoundRect(rect, cornerRadiusX, cornerRadiusY, Path.Direction.CW);

        Path arrowPath = new Path();
        arrowPath.moveTo(width - arrowWidth, arrowTop);
        arrowPath.lineTo(width, arrowTop + arrowHeight / 2);
        arrowPath.lineTo(width - arrowWidth, arrowTop + arrowHeight);
        arrowPath.close();
        // Both shapes go into one path and are filled in a single draw.
        arrowPath.addPath(path);

        canvas.drawPath(arrowPath, paint);
        return target;
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectWithArrowImageView, defStyle, 0);
        // cornerRadius feeds both radii, so they are always equal. They are read as plain ints, not
        // dimensions.
        cornerRadiusX = a.getInt(R.styleable.RoundRectWithArrowImageView_cornerRadius, cornerRadiusX);
        cornerRadiusY = a.getInt(R.styleable.RoundRectWithArrowImageView_cornerRadius, cornerRadiusY);
        // The arrow sizes, unlike the radius, are dimensions converted to pixel offsets.
        arrowHeight = a.getDimensionPixelOffset(R.styleable.RoundRectWithArrowImageView_arrowHeight, arrowHeight);
        arrowWidth = a.getDimensionPixelOffset(R.styleable.RoundRectWithArrowImageView_arrowWidth, arrowWidth);
        arrowTop = a.getDimensionPixelOffset(R.styleable.RoundRectWithArrowImageView_arrowTop, arrowTop);
        a.recycle();
    }

    @Override
    public Bitmap getBitmap() {
        return buildMask(getWidth(), getHeight());
    }

}
