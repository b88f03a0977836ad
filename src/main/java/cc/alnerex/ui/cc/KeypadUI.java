/*
 * A dialer-style keypad view that turns button presses into DTMF tones and key events on a digits
 * field, then reports the resulting text. Each KeypadButton press goes through
 * KeypadPressListener, which maps the digit to a key code, tells the KeypadListener and calls
 * pressKey; releasing the button stops the tone. setKeypadShown(true) must run before any press,
 * because it reads the tone setting, creates the shared ToneGenerator under toneLock and wires the
 * buttons and digitsField. setKeypadShown(false) stops and releases the generator. Each key press,
 * deletion and clear is passed to the NumberListener, if one is set, together with the whole text.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cc.alnerex.R;
import cc.alnerex.core.AppProcContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view is also the click and long-click listener for its own backspace, collapse, zero and
 * digits-field views, and it tells them apart by view id.
 */
public class KeypadUI extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    private static final Logger logger = LoggerFactory.getLogger(KeypadUI.class);
    private EditText digitsField;
    /**
     * This field is read and written by setKeypadShown, playTone and stopTone, and only while they
     * hold toneLock. It is null while the keypad is hidden or when creating the generator failed.
     */
    private ToneGenerator toneGenerator;
    private final Object toneLock = new Object();
    private KeypadListener keypadListener;
    /**
     * The value is read from the system DTMF_TONE_WHEN_DIALING setting each time the keypad is
     * shown. When it is false, playTone and stopTone return at once.
     */
    private boolean dtmfToneEnabled;
    private NumberListener numberListener;

    /**
     * Each button gets its own instance. It turns the button's digit character into the matching
     * KeyEvent key code, so the tone and the field edit both follow from that single code.
     */
    class KeypadPressListener implements KeypadButton.OnPressedListener {
        @Override
        public void onPressedChanged(View view, boolean pressed) {
            // The key stays 0 for any character outside 0-9, * and #, and 0 matches no tone case
            // in pressKey.
            int key = 0;
            char digit = ((KeypadButton) view).getDigit();
            switch (digit) {
                case '0' :
                    key = KeyEvent.KEYCODE_0;
                    break;
                case '1' :
                    key = KeyEvent.KEYCODE_1;
                    break;
                case '2' :
                    key = KeyEvent.KEYCODE_2;
                    break;
                case '3' :
                    key = KeyEvent.KEYCODE_3;
                    break;
                case '4' :
                    key = KeyEvent.KEYCODE_4;
                    break;
                case '5' :
                    key = KeyEvent.KEYCODE_5;
                    break;
                case '6' :
                    key = KeyEvent.KEYCODE_6;
                    break;
                case '7' :
                    key = KeyEvent.KEYCODE_7;
                    break;
                case '8' :
                    key = KeyEvent.KEYCODE_8;
                    break;
                case '9' :
                    key = KeyEvent.KEYCODE_9;
                    break;
                case '*' :
                    key = KeyEvent.KEYCODE_STAR;
                    break;
                case '#' :
                    key = KeyEvent.KEYCODE_POUND;
                    break;
                default :
                    logger.warn("Unexpected onTouch(ACTION_DOWN) event from: " + view);
                    break;
            }

            // The KeypadListener sees the digit before the tone and the field update. Releasing
            // the button ends the continuous tone that was started here.
            if (pressed) {
                if (keypadListener != null) {
                    keypadListener.onDigit(digit);
                }
                pressKey(key);
            } else {
                stopTone();
            }
        }
    }

    public KeypadUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is set up in the constructor, so the background swallows touches even before the
        // keypad is first shown.
        consumeTouches();
    }

    /**
     * Plays the tone for the key, feeds the key to digitsField as a down event and reports the
     * resulting text.
     */
    private void pressKey(int key) {
        // Ignore key presses while the keypad is being moved.
        if (getTranslationY() != 0) {
            return;
        }

        switch (key) {
            // A duration of -1 makes ToneGenerator play until stopTone is called, so the tone
            // lasts as long as the button is held. Key codes with no case here, such as
            // KEYCODE_PLUS and KEYCODE_DEL, change the field without a sound.
            case KeyEvent.KEYCODE_0 : playTone(ToneGenerator.TONE_DTMF_0, -1); break;
            case KeyEvent.KEYCODE_1 : playTone(ToneGenerator.TONE_DTMF_1, -1); break;
            case KeyEvent.KEYCODE_2 : playTone(ToneGenerator.TONE_DTMF_2, -1); break;
            case KeyEvent.KEYCODE_3 : playTone(ToneGenerator.TONE_DTMF_3, -1); break;
            case KeyEvent.KEYCODE_4 : playTone(ToneGenerator.TONE_DTMF_4, -1); break;
            case KeyEvent.KEYCODE_5 : playTone(ToneGenerator.TONE_DTMF_5, -1); break;
            case KeyEvent.KEYCODE_6 : playTone(ToneGenerator.TONE_DTMF_6, -1); break;
            case KeyEvent.KEYCODE_7 : playTone(ToneGenerator.TONE_DTMF_7, -1); break;
            case KeyEvent.KEYCODE_8 : playTone(ToneGenerator.TONE_DTMF_8, -1); break;
            case KeyEvent.KEYCODE_9 : playTone(ToneGenerator.TONE_DTMF_9, -1); break;
            case KeyEvent.KEYCODE_STAR : playTone(ToneGenerator.TONE_DTMF_S, -1); break;
            case KeyEvent.KEYCODE_POUND : playTone(ToneGenerator.TONE_DTMF_P, -1); break;
        }

        // Sending a real ACTION_DOWN event lets the field insert or delete at its cursor, the way
        // a hardware key would, rather than this class editing the text itself.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        digitsField.onKeyDown(key, event);

        if (numberListener != null) {
            // The listener gets the text after the key has been applied, for example "12" becomes
            // "123" after KEYCODE_3 with the cursor at the end.
            numberListener.onKey(key, digitsField.getText().toString());
        }

        // if the cursor is at the end of the text we hide it.
        final int length = digitsField.length();
        // A caret at the end is hidden, for example with length 3 and a selection of 3..3. A click
        // on the field shows it again.
        if (length == digitsField.getSelectionStart() && length == digitsField.getSelectionEnd()) {
            digitsField.setCursorVisible(false);
        }
    }

    /**
     * Plays the specified tone locally, unless DTMF tones are disabled or the
     * ringer is silent or on vibrate.
     * @param tone a tone code
     * @param durationMs tone length
     */
    private void playTone(int tone, int durationMs) {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled) {
            return;
        }

        // Also do nothing if the phone is in silent or vibrate mode.
        int ringerMode = ((AudioManager) AppProcContext.getApplication().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // The generator is null if its creation failed or the keypad has been hidden. In that case
        // the tone is skipped with a warning.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                logger.warn("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start playing the tone.
            toneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Calls EditText.setShowSoftInputOnFocus through reflection, so focusing the digits field does
     * not raise the soft keyboard. If the method cannot be found or invoked, the stack trace is
     * printed and the default behaviour stays.
     */
    private void setSoftInputShownOnFocus(EditText editText, boolean show) {
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
            method.setAccessible(true);
            method.invoke(editText, show);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consume clicks not on actual UI.
     */
    private void consumeTouches() {
        // Returning true swallows each touch that reaches the keypad background, so it does not
        // fall through to views beneath. Child buttons still receive their own touches first.
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private boolean isDigitsEmpty() {
        return digitsField.length() == 0;
    }

    private void deleteDigit() {
        // Removes the character just before the selection start; for example "123" with the caret
        // at 3 becomes "12". At position 0 nothing is removed, but the listener is still told
        // about KEYCODE_DEL.
        int selectionStart = digitsField.getSelectionStart();
        if (selectionStart > 0) {
            // Collapses any selection to its start, so that the single deletion happens at the
            // caret.
            digitsField.setSelection(selectionStart);
            digitsField.getText().delete(selectionStart - 1, selectionStart);
        }

        if (numberListener != null) {
            numberListener.onKey(KeyEvent.KEYCODE_DEL, digitsField.getText().toString());
        }
    }

    private void stopTone() {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled) return;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                logger.warn("stopTone: mToneGenerator == null");
                return;
            }
            toneGenerator.stopTone();
        }
    }

    public void setKeypadShown(boolean shown) {
        setKeypadShown(shown, null);
    }

    /**
     * The one-argument form passes null, which also turns on the zero long-press that changes 0
     * into +.
     */
    public void setKeypadShown(boolean shown, KeypadListener listener) {
        this.setVisibility(shown ? VISIBLE : GONE);

        // The listener is replaced on every call, so showing without a listener drops the previous
        // one.
        keypadListener = listener;
        if (shown) {
            // A missing setting counts as 1, so tones are on by default.
            dtmfToneEnabled = Settings.System.getInt(AppProcContext.getApplication().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            // Prevent unnecessary tone creations
            synchronized (toneLock) {
                // The generator is built once and kept across repeated show calls. A
                // RuntimeException leaves it null, and tones are then skipped with a warning.
                if (toneGenerator == null) {
                    try {
                        // Volume 80 is on ToneGenerator's 0-100 scale and uses the DTMF stream.
                        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                    } catch (RuntimeException ex) {
                        logger.warn("Exception caught while creating local tone generator: " + ex);
                        toneGenerator = null;
                    }
                }
            }

            // Views are looked up and listeners attached on every show, so the inflated layout
            // must already contain these ids.
            digitsField = (EditText) findViewById(R.id.keypad_digits);
            // Consuming long clicks on the field stops its default long-press handling, such as
            // text selection, from running.
            digitsField.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            digitsField.setOnClickListener(this);
            setSoftInputShownOnFocus(digitsField, false);

            ((KeypadButton) findViewById(R.id.keypad_one)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_two)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_three)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_four)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_five)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_six)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_seven)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_one)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_eight)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_nine)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_star)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_zero)).setPressedListener(new KeypadPressListener());
            ((KeypadButton) findViewById(R.id.keypad_pound)).setPressedListener(new KeypadPressListener());

            findViewById(R.id.keypad_backspace).setOnClickListener(this);
            findViewById(R.id.keypad_collapse).setOnClickListener(this);

            // The long-press on 0 that produces + is wired only when no KeypadListener was given.
            if (keypadListener == null) {
                findViewById(R.id.keypad_zero).setOnLongClickListener(this);
            }
            findViewById(R.id.keypad_backspace).setOnLongClickListener(this);
        } else {
            // Hiding stops any playing tone, frees the generator and forgets the listener. A later
            // show builds a new generator.
            stopTone();
            synchronized (toneLock) {
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
            keypadListener = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.keypad_backspace : {
                // KEYCODE_DEL deletes before the cursor through the field and plays no tone;
                // pressKey also tells the number listener.
                pressKey(KeyEvent.KEYCODE_DEL);
            } break;
            // The collapse button does nothing unless a KeypadListener was passed to
            // setKeypadShown.
            case R.id.keypad_collapse : {
                if (keypadListener != null) {
                    keypadListener.onCollapse();
                }
            } break;
            // Shows the caret that pressKey hid, unless the field is empty.
            case R.id.keypad_digits : {
                if (!isDigitsEmpty()) {
                    digitsField.setCursorVisible(true);
                }
            } break;
            default : {
                logger.warn("Unexpected onClick() event from: " + view);
            } break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final Editable content = digitsField.getText();
        switch (view.getId()) {
            case R.id.keypad_zero : {
                // Remove the character inserted from short pressing,
                // then add + symbol and perform the normal byproduct of pressing
                // and holding a key.
                deleteDigit();
                pressKey(KeyEvent.KEYCODE_PLUS);
                // Ends the continuous tone that started when the 0 button went down.
                stopTone();
                return true;
            }
            case R.id.keypad_backspace : {
                // A long press on backspace wipes the whole number and reports KEYCODE_CLEAR with
                // an empty string.
                content.clear();
                if (numberListener != null) {
                    numberListener.onKey(KeyEvent.KEYCODE_CLEAR, content.toString());
                }
                return true;
            }
            default : {
                return false;
            }
        }
    }

    /**
     * Callbacks for a caller that shows the keypad with a listener: onDigit fires for each button
     * press, and onCollapse fires for the collapse button.
     */
    public interface KeypadListener {
        void onCollapse();

        void onDigit(char digit);
    }

    public void setKeypadNumberListener(NumberListener listener) {
        numberListener = listener;
    }

    /**
     * Receives the key code and the full text of the digits field after each press, deletion or
     * clear.
     */
    public interface NumberListener {
        void onKey(int keyCode, String number);
    }

}
