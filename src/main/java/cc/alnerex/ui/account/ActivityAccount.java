/*
 * Entry screen for signed-out users that offers login and sign-up, each opening its own activity
 * with the same transition animation. On creation it can first open a landing page, then inflates
 * its layout and runs onTriggered. onTriggered shows a dialog when the saved user fields record a
 * forced logout or an expired token, then starts a global config fetch.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.GlobalConfigFetcher;
import cc.alnerex.ui.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityAccount extends BaseActivity {
    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(ActivityAccount.class);
    
    @Override
    protected int getEventTypeId() {
        throw new IllegalAccessError("Not implemented...");
    }

    @Override
    public void handleAction(String action, Bundle intentData) {
        super.handleAction(action, intentData);
    }

    @Override
    public void handleSettingsAction(String action, boolean isActive, Bundle intentData) {
        super.handleSettingsAction(action, isActive, intentData);
    }

    private void resetState() {    
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // openLandingPage runs before setContentView only when the intent carries N_n_page set to
        // true; without the extra the default false skips it.
        if (getIntent().getBooleanExtra("N_n_page", false)) {
            openLandingPage();
        }
        setContentView(R.layout.activity_account);
        onTriggered();
    }
    
    private void onTriggered() {
        resetState();
        // index 3 holds the logout reason: 1 = forced logout, 2 = token expired
        final String[] saved = AppPrefs.getInstance().getSavedUserFields();
        final int remoteLogoutReason = Integer.valueOf(saved[3]);
        if ((remoteLogoutReason == 1)
                || (remoteLogoutReason == 2)) {
            // Reason 1 picks the forced-logout message and reason 2 the token-expired one; any
            // other value shows no dialog.
            final String detail = getString((remoteLogoutReason == 1) ?
                R.string.msg_forced_logout : R.string.msg_token_expired_tip);
            presentDialog("exceptional_logout", null, detail, true, true, null);
            // The off-board reason is set back to 0 only after a dialog has been presented.
            AppPrefs.getInstance().setOffBoardReason(0);
        }
        // The config fetch runs on every trigger, whether or not a dialog was shown.
        GlobalConfigFetcher.fetch(0, null);
    }

    /**
     * The View parameter fits Android's signature for layout-declared click handlers; sign-up
     * below follows the same pattern.
     */
    public void onClickLogin(final View view) {
        final Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }
    
    public void onClickSignUp(final View view) {
        final Intent intent = new Intent(this, ActivityRegisterNumber.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }
}
