/*
 * A phone-number entry screen for sign-up. It defaults the country and number from the SIM, lets
 * the user pick another country, and turns the terms text into two tappable links. Confirming the
 * number parses it against the current country and opens a timed registration session. That
 * session sends a start stats event and calls ApiClient.signUp, which leads to the verify screen
 * or a toast. A session ends once through reportRegisterEnd, which can be reached from a network
 * error, a ten-minute timeout, or onResume when the user returns while the timeout is still
 * pending.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cc.alnerex.MyApplication;
import cc.alnerex.R;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.net.stats.model.StatsItem;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.PhoneNumberTextWatcher;
import cc.alnerex.ui.cc.AutoResizeTextView;
import cc.alnerex.ui.contact.internal.ActivityCountrySelector;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRegisterNumber extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(ActivityRegisterNumber.class);
    /**
     * elapsedRealtime when the current registration session began; 0 means no session is open,
     * which turns off the check in onResume.
     */
    private long startTime;
    /**
     * Single-thread scheduler, created on first registration and reused for every later session's
     * timeout.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Pending timeout of the current session; it is non-null whenever startTime is non-zero,
     * because startRegistration sets both together.
     */
    private ScheduledFuture<?> timeoutFuture;

    /**
     * Current country selection, first taken from the SIM in setupTermsLink and later replaced by
     * the country selector's result; countryCode holds digits only, with no plus sign.
     */
    String countryName = null;
    String countryCode = null;
    String countryIso = null;
    /**
     * Current formatting watcher on the number field, replaced each time the country changes.
     */
    PhoneNumberTextWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read this intent's "reason" extra instead of
        // the one that first launched the screen.
        setIntent(intent);
        String errReason = intent.getStringExtra("verifyFailTip");
        if (!PhoneUtils.isBlank(errReason)) {
            showLongToast(errReason);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-zero start time means a session was opened and has not yet been ended by an error,
        // a timeout or an earlier resume.
        if (startTime > 0) {
            String number = ((TextView) findViewById(R.id.phone_number)).getText().toString();
            SparseArray<String> metaInfo = PhoneUtils.parsePhoneNumber(countryIso, countryCode, number);
            // A finished future means the timeout already ran or reportRegisterEnd cancelled it,
            // so the session was already reported and is not reported twice.
            if (!timeoutFuture.isDone()) {
                timeoutFuture.cancel(true);
                String cancelReason = "CANCEL";
                Intent intent = getIntent();
                int reasonCode = intent.getIntExtra("reason", 0);
                // Reason codes 1 to 3 become named cancel reasons; a missing extra, which defaults
                // to 0, or any other value stays "CANCEL".
                switch (reasonCode) {
                    case 1:
                        cancelReason = "MODIFY_NUMBER";
                        break;
                    case 2:
                        cancelReason = "RESEND_FAIL";
                        break;
                    case 3:
                        cancelReason = "VERIFY_FAIL";
                        break;
                }
                reportRegisterEnd(metaInfo.get(1), cancelReason);
            }
        }
    }

    // reset phone text watcher to make get correct number
    private void updatePhoneWatcher(EditText phoneEdit, final String iso, final String cc) {
        // Dropping the old watcher first keeps exactly one formatter on the field, tied to the
        // newest country.
        phoneEdit.removeTextChangedListener(watcher);
        watcher = new PhoneNumberTextWatcher(iso) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                View viewOk = findViewById(R.id.button_confirm_number);
                // The confirm button can be clicked only while the field has non-blank text, and
                // its background shows grey while it is blank.
                viewOk.setClickable(!PhoneUtils.isBlank(s.toString()));
                viewOk.setBackgroundResource((PhoneUtils.isBlank(s.toString())) ? R.drawable.rounded_bg_1_5dp_grey_d : R.drawable.new_theme_account_button_bg);
            }
        };
        phoneEdit.addTextChangedListener(watcher);
        String originStr = phoneEdit.getText().toString();
        // Text entered for the previous country may still carry that country's formatting, so it
        // is cut down to phone characters and set again so the new watcher formats it, with the
        // cursor placed at the end.
        if (!PhoneUtils.isBlank(originStr)) {
            // remove non phone chars
            phoneEdit.getText().clear();
            originStr = PhoneUtils.removeNonPhoneChars(originStr);
            phoneEdit.setText(originStr);
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
        }
    }

    private void setupViews() {
        setContentView(R.layout.activity_register_number);
        setupTermsLink();
    }

    private void setupTermsLink() {
        // Lets both auto-resizing labels shrink to 7dp (converted to pixels) so long country names
        // still fit.
        float minTextSize = DensityUtil.dpToPx(this, 7.0F);
        AutoResizeTextView countryNameView = (AutoResizeTextView) findViewById(R.id.country_name);
        AutoResizeTextView countryCodeView = (AutoResizeTextView) findViewById(R.id.country_code);
        countryNameView.setMinTextSize(minTextSize);
        countryCodeView.setMinTextSize(minTextSize);

        TextView termsLink = (TextView) findViewById(R.id.terms_link);
        termsLink.setTextColor(getColorRes(R.color.new_theme_grey_a));
        String term = getResources().getString(R.string.terms_of_use);
        String privacy = getString(R.string.privacy_policy);
        String termContent = getString(R.string.terms_link, term, privacy);
        // Each link covers the first place its label appears in the formatted string; the
        // terms_link format must contain both labels, or indexOf returns -1 and setSpan gets a
        // negative start.
        int termIndex = termContent.indexOf(term);
        int privacyIndex = termContent.indexOf(privacy);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(termContent);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = getString(R.string.usage_terms_url);
                String subject = getString(R.string.terms_of_use);
                openWebPage(url, subject);
            }
        }, termIndex, termIndex + term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = getString(R.string.privacy_terms_url);
                String subject = getString(R.string.privacy_policy);
                openWebPage(url, subject);
            }
        }, privacyIndex, privacyIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getColorRes(R.color.new_theme_blue_b)), termIndex, termIndex + term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getColorRes(R.color.new_theme_blue_b)), privacyIndex, privacyIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsLink.setText(spannableStringBuilder);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        // find sim settings
        countryIso = DeviceUtils.getSimCountry(this);
        // A device with no readable SIM country falls back to "US", for which
        // getCountryCodeForRegion yields 1.
        if (PhoneUtils.isBlank(countryIso)) {
            countryIso = "US";
        }
        countryCode = Integer.toString(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso));
        Locale locale = new Locale("", countryIso);
        countryName = locale.getDisplayCountry();
        String number = DeviceUtils.getPhoneNumber(this);

        if (!PhoneUtils.isBlank(number)) {
            // clean leading +, just in case
            if (number.startsWith("+")) {
                // The SIM number is compared and stored without the plus, and completeNumber adds
                // it back.
                number = number.substring(1);
            }

            String completeNumber;
            // The check is a plain text prefix. With code "1", "14155550123" becomes
            // "+14155550123" and the field gets "4155550123". A SIM number "4155550123" does not
            // start with "1", so it is logged and prefixed to "+14155550123" but left unchanged in
            // the field.
            if (number.startsWith(countryCode)) {
                completeNumber = "+" + number;
                number = number.substring(countryCode.length(), number.length());
            } else {
                logger.error("country code and phone number from sim not match! "
                        + countryCode + " " + number);
                completeNumber = "+" + countryCode + number;
            }

            PhoneNumberUtil phoneHelper = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNubmer = null;
            boolean isNumberValid = false;
            try {
                phoneNubmer = phoneHelper.parse(completeNumber, countryIso);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            if (phoneNubmer != null) {
                isNumberValid = phoneHelper.isValidNumber(phoneNubmer);
            }
            // A number that fails to parse or is not valid for the region is dropped, so the field
            // starts empty rather than prefilled.
            if (!isNumberValid) {
                number = null;
            }
        } else {
            number = null;
        }

        showCountry(countryIso, countryCode, countryName);
        EditText viewPhNumber = (EditText) findViewById(R.id.phone_number);
        // Setting null text leaves the field empty; the watcher added by showCountry above already
        // sees this text.
        viewPhNumber.setText(number);
        viewPhNumber.setSelection(viewPhNumber.getText().toString().length());
        viewPhNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action or an Enter key-down both submit as if confirm were
                // pressed; the null view is never read by onClickConfirmNumber.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        ) {
                    onClickConfirmNumber(null);
                    return true;
                }
                return false;
            }
        });
    }

    void showCountry(String countryIso, String countryCode, String countryName) {
        AutoResizeTextView viewCountryCode = (AutoResizeTextView) findViewById(R.id.country_code);
        // The code label shows the plus, but the countryCode field keeps digits only, so later
        // parses and prefixes add "+" themselves.
        viewCountryCode.setText("+" + countryCode);
        viewCountryCode.setTextSize(20.0F);

        AutoResizeTextView viewCountryName = (AutoResizeTextView) findViewById(R.id.country_name);
        viewCountryName.setText(countryName);
        viewCountryName.setTextSize(12.0F);

        // Every country change ends here, so the number field's formatter always follows the
        // country on screen.
        updatePhoneWatcher((EditText) findViewById(R.id.phone_number), countryIso, "+" + countryCode);
    }

    // report register start
    private void reportRegisterStart(String phoneNumberE164) {
        // Called right after startTime is set, so the elapsed value here is close to 0.
        int timeUsed = (int) (SystemClock.elapsedRealtime() - startTime);
        StatsItem statsItem = new StatsItem();
        statsItem.setElapse(timeUsed);
        statsItem.setSuccess(true);
        statsItem.setUid(-1);

        statsItem.getData().put("mkt", MyApplication.channel);
        statsItem.getData().put("pNum", phoneNumberE164);
        // startTime is sent as ctxId in both the start and end events, so the two reports of one
        // session share an id.
        statsItem.getData().put("ctxId", startTime);
        statsItem.setEventType("registerStart");
        AppProcContext.getInstance().signallingReport(statsItem);
    }

    private void reportRegisterEnd(String phoneNumberE164, String errorCode) {
        int timeUsed = (int) (SystemClock.elapsedRealtime() - startTime);
        StatsItem statsItem = new StatsItem();
        statsItem.setElapse(timeUsed);
        statsItem.setSuccess(false);
        statsItem.setUid(-1);
        statsItem.getData().put("mkt", MyApplication.channel);
        statsItem.getData().put("pNum", phoneNumberE164);
        statsItem.getData().put("ctxId", startTime);
        statsItem.getData().put("extra", errorCode);
        statsItem.setEventType("register");
        AppProcContext.getInstance().signallingReport(statsItem);
        // Zeroing the start time closes the session, and the cancel without interrupt stops a
        // pending timeout from reporting it again.
        startTime = 0;
        if (timeoutFuture != null) timeoutFuture.cancel(false);
    }

    private void startRegistration(final String phoneNumberE164, final String phoneNumber) {
        // A new start time also gives the new session a new ctxId.
        startTime = SystemClock.elapsedRealtime();
        Runnable cmd = new Runnable() {
            @Override
            public void run() {
                // The timeout runs on the executor thread ten minutes later and reports
                // "TIME_TOO_LONG" unless the screen is finishing.
                if (isFinishing()) return;
                reportRegisterEnd(phoneNumberE164, "TIME_TOO_LONG");
            }
        };
        if (executor == null) executor = new ScheduledThreadPoolExecutor(1);
        // A timeout left by an attempt that the server refused would close this session early.
        if (timeoutFuture != null) timeoutFuture.cancel(false);
        timeoutFuture = executor.schedule(cmd, 10, TimeUnit.MINUTES);

        AnalyticsBridge.getInstance().trackEvent("reg_do_regist");
        reportRegisterStart(phoneNumberE164);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                logger.debug("BKNET sign-up response " + jsonObject);
                dismissLoading();

                try {
                    // countryCode and countryIso are read when the response arrives, not when the
                    // request was sent, so a country changed in between goes to the verify screen.
                    if (jsonObject.has("success") && jsonObject.getInt("success") == 1) {
                        openVerify("+" + countryCode, phoneNumber, countryIso);
                    } else {
                        // A failed response without error_code throws a JSONException, which is
                        // only printed, so nothing is shown. Codes other than 1 to 4 are also
                        // ignored silently. Code 3 goes on to verification like a success.
                        int errCode = jsonObject.getInt("error_code");

                        switch (errCode) {
                            case 3:
                                String countryPrefix = "+" + countryCode;
                                openVerify(countryPrefix, phoneNumber, countryIso);
                                break;
                            case 1:
                                showLongToast(getResources().getString(R.string.error_unknown));
                                break;
                            case 4: // has been frozen
                                showLongToast(getResources().getString(R.string.phone_frozen_warning));
                                break;
                            case 2:
                                showLongToast(getResources().getString(R.string.register_fail_reason_2));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                logger.error("BKNET error while sign-up! " + err);
                reportRegisterEnd(phoneNumberE164,
                        "REG_" + (err.networkResponse != null ? err.networkResponse.statusCode : "UNKNOWN") + "_" +  err.toString());
                String errMsg = ErrorMessages.getErrorMessage(err, ActivityRegisterNumber.this);
                ActivityRegisterNumber.this.showLongToast(errMsg);
                dismissLoading();
            }
        };
        ApiClient.signUp(phoneNumberE164, listener, errListener);
    }

    public void onClickConfirmNumber(View v) {
        TextView viewPhone = (TextView) findViewById(R.id.phone_number);
        String number = viewPhone.getText().toString();
        // Parses against the country fields as they are at the moment of the tap; entry 1 is both
        // the number sent to signUp and the number in the stats.
        SparseArray<String> metaInfo = PhoneUtils.parsePhoneNumber(countryIso, countryCode, number);
        String phoneNumberE164 = metaInfo.get(1);
        // phoneNumber joins parsed entries 4 and 3 in that order. phoneNumberE164 is entry 1.
        String phoneNumber = metaInfo.get(4) + metaInfo.get(3);

        startRegistration(phoneNumberE164, phoneNumber);
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    public void onClickCountry(View view) {
        // This request code must match the case in onActivityResult, or the chosen country is
        // ignored.
        int code = 19384;
        Intent intent = new Intent(this, ActivityCountrySelector.class);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 19384:
                // The result is applied whenever data is present, without checking resultCode. A
                // missing country_code extra keeps the current code, while the name and ISO are
                // taken as given.
                if (data != null) {
                    countryIso = data.getStringExtra("country_iso");
                    int prefixCode = data.getIntExtra("country_code", Integer.parseInt(countryCode));
                    countryCode = Integer.toString(prefixCode);
                    countryName = data.getStringExtra("country_name");
                    showCountry(countryIso, countryCode, countryName);
                }
                break;
        }
    }

    public void openVerify(String countryPrefix, String phoneNumber, String iso) {
        Intent intent = new Intent(this, ActivityRegisterVerify.class);
        intent.putExtra("countryPrefix", countryPrefix);
        intent.putExtra("country2LetterISO", iso);
        intent.putExtra("phone", phoneNumber);
        // Sends the session's start time, or 0 if the session already ended, to the verify screen.
        intent.putExtra("registerTime", startTime);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }

    @Override
    protected int getEventTypeId() {
        throw new IllegalAccessError("Not implemented...");
    }
}
