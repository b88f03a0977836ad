/*
 * Drives the password-reset step after a code has been sent to a phone: the user types the
 * received code and a new password, and confirming sends the full phone number, the code and the
 * MD5 hex of the password to ApiClient.resetPassword. A single-thread scheduler ticks once a
 * second. Each tick hops to the UI thread and counts down a seconds value kept in the resend
 * view's tag, and resend is re-enabled once that value drops below zero. A successful resend
 * resets the tag to 30 and restarts the tick on the same scheduler, and the lazily inflated "not
 * got code" panel mirrors the same countdown. On success the returned uid and token are saved and
 * the home screen replaces the task, while some failures send the user back to the login screen
 * with a tip.
 */
package cc.alnerex.ui.account;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cc.alnerex.R;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.push.SysBroadcastReceiver;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.util.SparseArray;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityResetVerify extends BaseActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(ActivityResetVerify.class);

	/**
	 * onClickResend always resets currentType to smsType and requests with isVoice false.
	 */
	private int smsType = 1;
	private int voiceType = 2;
	private int currentType = smsType;

	/**
	 * Holds the part that PhoneUtils.parsePhoneNumber returns at key 2, shown in the tip line
	 * after the country name.
	 */
	String phoneNumber;
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Replaced on every successful resend, so only one countdown tick is scheduled at a time.
	 */
	private ScheduledFuture<?> resendTimerFuture;
	private Runnable resendTimerTask;
	/**
	 * Stays null until onClickNotGotCode inflates the stub, so every update to the panel's button
	 * checks for null first.
	 */
	private View notGotCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_verify);
		initViews();
		// initViews has already created the executor and scheduled the first countdown on it, so
		// later resends schedule on that same executor.
		if (scheduler == null) {
			scheduler = new ScheduledThreadPoolExecutor(1);
		}
	}

	@Override
	protected void onDestroy() {
		// shutdownNow stops the once-a-second tick so it no longer posts view updates after the
		// screen is gone; resendSuccessListener checks isShutdown for the same reason.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		super.onDestroy();
	}

	private void initViews() {
		TextView tipSeg2 = (TextView) findViewById(R.id.tip_seg2);
		String country2LetterISO = getIntent().getStringExtra(
				"country2LetterISO");
		SparseArray<String> phoneParts = PhoneUtils.parsePhoneNumber(
				country2LetterISO,
				getIntent().getStringExtra("countryPrefix"),
				getIntent().getStringExtra("phone"));
		phoneNumber = phoneParts.get(2);
		// A Locale with an empty language gives the country name in the device's default locale,
		// e.g. "US" becomes "United States" on an English device.
		String countryName = new Locale("", country2LetterISO)
				.getDisplayCountry();
		tipSeg2.setText("(" + countryName + ") " + phoneNumber);

		final EditText code = (EditText) findViewById(R.id.verify_code);
		final EditText password = (EditText) findViewById(R.id.password);
		final View confirmButton = findViewById(R.id.button_confirm_code);
		final View statusSwitch = findViewById(R.id.password_status_switch);
		final TextView resendView = (TextView) findViewById(R.id.resend);
		code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateConfirmButton(code, password, confirmButton);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		code.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// An IME send action or a hardware Enter key-down moves focus to the password
				// field instead of submitting.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					password.requestFocus();
					return true;
				}
				return false;
			}
		});
		// The countdown lives in the resend view's tag, so the tick, the resend listener and the
		// panel all read one shared number.
		int s = 30;
		resendView.setTag(s);
		resendTimerTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the scheduler thread and only posts work to the UI thread, since views
				// may be touched only there.
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Worked trace: tag 30 shows 30 on the first tick (delay 0), then 29, down
						// to 0 on the 31st tick; on the 32nd tick s is -1, the label switches to
						// resend, the future is cancelled, resend is enabled, and the tag is left
						// at -2.
						int s = (Integer) resendView.getTag();
						updateResendTimer(resendView, s);
						if (s < 0) {
							resendTimerFuture.cancel(true);
							setResendDisabled(resendView, false);
						}
						s--;
						resendView.setTag(s);
						logger.debug("resendTimer " + s);
					}
				});
			}
		};
		// Created here rather than in onCreate so the first countdown starts at once, with delay 0
		// and a one-second period.
		scheduler = new ScheduledThreadPoolExecutor(1);
		resendTimerFuture = scheduler.scheduleAtFixedRate(resendTimerTask, 0,
				1, TimeUnit.SECONDS);

		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateConfirmButton(code, password, confirmButton);
				// The show-password toggle is visible only while the password holds non-blank
				// text.
				statusSwitch
						.setVisibility(PhoneUtils.isBlank(s.toString()) ? View.INVISIBLE
								: View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		password.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done or Enter on the password submits through the same checks as tapping the
				// confirm button.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onClickConfirmCode(confirmButton);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnalyticsBridge.getInstance().trackEvent("reg_back");
	}

	@Override
	protected int getEventTypeId() {
		return 0;
	}

	/**
	 * Calls the superclass directly, so this path skips the reg_back event logged by the
	 * onBackPressed override.
	 */
	public void onClickBack(View v) {
		super.onBackPressed();
	}

	/**
	 * 重发验证码
	 * @param view
	 */
	public void onClickResend(View view) {
		currentType = smsType;
		Intent intent = getIntent();
		String tellNum = intent.getStringExtra("countryPrefix") + intent.getStringExtra("phone");
		boolean isVoice = false;
		// The countdown is not restarted here; it restarts only once the server reports success.
		ApiClient.requestResetCode(tellNum, isVoice,resendSuccessListener,resendErrorListener);
		showLoading();
	}

	//重发验证码-->成功监听
	private Response.Listener<JSONObject> resendSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject data) {
			dismissLoading();
			try {
				// A missing success key counts as failure, and then error_code must exist or
				// getInt throws into the catch, where only a stack trace is printed.
				if (data.has("success") && data.getBoolean("success")) {
					logger.debug("BKNET resend code request successfully!");
					// After onDestroy the executor is shut down and scheduling on it would throw
					// RejectedExecutionException, so a late response is dropped here.
					if (scheduler.isShutdown()) {
						return;
					}
					TextView resend = (TextView) findViewById(R.id.resend);
					resend.setTag(30);
					// Cancelling the old tick before scheduling a new one keeps two tasks from
					// both decrementing the shared tag, which would count down twice per second.
					if (resendTimerFuture != null) {
						resendTimerFuture.cancel(false);
					}
					setResendDisabled(resend, true);
					resendTimerFuture = scheduler.scheduleAtFixedRate(
							resendTimerTask, 0, 1, TimeUnit.SECONDS);
				} else {
					logger.warn("BKNET resend code request " + data);
					String errorMsg;
					int errorCode = data.getInt("error_code");
					// Code 1 has its own message; any other code shows the generic unknown-error
					// text followed by the number, e.g. code 7 appends " 7".
					switch (errorCode) {
					case 1:
						errorMsg = getString(R.string.reset_password_error_1);
						break;

					default:
						errorMsg = getString(R.string.error_unknown) + " "
								+ errorCode;
						break;
					}
					showLongToast(errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener resendErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			dismissLoading();
			logger.warn("BKNET error while request resend code! " + error);
			showLongToast(ErrorMessages.getErrorMessage(error, ActivityResetVerify.this));
		}
	};

	/**
	 * A negative s means the countdown has ended, so the inline view and the panel's button, if
	 * inflated, show plain resend labels instead of a seconds count.
	 */
	private void updateResendTimer(TextView resendTimer, int s) {
		resendTimer.setText(s < 0 ? getString(R.string.label_resend)
				: getString(R.string.resend_verify_timer, s));
		if (notGotCodeView != null) {
			((Button) notGotCodeView.findViewById(R.id.dialog_resend_button))
					.setText(s < 0 ? getString(R.string.account_button_resend_code)
							: getString(
									R.string.account_button_resend_code_wait_tip,
									s));
		}
	}

	// 倒数期间resend不可点击，倒数结束后才可点击
	private void setResendDisabled(TextView resendView, boolean disabled) {
		// While disabled the view shows the countdown on a transparent background and ignores
		// taps; enabled, it takes the rounded button background and white text.
		if (disabled) {
			resendView.setTextSize(18);
			resendView.setTextColor(getColorRes(R.color.new_theme_blue_b));
			resendView.setBackgroundResource(android.R.color.transparent);
			resendView.setClickable(false);

		} else {
			resendView.setTextSize(14);
			resendView.setTextColor(getColorRes(R.color.white));
			resendView
					.setBackgroundResource(R.drawable.new_theme_account_button_only_right_rounded);
			resendView.setClickable(true);
		}
		if (notGotCodeView != null) {
			Button resend = (Button) notGotCodeView
					.findViewById(R.id.dialog_resend_button);
			if (disabled) {
				resend.setTextSize(14);
				resend.setTextColor(getColorRes(R.color.grey_a));
				resend.setBackgroundResource(R.drawable.rounded_bg_1_5dp_grey_d);
				resend.setClickable(false);
			} else {
				// setTextAppearance restores the button's text styling from AccountButtonText
				// instead of resetting size and colour one by one.
				resend.setTextAppearance(this, R.style.AccountButtonText);
				resend.setBackgroundResource(R.drawable.new_theme_account_button_bg);
				resend.setClickable(true);
			}
		}
	}

	public void onClickNotGotCode(View view) {
		closeIMEWithoutFocus(view);
		// The stub is inflated only once; later calls just make the existing panel visible again.
		if (notGotCodeView == null) {
			notGotCodeView = ((ViewStub) findViewById(R.id.not_got_code_ui))
					.inflate();
			ImageView closeButton = (ImageView) notGotCodeView
					.findViewById(R.id.close);
			closeButton
					.setOnTouchListener(new ColorTouchListener(closeButton,
							getResources().getColor(R.color.new_theme_grey_a)));
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notGotCodeView.setVisibility(View.GONE);
				}
			});

			TextView dialogTipSeg2 = (TextView) notGotCodeView
					.findViewById(R.id.tip_seg2);
			dialogTipSeg2.setText(((TextView) findViewById(R.id.tip_seg2))
					.getText().toString());

			final TextView resendView = (TextView) findViewById(R.id.resend);
			// The tag runs from 30 down to 0 while counting and is negative once finished, so sec
			// >= 0 means resend must stay disabled.
			int sec = (Integer) findViewById(R.id.resend).getTag();
			setResendDisabled(resendView, sec >= 0);
			updateResendTimer(resendView, sec);

			Button dialogResendButton = (Button) notGotCodeView
					.findViewById(R.id.dialog_resend_button);
			dialogResendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickResend(resendView);
					notGotCodeView.setVisibility(View.GONE);
				}
			});
			// setOnClickListener makes a view clickable, so clickability is set again afterwards
			// to match the countdown.
			dialogResendButton.setClickable(sec < 0);
			
			Button modifyNumber = (Button) notGotCodeView
					.findViewById(R.id.dialog_modify_number);
			modifyNumber.setText(getString(R.string.account_button_change_phone_number));
			modifyNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null tip returns to the login screen with no message.
					goToLoginWithTip(null);
				}
			});
		}
		notGotCodeView.setVisibility(View.VISIBLE);
	}

	/**
	 * 点击完成按钮
	 * @param view
	 */
	public void onClickConfirmCode(View view) {
		EditText code = (EditText) findViewById(R.id.verify_code);
		EditText password = (EditText) findViewById(R.id.password);
		// Re-runs the filled check, which also refreshes the button, so an Enter key from the
		// password field cannot skip it.
		if (!updateConfirmButton(code, password, view)) {
			return;
		}
		// 完成按钮--->密码
		String passwordText = password.getText().toString();
		if (PhoneUtils.isBlank(passwordText) || passwordText.length() < 6) {
			return;
		}
		//事件跟踪
		AnalyticsBridge.getInstance().trackEvent("reg_pwd_next");
		Intent intent = getIntent();
		final String countryPrefix = intent.getStringExtra("countryPrefix");
		// 完整手机号
		final String fullPhone = countryPrefix + intent.getStringExtra("phone");
		// 国家二字母代码
		final String country2LetterISO = intent.getStringExtra("country2LetterISO");
		// 验证码
		String verifyCode = code.getText().toString();
		// 处理后的新密码
		String newPassword = Md5Utils.md5Hex(passwordText);
		showLoading();
		ApiClient.resetPassword(fullPhone, verifyCode, newPassword,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject data) {
						dismissLoading();
						try {
							// On success uid and token must both be present; a missing one throws
							// JSONException, which is only printed after loading has already been
							// dismissed.
							if (data.has("success") && data.getBoolean("success")) {
								int uid = data.getInt("uid");
								String token = data.getString("token");
								AppPrefs userInfo = AppPrefs
										.getInstance();
								// 保存用户信息
								userInfo.saveUserInfo(uid, fullPhone, token,
										countryPrefix, country2LetterISO);
								// 跳转到主界面
								forwardToHome();
								// Enables SysBroadcastReceiver at run time; DONT_KILL_APP keeps
								// the process running while the component state changes.
								getApplicationContext()
										.getPackageManager()
										.setComponentEnabledSetting(
												new ComponentName(
														ActivityResetVerify.this,
														SysBroadcastReceiver.class),
												PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
												PackageManager.DONT_KILL_APP);

							} else {
								// Error 1 returns to login with the wrong-code tip; codes other
								// than 1 and 2 show nothing.
								switch (data.getInt("error_code")) {
								case 1:
									goToLoginWithTip(getString(R.string.msg_verification_code_wrong));
									break;
								case 2:
									String errorMessage;
									boolean frozen = false;
									if (data.has("triesLeft")) {
										int triesLeft = data.getInt("triesLeft");
										// E.g. triesLeft 2 shows the plural text for 2 chances; 0
										// or less marks the number frozen and returns to login
										// with that warning instead of a toast.
										if (triesLeft > 0) {
											errorMessage = getResources()
													.getQuantityString(
															R.plurals.invalid_code_xxx_chances_left,
															triesLeft, triesLeft);
										} else {
											frozen = true;
											errorMessage = getString(R.string.phone_frozen_warning);
										}
									} else {
										// Without triesLeft, error 2 falls back to a fixed message
										// shown as a toast.
										errorMessage = getString(R.string.reset_password_error_2);
									}
									if (frozen) {
										goToLoginWithTip(errorMessage);
									} else {
										showLongToast(errorMessage);
									}
									break;
								default:
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						logger.warn("BKNET error while verify! " + error);
						showLongToast(ErrorMessages.getErrorMessage(error, ActivityResetVerify.this));
						dismissLoading();
					}
				});
	}

	private synchronized void forwardToHome() {
		// The onboarding option is set only when AccountStore holds no account info.
		if (AccountStore.getAccountInfo().isEmpty()) {
			AccountStore.setOnBoardOption(3);
		}
		logger.debug("forwardToHomeActivity");
		Intent intent = new Intent(this, ActivityHome.class);
		intent.putExtra("checkGcm", true);
		// CLEAR_TASK with NEW_TASK empties the current task, so back from home cannot return to
		// this reset flow.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_enter);
	}

	private void goToLoginWithTip(String tip) {
		Intent intent = new Intent(ActivityResetVerify.this, ActivityLogin.class);
		intent.putExtra("verifyFailTip", tip);
		// CLEAR_TOP reuses the login screen if it is already in the back stack and finishes
		// everything above it, this screen included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 验证填写是否完成
	 * @param code
	 * @param password
	 * @param confirmButton
	 * @return
	 */
	private boolean updateConfirmButton(EditText code, EditText password, View confirmButton) {
		String codeText = code.getText().toString();
		String passwordText = password.getText().toString();
		// Example: code "1234" with password "abc12" (5 characters) gives false, a grey background
		// and no clicks; one more password character makes it true.
		boolean filled = !(PhoneUtils.isBlank(codeText) || PhoneUtils.isBlank(passwordText) || passwordText.length() < 6);
		confirmButton.setClickable(filled);
		confirmButton.setBackgroundResource(filled? R.drawable.new_theme_account_button_bg
						: R.drawable.rounded_bg_1_5dp_grey_d);
		return filled;
	}

	/*
	 * 密码可显示眼状态切换
	 */
	public void onClickSwitchPasswordStatus(View view) {
		EditText text = (EditText) findViewById(R.id.password);
		int inputType = text.getInputType();
		int selectionStart = text.getSelectionStart();
		ImageView imageView = (ImageView) view;
		// Only the exact TEXT plus PASSWORD type counts as hidden; any other type is switched to
		// hidden.
		if(inputType == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			text.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
			imageView.setImageResource(R.drawable.btn_display_blue);
		} else {
			text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			imageView.setImageResource(R.drawable.btn_display_black);
		}
		// Changing the input type can move the cursor, so the earlier selection start is put back.
		text.setSelection(selectionStart);
	}
}
