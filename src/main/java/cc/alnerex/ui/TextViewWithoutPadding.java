/*
 * TextView that sizes and draws its text to the tight glyph bounds measured by a private Paint,
 * without the usual font padding around it.
 */
package cc.alnerex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithoutPadding extends TextView {

    private final Paint  paint      = new Paint();

    private final Rect   textBounds = new Rect();

    public TextViewWithoutPadding(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the text size is copied onto the private Paint here. For empty text the width is forced
     * to zero, so onMeasure then reports a width of 1.
     */
    private String updateBounds() {
        String text = getText().toString();
        int textLength = text.length();
        paint.setTextSize(getTextSize());
        paint.getTextBounds(text, 0, textLength, textBounds);
        if (textLength == 0) {
            textBounds.right = textBounds.left;
        }
        return text;
    }

    /**
     * super.onDraw is skipped, so the standard TextView text layout, padding and gravity do not
     * apply. Only the current color and anti-aliasing are added to the Paint.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        String text = updateBounds();
        int textX = textBounds.left;
        int textY = textBounds.bottom;
        // After the offset the bounds start at 0,0. For example, bounds with left 2, top -30 and
        // bottom 8 put the baseline at x -2 and y 30, which places the top of the glyphs at 0.
        textBounds.offset(-textBounds.left, -textBounds.top);

        paint.setAntiAlias(true);
        paint.setColor(getCurrentTextColor());
        canvas.drawText(text, -textX, textBounds.bottom - textY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBounds();

        // Width is the glyph width plus 1, and height runs from the glyph top to the baseline plus
        // 1, so the example gives 49 for right 50 and 31 for top -30; the measure specs are
        // ignored.
        int measuredWidth = textBounds.width() + 1;
        int measuredHeight = -textBounds.top + 1;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
