/*
 * Lets the user change the password. Both password fields share one TextWatcher that re-evaluates
 * the confirm button on each edit, making it clickable and colored only when both fields are
 * non-blank and at least six characters long. onClickConfirm repeats those checks, rejects an
 * unchanged password, then passes the phone number and MD5 hex digests of both passwords to
 * ApiClient.changePassword. On success it stores the returned uid and token as the new ticket,
 * reloads account info and closes; otherwise it shows a message chosen from the error code or the
 * network error.
 */
package cc.alnerex.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.util.Md5Utils;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityChangePassword extends BaseBackendActivity {

    private static final Logger logger = LoggerFactory.getLogger(ActivityChangePassword.class);

    @Override
    protected int getEventTypeId() {
        return ActivityChangePassword.class.getSimpleName().hashCode();
    }

    /**
     * @brief 为密码输入框添加监听，输入变化时更新确认按钮状态
     */
    private void checkTicketValid() {
        final EditText currentPassword = (EditText) findViewById(R.id.current_password);
        final EditText newPassword = (EditText) findViewById(R.id.new_password);
        final View confirmButton = findViewById(R.id.button_confirm_change);

        // One watcher instance serves both fields, so an edit in either one re-checks both values
        // together.
        final TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmButton(currentPassword, newPassword, confirmButton);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires the analytics event on every change once the edited field has four or more
                // characters, not just the first time.
                if (s.toString().length() >= 4) {
                    AnalyticsBridge.getInstance().trackEvent("reg_verify_input");
                }
            }
        };
        currentPassword.addTextChangedListener(watcher);
        newPassword.addTextChangedListener(watcher);
    }

    /**
     * Returns whether both passwords pass; for example "abc12" (five characters) in either field
     * leaves the button unclickable with the grey background. onClickConfirm reuses it with the
     * clicked view as the button.
     */
    private boolean updateConfirmButton(EditText currentPassword, EditText newPassword, View confirmButton) {

        String currentPasswordStr = currentPassword.getText().toString();
        String newPasswordStr = newPassword.getText().toString();

        boolean notValid = PhoneUtils.isBlank(currentPasswordStr) || currentPasswordStr.length() < 6 || PhoneUtils.isBlank(newPasswordStr) || newPasswordStr.length() < 6;
        confirmButton.setClickable(!notValid);

        // 根据输入情况设置确认按钮的背景色
        confirmButton.setBackgroundResource(!notValid ? R.drawable.new_theme_account_button_bg : R.drawable.rounded_bg_1_5dp_grey_d);

        return !notValid;
    }

    //点击后退按钮
    public void onClickBack(View v) {
        this.onBackPressed();
    }

    public void onClickConfirm(View v) {

        final EditText currentPassword = (EditText) findViewById(R.id.current_password);
        final EditText newPassword = (EditText) findViewById(R.id.new_password);
        // Passing the clicked view re-applies the button state and stops here if either field is
        // blank or too short.
        if (!updateConfirmButton(currentPassword, newPassword, v)) {
            return;
        }

        final String currentPasswordStr = currentPassword.getText().toString();
        final String newPasswordStr = newPassword.getText().toString();
        if (PhoneUtils.isBlank(currentPasswordStr) || currentPasswordStr.length() < 6) {
            return;
        }



        if (PhoneUtils.isBlank(newPasswordStr) || newPasswordStr.length() < 6) {
            return;
        }

        // An unchanged password is rejected locally with a toast, before any loading indicator or
        // request.
        if (PhoneUtils.equalsNullSafe(currentPasswordStr,newPasswordStr)) {
            showLongToast(getString(R.string.label_password_not_modified));
            return;
        }

        showLoading();

        // Only MD5 hex digests of the passwords are passed here, never the plain text, together
        // with the stored phone number.
        ApiClient.changePassword(getPhoneNumber(),
                Md5Utils.md5Hex(currentPasswordStr),
                Md5Utils.md5Hex(newPasswordStr),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // optInt yields 0 for a missing key, so this log line cannot throw, unlike
                        // the getInt calls below.
                        logger.debug("BKNET changePassword " + jsonObj.optInt("success") + " " + jsonObj.optInt("error_code"));
                        dismissLoading();

                        try {
                            // Success requires the key to exist and equal 1; any other value, or a
                            // missing key, takes the error branch.
                            if (jsonObj.has("success") &&
                                    jsonObj.getInt("success") == 1) // 修改密码成功
                            {
                                // A missing uid or token throws JSONException before the ticket is
                                // saved, which ends in the generic failure toast.
                                int uid = jsonObj.getInt("uid");
                                String token = jsonObj.getString("token");

                                // 保存改变的 ticket
                                AppPrefs.getInstance().updateTicket(uid, token);

                                // Runs only after the new uid and token have been stored.
                                getAppThread().loadAccountInfo();

                                // 正确完成处理，显示toast，并返回
                                showLongToast(getResources().getString(R.string.change_password_succeed_toast));
                                // Closing the screen here means the success toast is the last
                                // feedback the user sees on this page.
                                finish();
                            } else {
                                String errorMessge;
                                int errorCode = jsonObj.getInt("error_code");
                                // Code 2 gets the phone-mismatch message; code 1 and any other
                                // code share the generic failure text, and a missing error_code
                                // falls to the catch below.
                                switch (errorCode) {
                                    case 1:
                                        errorMessge = getResources().getString(R.string.change_password_fail_toast);
                                        break;
                                    case 2:
                                        errorMessge = getResources().getString(R.string.label_password_phone_not_match);
                                        break;
                                    default:
                                        errorMessge = getResources().getString(R.string.change_password_fail_toast);
                                        break;
                                }

                                showLongToast(errorMessge);
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                            showLongToast(getResources().getString(R.string.change_password_fail_toast));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();
                        logger.error("BKNET error while change password " + error);
                        // The generic failure text is followed by a description of the network
                        // error from ErrorMessages.
                        showLongToast(getResources().getString(R.string.change_password_fail_toast) +
                                " " + ErrorMessages.getErrorMessage(error, ActivityChangePassword.this));
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Must follow setContentView, since it looks up the fields and button in this layout; the
        // watcher only reacts to edits, so the button keeps its layout state until the first
        // change.
        checkTicketValid();
    }
}
