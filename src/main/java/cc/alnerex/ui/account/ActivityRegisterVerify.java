/*
 * Runs the registration step where the user enters the code sent to their phone and a new
 * password, then verifies the code, signs in and moves on to photo setup. The phone number,
 * country prefix, ISO country and registerTime timestamp arrive as extras on the launching intent
 * and are read from it again wherever they are needed. One single-thread scheduler runs a
 * one-second resend countdown, whose seconds left live in the resend view's tag, and a five-minute
 * timeout that closes the current code-input window. Verify and sign-in are chained network calls
 * whose callbacks store the user data, save any inviters through a background task and report
 * stats. Failures either show a toast or send the user back to the number screen.
 */
package cc.alnerex.ui.account;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.alnerex.MyApplication;
import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.Message2;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.net.stats.model.StatsItem;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MeetupProvider;
import cc.alnerex.provider.MessageProvider;
import cc.alnerex.push.SysBroadcastReceiver;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRegisterVerify extends BaseActivity {
	private static final Logger logger = LoggerFactory.getLogger(ActivityRegisterVerify.class);

    /**
     * Code delivery types; codeType starts as SMS and is reported as the "type" of each code-input
     * stat.
     */
    private int smsType = 1, voiceType = 2;
    /**
     * Counts the codes sent on this screen: onCreate sets it to 1 for the first code and each
     * successful resend adds one; it is reported as "tries".
     */
    private int resendCount = 0;
    private int codeType = smsType;
    /**
     * A single worker thread shared by the resend countdown and the input timeout; setupViews
     * creates it and onDestroy shuts it down.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private ScheduledFuture<?> resendFuture;
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Kept as fields so a successful resend can schedule the same countdown and timeout runnables
     * again.
     */
    private Runnable resendTicker;
    private Runnable timeoutTask;
    /**
     * The "didn't get the code" panel, inflated on first use; it is null until onClickNotGotCode
     * first runs, so every method that touches its resend button checks for null.
     */
    private View notGotCodeView;
    String displayPhone;
    /**
     * The elapsedRealtime in ms when the current code-input window began; 0 means no window is
     * open, and reportCodeInput then does nothing.
     */
    private long codeInputStartTime;

    @Override
    protected int getEventTypeId() {
        return 0;
    }

    private void reportRegisterStat(int uid) throws JSONException {
        // Time since the registerTime extra; a missing extra defaults to now and gives 0. E.g.
        // registerTime 10000 and now 25000 give an elapse of 15000 ms.
        int elapse = (int) (SystemClock.elapsedRealtime() - getIntent().getLongExtra("registerTime", SystemClock.elapsedRealtime()));
        Intent intent = getIntent();
        String phone = intent.getStringExtra("countryPrefix") + intent.getStringExtra("phone");

        StatsItem item = new StatsItem();
        item.setElapse(elapse);
        item.setEventType("register");
        item.getData().put("pNum", phone);
        // registerTime also serves as a context id linking this register event to the code-input
        // stats, which send the same value.
        item.getData().put("ctxId", getIntent().getLongExtra("registerTime", SystemClock.elapsedRealtime()));
        item.setSuccess(true);
        item.setUid(uid);
        item.getData().put("mkt", MyApplication.channel);
        AppProcContext.getInstance().signallingReport(item);
    }

    /**
     * Reopens the number screen with a reason and an optional message. With
     * FLAG_ACTIVITY_CLEAR_TOP, a number screen already in the task is brought forward and the
     * activities above it, this one included, are finished. Callers pass 1 for a number change, 2
     * for a failed resend and 3 for a failed verify.
     */
    private void returnToRegisterNumber(int reason, String verifyFailTip) {
        Intent intent = new Intent(ActivityRegisterVerify.this, ActivityRegisterNumber.class);
        intent.putExtra("reason", reason);
        intent.putExtra("verifyFailTip", verifyFailTip);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the countdown, or the plain resend label once restTime is negative, on the inline
     * resend view and on the panel's button if the panel exists. E.g. restTime 12 formats the
     * timer string with 12; restTime -1 shows label_resend.
     */
    private void updateResendLabel(final TextView resendView, int restTime) {
        resendView.setText(restTime < 0 ? getString(R.string.label_resend)
                : getString(R.string.resend_verify_timer, restTime));

        if (notGotCodeView != null) {
            Button resendButton = (Button) notGotCodeView.findViewById(R.id.dialog_resend_button);
            resendButton.setText(restTime < 0 ? getString(R.string.account_button_resend_code)
                    : getString(R.string.account_button_resend_code_wait_tip, restTime));
        }
    }

    /**
     * Disabled means the countdown is running: the inline view becomes plain blue text that takes
     * no clicks, and enabled restyles it as a rounded button. The panel's resend button, if
     * inflated, follows the same state.
     */
    private void setResendDisabled(TextView resendView, boolean disabled) {
        if (disabled) {
            resendView.setTextSize(18);
            resendView.setTextColor(getColorRes(R.color.new_theme_blue_b));
            resendView.setBackgroundResource(android.R.color.transparent);
            resendView.setClickable(false);
        } else {
            resendView.setTextSize(14);
            resendView.setTextColor(getColorRes(R.color.white));
            resendView.setBackgroundResource(R.drawable.new_theme_account_button_only_right_rounded);
            resendView.setClickable(true);
        }

        if (notGotCodeView != null) {
            Button resendButton = (Button) notGotCodeView.findViewById(R.id.dialog_resend_button);

            if (disabled) {
                resendButton.setTextSize(14);
                resendButton.setTextColor(getColorRes(R.color.grey_a));
                resendButton.setBackgroundResource(R.drawable.rounded_bg_1_5dp_grey_d);
                resendButton.setClickable(false);
            } else {
                resendButton.setTextAppearance(this, R.style.AccountButtonText);
                resendButton.setBackgroundResource(R.drawable.new_theme_account_button_bg);
                resendButton.setClickable(true);
            }
        }
    }

    /**
     * Sends the same register event as reportRegisterStat, marked failed with uid -1 and an extra
     * describing the failure; it is used when sign-in gets a network error.
     */
    private void reportRegisterError(String extra) {
        int elapse = (int) (SystemClock.elapsedRealtime() - getIntent().getLongExtra("registerTime", SystemClock.elapsedRealtime()));
        Intent intent = getIntent();
        String phone = intent.getStringExtra("countryPrefix") + intent.getStringExtra("phone");

        StatsItem item = new StatsItem();
        item.setElapse(elapse);
        item.setEventType("register");
        item.getData().put("pNum", phone);
        item.getData().put("ctxId", getIntent().getLongExtra("registerTime", SystemClock.elapsedRealtime()));
        item.setSuccess(false);
        item.getData().put("extra", extra);
        item.setUid(-1);
        item.getData().put("mkt", MyApplication.channel);
        AppProcContext.getInstance().signallingReport(item);
    }

    /**
     * Closes the open code-input window by sending one stat with how long it was open, how many
     * codes were sent and the delivery type. It is called on back ("CANCEL"), on resend
     * ("CANCEL_SMS") and by the five-minute timeout ("TIME_TOO_LONG"); the timeout calls it on the
     * scheduler thread and the others on the UI thread.
     */
    private void reportCodeInput(boolean success, String extra) {
        if (codeInputStartTime > 0) {
            // report
            int elapse = (int) (SystemClock.elapsedRealtime() - codeInputStartTime);
            String phone = getIntent().getStringExtra("countryPrefix") + getIntent().getStringExtra("phone");
            StatsItem item = new StatsItem();
            item.setEventType("code-input");
            item.setElapse(elapse);
            item.setSuccess(success);
            item.setUid(-1);
            item.getData().put("pNum", phone);
            item.getData().put("tries", resendCount);
            item.getData().put("type", codeType);
            // ctxId falls back to the window start when registerTime is absent.
            item.getData().put("ctxId", getIntent().getLongExtra("registerTime", codeInputStartTime));
            if (extra != null) {
                item.getData().put("extra", extra);
            }

            AppProcContext.getInstance().signallingReport(item);
            logger.debug("doInputCodeStat " + item);

            // clear
            timeoutFuture.cancel(false);
            // Cancelling the timeout and zeroing the start time make a window report at most once,
            // so a later back press or timeout does nothing until a resend opens a new window.
            codeInputStartTime = 0;
        }

    }

    /**
     * Enables the confirm button only when the code is non-blank and the password is non-blank
     * with at least 6 characters, and returns that result. E.g. code "1234" with password "abc12"
     * gives false, so the button turns grey and takes no clicks.
     */
    private boolean updateConfirmButton(EditText codeText, EditText passwordText, View confirmButton) {
        String passwordStr = passwordText.getText().toString();
        boolean isOK = !PhoneUtils.isBlank(codeText.getText().toString())
                && !PhoneUtils.isBlank(passwordStr)
                && passwordStr.length() >= 6
                ;

        confirmButton.setClickable(isOK);
        confirmButton.setBackgroundResource(isOK ? R.drawable.new_theme_account_button_bg : R.drawable.rounded_bg_1_5dp_grey_d);

        return isOK;
    }

    private void setupViews() {
        final TextView tipView = (TextView) findViewById(R.id.tip_seg2);

        // The country name comes from the ISO code via Locale: e.g. "DE" gives "Germany" in an
        // English locale, and the tip reads "(Germany) " followed by the formatted number.
        String country2Letter = getIntent().getStringExtra("country2LetterISO");
        SparseArray<String> phone = PhoneUtils.parsePhoneNumber(country2Letter, getIntent().getStringExtra("countryPrefix"), getIntent().getStringExtra("phone"));
        // displayPhone is the entry at key 2 of the parsed number.
        displayPhone = phone.get(2);

        String country = new Locale("", country2Letter).getDisplayCountry();
        tipView.setText("(" + country + ") " + displayPhone);

        final EditText codeText = (EditText) findViewById(R.id.verify_code);
        final EditText passwordText = (EditText) findViewById(R.id.password);
        final View confirmButton = findViewById(R.id.button_confirm_code);
        final View displayButton = findViewById(R.id.password_status_switch);
        final TextView resendView = (TextView) findViewById(R.id.resend);
        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields recheck on every keystroke, so the confirm button always tracks both
                // inputs.
                updateConfirmButton(codeText, passwordText, confirmButton);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // Fires the analytics event on every change while the code has at least 4
                // characters, not only the first time.
                if (code.length() >= 4) {
                    AnalyticsBridge.getInstance().trackEvent("reg_verify_input");
                }
            }
        });
        codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send action or a hardware Enter press moves focus to the password field
                // instead of submitting.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    passwordText.requestFocus();
                    return true;
                }

                return false;
            }
        });

        // resend
        resendView.setTag(30);
        // The resend view's tag, set to 30 just above, holds the seconds left and is shared by the
        // ticker, the panel and the resend listener.
        resendTicker = new Runnable() {
            @Override
            public void run() {
                // Ticks are skipped once the activity is finishing, because the scheduler thread
                // can still fire before onDestroy shuts it down.
                if (isFinishing()) {
                    return;
                }

                // The ticker runs on the scheduler thread, so it posts view updates to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int restTime = (Integer) resendView.getTag();
                        updateResendLabel(resendView, restTime);

                        // Trace from tag 30: the first tick shows 30 and the tick 30 seconds later
                        // shows 0. The next tick sees -1, shows the plain label, cancels the
                        // countdown and enables the button; the tag is still decremented after
                        // that and is left at -2.
                        if (restTime < 0) {
                            // Cancels through the field, so after a resend this stops the newest
                            // countdown, which is the one running.
                            resendFuture.cancel(true);

                            // enable the resend button
                            setResendDisabled(resendView, false);
                        }
                        resendView.setTag(--restTime);
                        logger.debug("resendTimer " + restTime);
                    }
                });
            }
        };
        scheduler = new ScheduledThreadPoolExecutor(1);
        // Starts with no delay so the 30-second label appears at once.
        resendFuture = scheduler.scheduleAtFixedRate(resendTicker, 0, 1, TimeUnit.SECONDS);

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmButton(codeText, passwordText, confirmButton);
                // The show/hide password toggle is visible only while the password has content.
                displayButton.setVisibility(PhoneUtils.isBlank(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pass = s.toString();
                if (pass.length() >= 6) {
                    AnalyticsBridge.getInstance().trackEvent("reg_pwd_input");
                }
            }
        });
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Enter on the password submits directly; onClickConfirmCode checks the
                // inputs again because this path ignores whether the button is clickable.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onClickConfirmCode(confirmButton);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Clears the whole task and starts photo setup with the phone data, so the back key no longer
     * returns to the registration screens.
     */
    private void forwardToSetPhoto() {
        AnalyticsBridge.getInstance().trackEvent("reg_finish");

        Intent intent = getIntent();
        logger.debug("forwardToSetPhotoActivity");
        Intent nextIntent = new Intent(ActivityRegisterVerify.this, ActivitySetPhoto.class);
        nextIntent.putExtra("phone", intent.getStringExtra("phone"));
        nextIntent.putExtra("countryPrefix", intent.getStringExtra("countryPrefix"));

        nextIntent.putExtra("checkGcm", true);

        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextIntent);

        final int openEnterAnimId = R.anim.activity_open_enter;
        final int closeExitAnimId = R.anim.activity_close_enter;
        overridePendingTransition(openEnterAnimId, closeExitAnimId);
    }

    @Override
    public void onBackPressed() {
        // Lets the base class handle the back press first, then logs it and closes any open
        // code-input window as cancelled.
        super.onBackPressed();

        AnalyticsBridge.getInstance().trackEvent("reg_back");

        // log this as cancel this window
        reportCodeInput(false, "CANCEL");
    }

    /**
     * Calls the base back handling directly, so this button skips the analytics event and the
     * cancel report of onBackPressed.
     */
    public void onClickBack(View view) {
        super.onBackPressed();
    }

    public void onClickConfirmCode(View view) {
        final EditText codeText = (EditText) findViewById(R.id.verify_code);
        final EditText passwordText = (EditText) findViewById(R.id.password);
        // Checked again here because the password editor action can call this method while the
        // button is disabled.
        boolean isOK = updateConfirmButton(codeText, passwordText, view);
        if (!isOK) return;

        String password = passwordText.getText().toString();
        if (PhoneUtils.isBlank(password) || password.length() < 6) {
            return;
        }

        AnalyticsBridge.getInstance().trackEvent("reg_pwd_next");

        final Intent intent = getIntent();
        final String countryPrefix = intent.getStringExtra("countryPrefix");
        final String phone = countryPrefix + intent.getStringExtra("phone");
        final String country2LetterISO = intent.getStringExtra("country2LetterISO");
        final String code = codeText.getText().toString();
        // The server receives the MD5 hex of the password, and the same hash is used for sign-in
        // right after a successful verify.
        final String passwordHash = Md5Utils.md5Hex(password);

        // The loading indicator stays up through both requests, and each callback branch that ends
        // the flow dismisses it.
        showLoading();

        ApiClient.verifyRegistration(phone, code, passwordHash,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        try {
                            logger.debug("BKNET register response " + jsonObject);

                            // A success value of 1 means the code was accepted, and only then is
                            // sign-in tried with the same number and hash.
                            if (jsonObject.has("success") && jsonObject.getInt("success") == 1) {
                                ApiClient.signIn(phone, passwordHash,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject signInResponse) {
                                                try {
                                                    if (signInResponse.has("success") && signInResponse.getInt("success") == 1) {
                                                        logger.debug("sign-in successfully!");
                                                        int selfUid = signInResponse.getInt("uid");
                                                        String ticket = signInResponse.getString("token");

                                                        AppPrefs pref = AppPrefs.getInstance();
                                                        pref.saveUserInfo(selfUid, phone, ticket, countryPrefix, country2LetterISO);
                                                        logger.debug("uid & number & ticket & countryPrefix saved to pref!");

                                                        // check if inviters exist in the register response
                                                        JSONArray inviters = jsonObject.optJSONArray("inviters");
                                                        // Inviters are read from the register response
                                                        // captured by the outer callback, not from the
                                                        // sign-in response.
                                                        boolean hasInviters = (inviters != null && inviters.length() > 0);
                                                        if (hasInviters) {
                                                            // SaveInvitersTask writes the inviter rows off the
                                                            // UI thread, and the code below continues without
                                                            // waiting for it.
                                                            new SaveInvitersTask().execute(jsonObject);
                                                        }

                                                        // Stores 2 when the register response listed
                                                        // inviters and 1 otherwise.
                                                        AccountStore.setOnBoardOption(hasInviters ? 2 : 1);
                                                        // a new account's conversations start with Alnerex Care and its welcome
                                                        MeetupDataHelper.addCareMeetup(System.currentTimeMillis(), false);

                                                        dismissLoading();
                                                        // After starting photo setup, the code below enables
                                                        // the app's system broadcast receiver now that a
                                                        // user is signed in (DONT_KILL_APP keeps the process
                                                        // alive through the change) and then reports the
                                                        // stats.
                                                        forwardToSetPhoto();

                                                        // enable system broadcast receiver
                                                        getApplicationContext().getPackageManager().
                                                                setComponentEnabledSetting(new ComponentName(ActivityRegisterVerify.this,
                                                                        SysBroadcastReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                                                        // stats
                                                        ApiClient.Stats.reportIf(phone, selfUid, 1);
                                                        reportRegisterStat(selfUid);
                                                    } else {
                                                        logger.warn("BKNET sign-in failed! " + signInResponse);
                                                        showLongToast(getString(R.string.label_password_phone_not_match));
                                                        // A failed sign-in clears the user info so no
                                                        // partial account data stays stored.
                                                        AppPrefs.getInstance().clearUserInfo();

                                                        // stats
                                                        ApiClient.Stats.reportIf(phone, -1, signInResponse.getInt("success"));

                                                        dismissLoading();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                logger.error("BKNET error while sign-in! " + volleyError);
                                                showLongToast(ErrorMessages.getErrorMessage(volleyError, ActivityRegisterVerify.this));
                                                dismissLoading();
                                                // The extra reads as LOGIN_<status>_<error>, with
                                                // UNKNOWN in place of the status when no HTTP
                                                // response came back.
                                                reportRegisterError("LOGIN_" + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : "UNKNOWN") + "_" + volleyError.toString());
                                            }
                                        });

                                // Returning here limits the error-code handling below to verify
                                // failures; the sign-in callbacks finish the flow.
                                return;
                            } else {
                                dismissLoading();
                            }

                            String message = null;
                            boolean frozenInfo = false;    // whether to go back to the number screen
                            // Each listed code sets a message and whether to leave for the number
                            // screen. A code not listed leaves message null and frozenInfo false,
                            // so it takes the toast branch.
                            switch (jsonObject.getInt("error_code")) {
                                case 2:
                                    int triesLeft = jsonObject.getInt("triesLeft");
                                    // E.g. triesLeft 2 shows the plural "chances left" toast with
                                    // 2 and keeps the user here; triesLeft 0 shows the frozen
                                    // warning and returns to the number screen.
                                    if (triesLeft <= 0) {
                                        message = getString(R.string.phone_frozen_warning);
                                        frozenInfo = true;
                                    } else {
                                        message = getResources().getQuantityString(R.plurals.invalid_code_xxx_chances_left, triesLeft, triesLeft);
                                    }
                                    break;
                                case 4:
                                    message = getString(R.string.phone_frozen_warning);
                                    frozenInfo = true;
                                    break;
                                case 1:
                                    message = getString(R.string.msg_registration_failed);
                                    frozenInfo = true;
                                    break;
                                case 5:
                                    message = getString(R.string.register_timeout);
                                    frozenInfo = true;
                                    break;
                            }

                            if (frozenInfo) {
                                // Verify failures use reason 3, and the message goes along as
                                // verifyFailTip.
                                returnToRegisterNumber(3, message);
                            } else {
                                showLongToast(message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        logger.warn("BKNET error while verify! " + volleyError);
                        ActivityRegisterVerify.this.showLongToast(ErrorMessages.getErrorMessage(volleyError, ActivityRegisterVerify.this));
                        dismissLoading();
                    }
                });
    }

    public void onClickNotGotCode(View view) {
        // Hides the keyboard so it does not cover the panel.
        closeIMEWithoutFocus(view);

        // The panel is inflated from its ViewStub once; later calls only make it visible again.
        if (notGotCodeView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.not_got_code_ui);
            notGotCodeView = stub.inflate();
            final ImageView closeView = (ImageView) notGotCodeView.findViewById(R.id.close);
            closeView.setOnTouchListener(new ColorTouchListener(closeView,
                    getResources().getColor(R.color.new_theme_grey_a)));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notGotCodeView.setVisibility(View.GONE);
                }
            });

            final TextView receivePhoneFeedbackView = (TextView) notGotCodeView.findViewById(R.id.tip_seg2);
            final TextView mainTip = (TextView) findViewById(R.id.tip_seg2);
            // Copies the main tip so the panel shows the same "(country) number" text.
            receivePhoneFeedbackView.setText(mainTip.getText().toString());

            final TextView resendView = (TextView) findViewById(R.id.resend);
            // Reads the countdown's seconds left so the panel's button starts in the matching
            // state: disabled with a timer while the tag is 0 or more, enabled once it is
            // negative.
            int resendTime = (Integer) findViewById(R.id.resend).getTag();

            Button resendButton = (Button) notGotCodeView.findViewById(R.id.dialog_resend_button);
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resends through the same path as the inline button, passing the inline view,
                    // and then hides the panel.
                    onClickResend(resendView);
                    notGotCodeView.setVisibility(View.GONE);
                }
            });
            setResendDisabled(resendView, resendTime >= 0);
            updateResendLabel(resendView, resendTime);

            Button changePhoneNumberButton = (Button) notGotCodeView.findViewById(R.id.dialog_modify_number);
            changePhoneNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A number change uses reason 1.
                    returnToRegisterNumber(1, null);
                }
            });
        }

        notGotCodeView.setVisibility(View.VISIBLE);
    }

    public void onClickResend(View view) {
        // A resend first ends the current code-input window as cancelled; the success listener
        // opens a new one.
        reportCodeInput(false, "CANCEL_SMS");

        // call api
        codeType = smsType;
        final Intent intent = getIntent();
        ApiClient.resendCode(intent.getStringExtra("countryPrefix") + intent.getStringExtra("phone"),
                false,
                resendCodeListener,
                resendErrorListener);
        // Both resend listeners dismiss this indicator.
        showLoading();
    }

    /**
     * Toggles the password field between hidden and visible text and swaps the icon to match; any
     * input type other than the exact hidden-password combination becomes hidden.
     */
    public void onClickSwitchPasswordStatus(View view) {
        EditText passwordText = (EditText) findViewById(R.id.password);

        int inputType = passwordText.getInputType();
        int cursorPos = passwordText.getSelectionStart();

        logger.debug("onClickSwitchPasswordStatus " + inputType);

        if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((ImageView) view).setImageResource(R.drawable.btn_display_blue);
        } else {
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ((ImageView) view).setImageResource(R.drawable.btn_display_black);
        }

        // Puts the caret back where it was, because changing the input type can move it.
        passwordText.setSelection(cursorPos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verify);
        setupViews();

        // check time out
        codeInputStartTime = getIntent().getLongExtra("registerTime", SystemClock.elapsedRealtime());
        resendCount = 1;
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                reportCodeInput(false, "TIME_TOO_LONG");
            }
        };
        // setupViews normally creates the scheduler first; this covers only the case where it has
        // not.
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
        // If five minutes pass without a code or a resend, the window is reported as
        // TIME_TOO_LONG.
        timeoutFuture = scheduler.schedule(timeoutTask, 5, TimeUnit.MINUTES);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            // shutdownNow stops the countdown and the timeout so they do not fire after the
            // activity is gone.
            scheduler.shutdownNow();
        }
    }

    /**
     * Handles the resend response. On success it restarts the countdown and the timeout window;
     * otherwise it maps the error code to a message and returns to the number screen with reason
     * 2.
     */
    private Response.Listener<JSONObject> resendCodeListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            dismissLoading();

            logger.debug("BKNET resend code request " + jsonObject);
            try {
                if (jsonObject.has("success") && jsonObject.getInt("success") == 1) {
                    // A response can arrive after onDestroy, and a shut-down executor rejects new
                    // tasks, so the handler stops here.
                    if (scheduler.isShutdown()) {
                        return;
                    }
                    TextView resendView = (TextView) findViewById(R.id.resend);
                    // Resets the shared tag to 30 and disables the button before restarting the
                    // ticker, which then counts down just as on first load.
                    resendView.setTag(30);
                    setResendDisabled(resendView, true);
                    resendFuture = scheduler.scheduleAtFixedRate(resendTicker, 0, 1, TimeUnit.SECONDS);

                    // add refresh timeout task
                    codeInputStartTime = SystemClock.elapsedRealtime();
                    // Opens a new code-input window measured from this resend, with its own
                    // five-minute timeout.
                    timeoutFuture = scheduler.schedule(timeoutTask, 5, TimeUnit.MINUTES);
                    resendCount++;
                } else {
                    int errorCode = jsonObject.getInt("error_code");
                    final String message;

                    switch (errorCode) {
                        case 4:
                            message = getString(R.string.phone_frozen_warning);
                            break;
                        case 1:
                            message = getString(R.string.msg_registration_failed);
                            break;
                        case 7:
                            message = getString(R.string.resend_frequent_request);
                            break;
                        case 5:
                            message = getString(R.string.register_timeout);
                            break;
                        // Any other error code shows the generic unknown-error message.
                        default:
                            message = getString(R.string.error_unknown);
                            break;
                    }

                    returnToRegisterNumber(2, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A network failure on resend only shows a toast and keeps the user here; the countdown does
     * not restart.
     */
    private Response.ErrorListener resendErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            dismissLoading();

            logger.warn("BKNET error while request resend code! " + volleyError);
            showLongToast(ErrorMessages.getErrorMessage(volleyError, ActivityRegisterVerify.this));
        }
    };


    /**
     * Saves each inviter from the register response as a meetup, a follower row with phone-book
     * details and an unread invitation message, then downloads the inviters' photos.
     */
    public class SaveInvitersTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... params) {
            final JSONObject jsonObject = params[0];   // register response

            ArrayList<ContentProviderOperation> meetupOps = new ArrayList<ContentProviderOperation>(5);
            ArrayList<ContentProviderOperation> msgOps = new ArrayList<ContentProviderOperation>(5);
            final Map<Integer, String> picPaths = new HashMap<>();
            String body = getString(R.string.fake_message_has_invited);

            try {
                JSONArray inviters = jsonObject.getJSONArray("inviters");
                // The meetup time comes from the response's "Date" string in the English-locale
                // pattern shown. A ParseException skips every inviter, because it jumps past the
                // loop.
                long meetupTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(jsonObject.getString("Date")).getTime();

                if (inviters != null) {
                    for (int i = 0; i < inviters.length(); i++) {
                        JSONObject inviter = inviters.getJSONObject(i);
                        // a malformed inviter is skipped, the others are still saved
                        try {
                            final int uid = Integer.valueOf(inviter.getString("id"));
                            final String phone = inviter.getString("pNum");

                            final String nickname = inviter.has("nick") ? inviter.getString("nick") : "";
                            final String picPath = inviter.has("picPath") ? inviter.getString("picPath") : "";

                            // Meetup ids join uid and phone: e.g. uid 42 and pNum "555" give
                            // "inviter::42:555". The meetup, follower and message rows all use
                            // this id, which links them together.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MeetupProvider.meetupsUri)
                                    .withValue("meetup_id", "inviter::" + uid + ":" + phone)
                                    .withValue("rep_id", "inviter::" + uid + ":" + phone)
                                    .withValue("creator", uid)
                                    .withValue("create_time", meetupTime)
                                    .withValue("sync", true)
                                    .withValue("last_event_time", meetupTime)
                                    .withValue("unread_count", 1);
                            meetupOps.add(builder.build());

                            // query from phone book
                            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
                            // Looks the number up in the phone book in two steps: PhoneLookup
                            // finds the contact id, then the Contacts table gives its name,
                            // thumbnail and lookup URI.
                            Cursor cursor = null;
                            String displayName = null;
                            String photoUri = null;
                            String lookupUriStr = null;
                            try {
                                cursor = getContentResolver().query(lookupUri,
                                        new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
                                        null, null, null);

                                if (cursor != null) {
                                    if (cursor.moveToNext()) {
                                        String contactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
                                        Cursor tmpCursor = null;

                                        try {
                                            tmpCursor = getContentResolver().query(Contacts.CONTENT_URI, null, Contacts._ID + "=?", new String[]{contactId}, null);
                                            if (tmpCursor.moveToNext()) {
                                                displayName = tmpCursor.getString(tmpCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                                                photoUri = tmpCursor.getString(tmpCursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
                                                lookupUriStr = Contacts.getLookupUri(tmpCursor.getLong(tmpCursor.getColumnIndex(Contacts._ID)),
                                                        tmpCursor.getString(tmpCursor.getColumnIndex(Contacts.LOOKUP_KEY)))
                                                        .toString();
                                            }

                                        } finally {
                                            if (tmpCursor != null) {
                                                tmpCursor.close();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure here, such as a missing READ_CONTACTS permission, is
                                // logged with the permission check result and leaves the contact
                                // fields null; the inviter is still saved.
                                int check = DiagnosticsUploader.checkPermission(getBaseContext(), Manifest.permission.READ_CONTACTS);
                                logger.warn("no privilege authorized or content is zero " + check + ", save blank data");
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            // save it to meetup table
                            ContentValues values = new ContentValues();
                            values.put("meetup_id", "inviter::" + uid + ":" + phone);
                            values.put("rep_id", "inviter::" + uid + ":" + phone);
                            values.put("uid", uid);
                            values.put("contact_name", displayName);
                            values.put("phone", phone);
                            values.put("contact_photo_uri", photoUri);
                            values.put("contact_lookup_uri", lookupUriStr);
                            values.put("status", -11);
                            values.put("reg_status", 1);
                            // The nickname is stored only when present, and inviters with a
                            // picture path are queued for download below.
                            if (!PhoneUtils.isBlank(nickname)) {
                                values.put("nickname", nickname);
                            }
                            if (!PhoneUtils.isBlank(picPath)) {
                                picPaths.put(uid, picPath);
                            }

                            // The follower insert goes into the same meetup-authority batch as the
                            // meetup insert, after it.
                            builder = ContentProviderOperation.newInsert(MeetupProvider.followersUri).withValues(values);
                            meetupOps.add(builder.build());

                            // add invitation message
                            values.put("meetup_id", "inviter::" + uid + ":" + phone);
                            // The invitation message uses the resource body and the response time,
                            // with the inviter as sender.
                            builder = ContentProviderOperation.newInsert(MessageProvider.messagesUri)
                                    .withValue("meetup_id", "inviter::" + uid + ":" + phone)
                                    .withValue("rep_id", "inviter::" + uid + ":" + phone)
                                    .withValue("server_time", meetupTime)
                                    .withValue("sender", uid)
                                    .withValue("type", 1)
                                    .withValue("body", body)
                                    .withValue("status", 10);

                            msgOps.add(builder.build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                // Meetup and follower rows are applied first, then messages, each as one batch on
                // its own authority; an empty list skips its call.
                if (!meetupOps.isEmpty()) {
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.applyBatch("cc.alnerex.provider.meetup", meetupOps);
                }

                if (!msgOps.isEmpty()) {
                    getContentResolver().applyBatch("cc.alnerex.provider.message", msgOps);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

            // extract photo paths from json and ask CallService to download these photo from server
            final int selfUid = AppPrefs.getInstance().getUserId();
            // pending gathers results from the photo callbacks and is sent to the call-service
            // thread as one message.
            final ArrayList pending = new ArrayList();
            Set<Integer> uidSet = new HashSet<>();
            // The loop runs over a separate copy of the uids, because the callbacks pass picPaths
            // itself to handleDownloadPhotoResponse and test it for emptiness.
            uidSet.addAll(picPaths.keySet());

            for (final Integer uid : uidSet) {
                final String picPath = picPaths.get(uid);

                // Starts one download per inviter that has a picture path; success and failure
                // both go through handleDownloadPhotoResponse.
                ApiClient.downloadPhoto(picPath, uid,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                ApiClient.handleDownloadPhotoResponse(uid, selfUid, picPath, bitmap, picPaths, pending);
                                // The call-service message goes out when picPaths is empty and
                                // pending has entries; it is skipped if that thread is not
                                // available.
                                if (picPaths.isEmpty() && !pending.isEmpty()) {
                                    // notify call service to download
                                    CallServiceThread thread = AppProcContext.getInstance().getAppThread();
                                    if (thread != null) {
                                        thread.sysMessage(new Message2(23, pending));
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                ApiClient.handleDownloadPhotoResponse(uid, selfUid, picPath, volleyError, picPaths, pending);

                                if (picPaths.isEmpty() && !pending.isEmpty()) {
                                    // notify call service to download
                                    CallServiceThread thread = AppProcContext.getInstance().getAppThread();
                                    if (thread != null) {
                                        thread.sysMessage(new Message2(23, pending));
                                    }
                                }
                            }
                        });
            }

            return null;
        }
    }

}
