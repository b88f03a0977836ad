package cc.alnerex.ui;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;

import java.lang.reflect.InvocationTargetException;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Reformats the whole field with libphonenumber's as-you-type formatter for one region. Once the
 * user edits a separator by hand, formatting stays off until the field is emptied.
 */
public class PhoneNumberTextWatcher implements TextWatcher {
	private AsYouTypeFormatter formatter;

    private boolean resetPending;

    private boolean formatting = false;

    /**
     * The formatter is built once for this region, so a null region is rejected here rather than
     * failing later.
     */
    public PhoneNumberTextWatcher(String region) {
        if (region == null) throw new IllegalArgumentException();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        formatter = phoneNumberUtil.getAsYouTypeFormatter(region);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A separator is being deleted or replaced, the formatter has to start over.
        if (formatting || resetPending) return;
        if (count > 0 && containsDigit(s, start, count)) {
            reset();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (formatting || resetPending) return;
        // A separator has been inserted, the formatter has to start over.
        if (count > 0 && containsDigit(s, start, count)) {
            reset();
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (resetPending) {
            // While a reset is pending, every change is passed through untouched. Only an empty
            // field (length 0) clears the flag and turns formatting back on.
            resetPending = s.length() == 0 ? false : true;
            return;
        } else if (formatting) {
            return;
        }
        String formatted = formatText(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int cursorPosition = formatter.getRememberedPosition();
            // The replace below fires this watcher again, so the flag makes all three callbacks
            // skip that nested pass.
            formatting = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            if(formatted.equals(s.toString())) // only restore the cursor if the replacement took effect
            	Selection.setSelection(s, cursorPosition);
            formatting = false;
        }

        // The method is looked up at runtime, so its absence or failure only prints a trace. It
        // marks the whole text as a phone number span for text-to-speech.
        try {
            Class.forName("android.telephony.PhoneNumberUtils").getMethod("ttsSpanAsPhoneNumber", new Class[]{Spannable.class, Integer.TYPE, Integer.TYPE}).invoke(null, s, Integer.valueOf(0), Integer.valueOf(s.length()));
        } catch (ClassNotFoundException classnotfoundexception) {
            classnotfoundexception.printStackTrace();
        } catch (InvocationTargetException invocationtargetexception) {
            invocationtargetexception.printStackTrace();
        } catch (NoSuchMethodException nosuchmethodexception) {
            nosuchmethodexception.printStackTrace();
        } catch (IllegalAccessException illegalaccessexception) {
            illegalaccessexception.printStackTrace();
        }
    }

    /**
     * Formats input as libphonenumber's as-you-type formatter does.
     *
     * @param s the text to format
     * @param selectionEnd the current cursor position
     * @return the formatted text, or null if it holds no non-separator character
     */
    private String formatText(CharSequence s, int selectionEnd) {
        // The index of the character just before the cursor. For "12|3", selectionEnd is 2 and the
        // index is 1, so '2' becomes the remembered digit. A cursor at 0 gives -1, which never
        // matches, so no position is remembered.
        int originalIndex = selectionEnd - 1;
        String formatted = null;
        formatter.clear();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        int len = s.length();

        // Each non-separator is fed one step late. This lets a cursor flag set at its index, or at
        // any separator after it, attach to that digit.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = formatChar(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == originalIndex) hasCursor = true;
        }

        // The last non-separator is fed here. If no character was a non-separator, formatted stays
        // null.
        if (lastNonSeparator != 0) {
            formatted = formatChar(lastNonSeparator, hasCursor);
        }

        return formatted;
    }

    /**
     * Feeds one character to the formatter, remembering the position if the
     * cursor is behind it.
     *
     * @return the text formatted so far
     */
    private String formatChar(char c, boolean hasCursor) {
        return (hasCursor) ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
    }

    /**
     * Prepares the formatter to start formatting a fresh number.
     */
    private void reset() {
        // This flag is cleared only in afterTextChanged, and only when the text is empty.
        resetPending = true;
        formatter.clear();
    }

    /**
     * @return true if the given range contains a separator character.
     */
    private boolean containsDigit(CharSequence phoneText, int start, int count) {
        for (int i = start; i < start + count; i++) {
            char c = phoneText.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(c)) return true;
        }
        return false;
    }
}
