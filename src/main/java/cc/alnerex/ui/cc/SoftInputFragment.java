/*
 * A DialogFragment base that gives subclasses helpers to show and hide the soft keyboard for an
 * EditText. openIme focuses the field and posts the show request to the main thread. closeIme
 * hides the keyboard for the field's window and clears its focus. Both look up InputMethodManager
 * through getActivity, so the fragment must be attached when they run.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供打开和关闭软键盘的方法
 */
public class SoftInputFragment extends android.support.v4.app.DialogFragment {
    private static final Logger logger = LoggerFactory.getLogger(SoftInputFragment.class);

    /**
     * The show request is posted rather than made at once, so it runs after the current
     * main-thread message, once the focus change has taken effect. Nothing is requested if the
     * field did not get focus.
     */
    protected final void openIme(final EditText target) {
        final boolean focused = target.requestFocus();
        if (target.hasFocus()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for
                    // example by closeIme.
                    final boolean result = mgr.showSoftInput(target, InputMethodManager.SHOW_FORCED);
                    logger.debug("openIME " + focused + " " + result);
                }
            });
        }
    }

    protected final void closeIme(EditText target) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token, so the field must still be
        // attached to a window.
        mgr.hideSoftInputFromWindow(target.getWindowToken(), 0);
        target.clearFocus();
    }
}
