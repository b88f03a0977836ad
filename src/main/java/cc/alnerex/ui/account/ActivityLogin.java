/*
 * Runs the phone-and-password sign-in screen. On creation initLoginForm prefills the country and
 * number from saved user fields or, failing that, from the SIM. onCountrySelected then shows the
 * country and rebinds a formatting watcher to the number field, and two text watchers make the
 * login button clickable when both fields are non-blank. onClickLogin normalises the number for
 * the chosen country, hashes the password with MD5 and calls the server: success saves the session
 * and moves to home, failure shows a message or the forced-verification dialog. countryCode,
 * countryIso and countryName are shared by form setup, the country picker result and both server
 * calls.
 */
package cc.alnerex.ui.account;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.net.stats.model.StatsItem;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.push.SysBroadcastReceiver;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.PhoneNumberTextWatcher;
import cc.alnerex.ui.cc.AutoResizeTextView;
import cc.alnerex.ui.contact.internal.ActivityCountrySelector;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLogin extends BaseActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(ActivityLogin.class);

	/**
	 * Set only in initLoginForm, to "+" plus country code plus SIM digits, and reset to null when
	 * that number does not validate.
	 */
	private String fullPhoneNumber;// full number read from the SIM card
	
	// base on user real setting
	String countryName = null;	// e.g. United States
	/**
	 * Digits without the plus, e.g. "1"; onActivityResult parses it back with Integer.parseInt, so
	 * it must stay numeric.
	 */
	String countryCode = null;	// e.g. 1
	String countryIso = null;	// e.g. US
	
	// phone number text watcher for validation
	PhoneNumberTextWatcher phoneWatcher; 
	
	/**
	 * Taken in onCreate after the form is built; reportLogin subtracts it to get the time spent on
	 * this screen.
	 */
	private long startTime;

	private void bindPhoneField(final EditText phoneNumberEdit, String countryISO2, String countryPrefix) {
		
		// Without removing the old watcher, each country change would add another listener still
		// formatting for the previous region.
		if(phoneWatcher != null){
			phoneNumberEdit.removeTextChangedListener(phoneWatcher);
		}
		phoneWatcher = new PhoneNumberTextWatcher(countryISO2) {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				
				// The button depends on both fields, so the password is read again on every change
				// of the number.
				EditText passwordEdit = (EditText) findViewById(R.id.password);
				
				boolean enable = !PhoneUtils.isBlank(s.toString()) && !PhoneUtils.isBlank(passwordEdit.getText().toString());
				View submitBtn  = findViewById(R.id.button_login);
				submitBtn.setClickable(enable);
				submitBtn.setBackgroundResource(enable ? R.drawable.new_theme_account_button_bg: R.drawable.rounded_bg_1_5dp_grey_d);
			}
		};
		phoneNumberEdit.addTextChangedListener(phoneWatcher);
		// Existing text is cleared and set again without non-phone characters, so the new watcher
		// reformats it for the new region; the cursor then moves to the end.
		String phoneStr = phoneNumberEdit.getText().toString();
		if(!PhoneUtils.isBlank(phoneStr)) {
			phoneNumberEdit.getText().clear();
			phoneNumberEdit.setText(PhoneUtils.removeNonPhoneChars(phoneStr));
			phoneNumberEdit.setSelection(phoneNumberEdit.getText().toString().length());
		}
	}

	/** Reports the login result: elapsed ms since the screen was created, success flag,
	 * uid, phone number and an optional error extra.
	 */
	private void reportLogin(boolean success, String pNum, int uid, String extra) {
		// The cast to int holds until about 24.8 days of elapsed milliseconds, where 2147483647 ms
		// overflows.
		int elapse = (int)(SystemClock.elapsedRealtime() - startTime);
		StatsItem item = new StatsItem();
		item.setElapse(elapse);
		item.setSuccess(success);
		item.setUid(uid);
		item.getData().put("pNum", pNum);
		if(extra != null) item.getData().put("extra", extra);
		item.setEventType("login");
		AppProcContext.getInstance().signallingReport(item);
	}
	
	/**
	 * Callers pass the prefix with its plus, e.g. "+1", stored under "countryPrefix", plus the
	 * national number.
	 */
	private void openResetVerify(final String phoneNumber, final String countryCode, String countryISO) {
		Intent intent = new Intent(ActivityLogin.this, ActivityResetVerify.class);
		intent.putExtra("countryPrefix", countryCode);
		intent.putExtra("phone", phoneNumber);
		intent.putExtra("country2LetterISO", countryISO);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
	}
	
	/**
	 * Saved account fields are tried first; only when they yield no number does the SIM country
	 * and number fill the form.
	 */
	private void initLoginForm() {
		final float minSize = DensityUtil.dpToPx(this, 7.0F);
		AutoResizeTextView countryNameText = (AutoResizeTextView) findViewById(R.id.country_name);
		AutoResizeTextView countryCodText = (AutoResizeTextView) findViewById(R.id.country_code);
		countryNameText.setMinTextSize(minSize);
		countryCodText.setMinTextSize(minSize);
		
		String phoneNumber = null;
		// get current account info
		String[] userFields = AppPrefs.getInstance().getSavedUserFields();
		// The text after the plus in field 0 becomes countryCode, e.g. "+44" gives "44"; with no
		// plus, indexOf gives -1 and the whole string is kept.
		if(!PhoneUtils.isBlank(userFields[0])) {
			countryCode = userFields[0].substring(userFields[0].indexOf("+") + 1);
			countryIso = userFields[2];
			// With no saved ISO code, the region comes from the code, e.g. 44 gives "GB";
			// Integer.valueOf throws if the saved code is not numeric.
			if(PhoneUtils.isBlank(countryIso)){
				// derive the region from the country code
				countryIso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.valueOf(countryCode));
			}
			// The display name uses the device's default locale, e.g. "United Kingdom" for GB in
			// English.
			countryName = new Locale("", countryIso).getDisplayCountry();
			phoneNumber = userFields[1];
		}
		if(PhoneUtils.isBlank(phoneNumber)){
			// default country from the device
			countryIso = DeviceUtils.getSimCountry(this);
			// An empty SIM country falls back to US, whose code 1 is then looked up below.
			if(PhoneUtils.isBlank(countryIso)){
				// default country
				countryIso = "US";
			}
			countryName = new Locale("", countryIso).getDisplayCountry();
			countryCode = Integer.toString(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso));
			// read number for sim card default
			String phoneOfSim = DeviceUtils.getPhoneNumber(this);
			// A SIM number "+14155550100" loses its plus, starts with code "1", so fullPhoneNumber
			// is "+14155550100" and the field gets "4155550100".
			if(!PhoneUtils.isBlank(phoneOfSim)){
				if (phoneOfSim.startsWith("+")) {
					phoneOfSim = phoneOfSim.substring(1);
				}
				if(phoneOfSim.startsWith(countryCode)){
					fullPhoneNumber = "+" + phoneOfSim;
					phoneOfSim = phoneOfSim.substring(countryCode.length(), phoneOfSim.length());
				}else{
					// code from sim and input number not match!
					logger.error("country code and phone number from sim not match! " + countryCode + " " + phoneOfSim);
					// prefix the number with the country code
					fullPhoneNumber = "+" + countryCode + phoneOfSim;
				}
				
				// A parse failure leaves pn null, which counts as invalid exactly like a number
				// that parses but does not validate.
				PhoneNumberUtil pnh = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber pn = null;
				try{
					pn = pnh.parse(fullPhoneNumber, countryIso);
				}catch (NumberParseException pe){
					pe.printStackTrace();
				}
				boolean ok = true;
				if(pn == null || !pnh.isValidNumber(pn)){
					fullPhoneNumber = null;
					ok = false;
				}
				// When validation fails, phoneNumber stays null and the number field starts empty.
				if(ok){
					phoneNumber = phoneOfSim;
				}
			}
		}
		
		// show the country and bind the PhoneNumberTextWatcher
		onCountrySelected(countryIso, countryCode, countryName);
		// onCountrySelected ran first, so the fresh watcher formats the prefilled number as it is
		// set.
		EditText numberEdit = (EditText) findViewById(R.id.phone_number);
		EditText passEdit = (EditText) findViewById(R.id.password);
		numberEdit.setText(phoneNumber);
		// With a number already present, focus skips straight to the password.
		if(!PhoneUtils.isBlank(phoneNumber)){
			passEdit.requestFocus();
		}
		
		numberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Next on the soft keyboard or a hardware Enter press moves to the password;
				// returning true consumes the event.
				if( (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					View passwordEdit = findViewById(R.id.password);
					passwordEdit.requestFocus();
					// goto password input
					handled = true;
				}
				return handled;
			}
		});
		passEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done or Enter submits through onClickLogin, which still returns early while the
				// button is not clickable, so an incomplete form is not sent.
				if( (actionId == EditorInfo.IME_ACTION_DONE)
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					// press done, click
					View submitBtn  = findViewById(R.id.button_login);
					onClickLogin(submitBtn);
					handled = true;
				}
				return handled;
			}
		});
		// Mirrors the check in the phone watcher so the button reacts to edits in either field.
		passEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditText phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
				boolean enable = !PhoneUtils.isBlank(s.toString()) && !PhoneUtils.isBlank(phoneNumberEdit.getText().toString());
				View submitBtn  = findViewById(R.id.button_login);
				submitBtn.setClickable(enable);
				submitBtn.setBackgroundResource(enable ? R.drawable.new_theme_account_button_bg: R.drawable.rounded_bg_1_5dp_grey_d);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private synchronized void forwardToHome() {
		// With no stored account info, the on-board option is set to 3 and a care meetup entry is
		// added with the current time before leaving.
		if(AccountStore.getAccountInfo().isEmpty()) {
			AccountStore.setOnBoardOption(3);
			// the account is new on this device: its conversations start with Alnerex Care
			MeetupDataHelper.addCareMeetup(System.currentTimeMillis(), false);
		}
		logger.debug("forwardToHomeActivity");
		Intent intent = new Intent(this, ActivityHome.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("checkGcm", true);
		// NEW_TASK with CLEAR_TASK removes this login screen and the rest of the task, so Back
		// from home cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
	}
	
	@Override
	protected int getEventTypeId() {
		throw new IllegalAccessError("Not implemented...");
	}
	
	@Override
	public void handleAction(String action, Bundle data) {
		super.handleAction(action, data);
		// The action string matches the one passed to presentDialog for sign-in error code 3, so
		// that dialog leads into the reset-code flow for the number in the field.
		if("show_force_verification_box".equals(action)){
			// start the password reset via verification
			onClickForgetPassword(null);
		}
	}
	
	/**
	 * Fixed sizes 18 and 10 are applied on each call, then the number field is rebound to a
	 * watcher for the new region with the prefix in "+" form.
	 */
	void onCountrySelected(String iso2, String prefix, String name) {
		
		AutoResizeTextView countryCodText = (AutoResizeTextView) findViewById(R.id.country_code);
		countryCodText.setTextSize(18);
		countryCodText.setText("+" + prefix);
		
		AutoResizeTextView countryNameText = (AutoResizeTextView) findViewById(R.id.country_name);
		countryNameText.setTextSize(10);
		countryNameText.setText(name);
		
		logger.debug("onCountrySelected " + countryCodText.getTextSize() + " " + countryNameText.getTextSize());
		
		EditText phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
		bindPhoneField(phoneNumberEdit, iso2, "+"+prefix);
	}

	@Override
	public void handleSettingsAction(String action, boolean actionTaken, Bundle data) {
		super.handleSettingsAction(action, actionTaken, data);
		if("show_force_verification_box".equals(action)){
			// no action needed
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
		super.onActivityResult(requestCode, resultCode, data);
		// 19384 is the request code used by onClickCountry; null data leaves the country
		// unchanged, and a missing country_code keeps the current code.
		if(requestCode == 19384 && data != null) {
			countryIso = data.getStringExtra("country_iso");
			countryCode = Integer.toString(data.getIntExtra("country_code", Integer.parseInt(countryCode)));
			countryName = data.getStringExtra("country_name");
			onCountrySelected(countryIso, countryCode, countryName);
		}
	}
	
	public void onClickBack(View view) {
		super.onBackPressed();
	}

	public void onClickCountry(View view) {
		AnalyticsBridge.getInstance().trackEvent("reg_code");
		Intent intent = new Intent(this, ActivityCountrySelector.class);
		startActivityForResult(intent, 19384);
	}
	
	/**
	 * A blank number only shows a toast; otherwise the loading indicator stays up until either
	 * listener dismisses it.
	 */
	public void onClickForgetPassword(View view) {
		AnalyticsBridge.getInstance().trackEvent("reg_forgot");
		TextView phoneNumberEdit = (TextView) findViewById(R.id.phone_number);
		String phoneNumberStr = phoneNumberEdit.getText().toString();
		if(PhoneUtils.isBlank(phoneNumberStr)) {
			showLongToast(getResources().getString(R.string.label_phone_not_valid));
		}else{
			final String countryPrefix = "+" + countryCode;
			// The result is keyed by small ints: entry 1 is sent to the server, and entries 4 and
			// 3 are joined for the number shown on the reset screen.
			SparseArray<String> phoneItem = PhoneUtils.parsePhoneNumber(countryIso, countryPrefix, phoneNumberStr);
			final String phoneNumberE164 = phoneItem.get(1);
			final String phoneNumber = phoneItem.get(4) + phoneItem.get(3);
			showLoading();
			ApiClient.requestResetCode(phoneNumberE164, false, new Response.Listener<JSONObject>(){
				@Override
				public void onResponse(JSONObject response) {
					dismissLoading();
					try {
						// Here success is a boolean; error codes 1 and 2 show their messages and
						// any other code shows nothing.
						if(response.getBoolean("success")){
							openResetVerify(phoneNumber, countryPrefix, countryIso);
						}else{
							switch (response.getInt("error_code")) {
							case 1:
								showLongToast(getResources().getString(R.string.reset_password_error_1));
								break;
							case 2:
								showLongToast(getResources().getString(R.string.reset_password_error_2));
								break;
							default:
								break;
							}
						}
					} catch (JSONException e) {
						// A malformed response is only printed; loading was already dismissed at
						// the top of the listener.
						e.printStackTrace();
						
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoading();
					logger.warn("BKNET error while reset password! " + error);
					showLongToast(ErrorMessages.getErrorMessage(error, ActivityLogin.this));
				}
			});
		}
	}

	/**
	 * Both the button and the keyboard Done path pass through the clickable check. Only entry 1 of
	 * the parsed number is sent, and the password goes out as its MD5 hex digest, never as typed.
	 */
	public void onClickLogin(View view) {
		if (!view.isClickable())
			return;
		AnalyticsBridge.getInstance().trackEvent("reg_signin");
		TextView phoneNumberEdit = (TextView) findViewById(R.id.phone_number);
		String phoneNumberStr = phoneNumberEdit.getText().toString();
		final String countryPrefix = "+" + countryCode;
		SparseArray<String> phoneItem = PhoneUtils.parsePhoneNumber(countryIso, countryPrefix, phoneNumberStr);
		final String phoneNumber = phoneItem.get(1);
		
		TextView passwordEdit = (TextView) findViewById(R.id.password);
		String password = Md5Utils.md5Hex(passwordEdit.getText().toString());

		showLoading();
		ApiClient.signIn(phoneNumber, password, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Success is read as an int equal to 1, unlike the boolean of the reset
					// response; a missing key counts as failure.
					boolean success = response.has("success") && response.getInt("success") == 1;
					if(success) reportLogin(true, phoneNumber, response.getInt("uid"), null);
					if (success) {
						logger.debug("BKNET sign-in successfully!");
						int uid = response.getInt("uid");
						String ticket = response.getString("token");
						// The prefix with its plus and the ISO code are saved with the session,
						// which initLoginForm can later read back as saved user fields.
						AppPrefs.getInstance().saveUserInfo(uid, phoneNumber, ticket, countryPrefix, countryIso);
						logger.debug("BKNET uid & number & ticket & countryPrefix saved to pref!");
						
						// Loading is dismissed before forwardToHome clears this task; the receiver
						// is then enabled and stats sent.
						dismissLoading();
						forwardToHome();
						// enable the system broadcast receiver
						getApplicationContext().getPackageManager().setComponentEnabledSetting(
									new ComponentName(ActivityLogin.this, SysBroadcastReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
						// Status 1 is reported here and -1 from the error listener.
						ApiClient.Stats.reportIf(phoneNumber, uid, 1);
					} else {
						// sign-in failed
						logger.warn("BKNET sign-in failed! " + phoneNumber + " " + response);
						// getString and getInt throw if "error" or "error_code" is missing,
						// landing in the catch below with the generic failure toast.
						String errorDesc = response.getString("error");
						int errCode = response.getInt("error_code");
						// Code 1 appends the server's description, 3 opens the forced-verification
						// dialog unless the activity is finishing, 2 shows the password mismatch
						// text; other codes show nothing.
						switch (errCode) {
						case 1:
							showLongToast(getString(R.string.msg_sign_in_failed) + " " + errorDesc);
							break;
						case 3:
							if (!isFinishing())
								presentDialog("show_force_verification_box", null, getString(R.string.force_verify_text), true, false, null);
							break;
						case 2:
							showLongToast(getString(R.string.label_password_phone_not_match));
						}
						// Saved user info is cleared after every failed sign-in response, whatever
						// the error code.
						AppPrefs.getInstance().clearUserInfo();
						dismissLoading();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					dismissLoading();
					showLongToast(getString(R.string.msg_sign_in_failed));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The extra carries the HTTP status when a response arrived, else UNKNOWN, e.g.
				// "LOGIN_500_" followed by the error text.
				reportLogin(false, phoneNumber, -1, "LOGIN_" + (error.networkResponse != null ? error.networkResponse.statusCode : "UNKNOWN") + "_" + error.toString());
				ApiClient.Stats.reportIf(phoneNumber, -1, -1);
				logger.error("BKNET sign-in error " + error.toString());
				showLongToast(ErrorMessages.getErrorMessage(error, ActivityLogin.this));
				dismissLoading();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		initLoginForm();
		
		// Timing starts after the layout and prefill are done, so reportLogin measures from when
		// the form is ready.
		startTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		
		// A non-blank verifyFailTip from the delivering intent is shown as a long toast.
		String tip = intent.getStringExtra("verifyFailTip");
		if(!PhoneUtils.isBlank(tip)){
			showLongToast(tip);
		}
	}

}
