/*
 * Draws the progress value as white text centred in the view, and draws nothing once the text
 * reads 100%. setProgress stores the fraction and requests a redraw through postInvalidate, so it
 * can be called off the UI thread. onDraw formats the value with a US percent format.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cc.alnerex.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 在中间显示百分比进度文字, 到100%时不显示
 */
public class ProgressIndicatorView extends View {
    private Paint textPaint;
    NumberFormat percentFormat;
    /**
     * A fraction where 1 means 100%. The default of 0.5 is shown as 50%.
     */
    private float progress = 0.5F;

    public ProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs, 0);
    }

    private void initPaint(Context context, AttributeSet attrs, int defStyle) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.m7));
        textPaint = paint;

        // Locale.US fixes the decimal point and sign placement. The value is multiplied by 100 and
        // keeps up to two decimals, so 0.125 gives "12.5%".
        percentFormat = NumberFormat.getPercentInstance(Locale.US);
        percentFormat.setMaximumIntegerDigits(3);
        percentFormat.setMaximumFractionDigits(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = canvas.getWidth();
        int paddingTop = canvas.getHeight();

        String progressText = percentFormat.format(progress);
        int textWidth = (int) textPaint.measureText(progressText);

        // The test is on the formatted text, so values that round to 100%, such as 0.99999, are
        // hidden too.
        if (progressText.equals("100%")) {
            progressText = "";
        }

        // paddingLeft and paddingTop hold the canvas width and height here. The text is centred
        // horizontally, and its baseline sits at half the height.
        canvas.drawText(progressText, (paddingLeft - textWidth) / 2, paddingTop / 2, textPaint);
    }

    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float value) {
        this.progress = value;
        this.postInvalidate();
    }

}
