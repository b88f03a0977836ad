/*
 * A keypad key drawn on a canvas: a single digit character and an optional smaller sub-label, both
 * centred horizontally. onLayout stores the view's centre, and onDraw places both text baselines
 * as fixed multiples of the centre's y. Each setPressed call is also reported to an optional
 * listener.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import cc.alnerex.R;

public class KeypadButton extends View {
    private OnPressedListener pressedListener;

    /**
     * Called on every setPressed call, including calls that do not change the state.
     */
    interface OnPressedListener {
        void onPressedChanged(View v, boolean pressed);
    }

    private char digit;
    private String subText;
    private Paint digitPaint;
    private Paint subPaint;
    /**
     * Half the view's width and height, in the view's own coordinates. It stays (0, 0) until the
     * first layout.
     */
    private Point center;

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        TypedArray a = ctx.obtainStyledAttributes(attrs,
                R.styleable.KeypadButton, defStyle, 0);

        // The digit attribute is required. If it is missing, getString returns null and this throws.
        // An empty string fails at charAt(0).
        digit = a.getString(R.styleable.KeypadButton_digit).charAt(0);
        // The sub-label is optional. When it is null, onDraw skips it.
        subText = a.getString(R.styleable.KeypadButton_subText);
        a.recycle();

        digitPaint = new Paint();
        digitPaint.setAntiAlias(true);
        digitPaint.setColor(getResources().getColor(R.color.black_87));
        digitPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.new_ui_keypad_digit_size));
        digitPaint.setTextAlign(Paint.Align.CENTER);

        subPaint = new Paint();
        subPaint.setAntiAlias(true);
        subPaint.setColor(getResources().getColor(R.color.black_87));
        subPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.m7));
        subPaint.setTextAlign(Paint.Align.CENTER);

        center = new Point(0, 0);
    }

    public char getDigit() {
        return digit;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawText takes a baseline. With a height of 120 the centre y is 60, so the digit's
        // baseline is 60 × 6.8 / 6 = 68 and the sub-label's is 60 × 6.8 / 4 = 102, placing the
        // digit just below the middle and the label under it.
        canvas.drawText(String.valueOf(digit), center.x, center.y * 6.8f / 6, digitPaint);
        if (subText != null) {
            canvas.drawText(subText, center.x, center.y * 6.8f / 4, subPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Computed from the view's size, not its position in the parent, so the values are local
        // to this view.
        center.set((right - left) / 2, (bottom - top) / 2);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        if (pressedListener != null) {
            pressedListener.onPressedChanged(this, pressed);
        }
    }

    public void setPressedListener(OnPressedListener listener) {
        this.pressedListener = listener;
    }
}
