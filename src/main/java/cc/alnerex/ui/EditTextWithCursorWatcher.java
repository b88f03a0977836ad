/*
 * EditText that remembers and reports the caret position whenever the selection collapses to a
 * single point.
 */
package cc.alnerex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditTextWithCursorWatcher extends EditText {
    private static final Logger LOG = LoggerFactory.getLogger(EditTextWithCursorWatcher.class);

    public interface OnCursorChangeListener {

        void onCursorChanged(int position);

    }

    private OnCursorChangeListener cursorListener;

    private int cursorPosition;

    public EditTextWithCursorWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // Only a collapsed selection counts: selecting 2 to 5 reports nothing, while tapping at 3
        // reports 3.
        if (selStart == selEnd) {
            // cursor position
            if (cursorListener != null) {
                // The listener runs before cursorPosition is updated, so getCursorPosition inside
                // the callback still returns the previous value.
                cursorListener.onCursorChanged(selStart);
            }
            cursorPosition = selStart;
        }
    }

    public void setCursorChangeListener(OnCursorChangeListener listener) {
        cursorListener = listener;
    }
}
