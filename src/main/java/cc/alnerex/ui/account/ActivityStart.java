/*
 * Shows the last setup screen, saves the nickname from the intent to the profile once the backend
 * is ready, and opens the home screen when start is pressed. onTriggered is called from onCreate
 * and again from onStateChanged, because ready can still be false at creation. A state change from
 * process 1 is ignored. When the ticket is invalid or there is no app thread, onCreate returns
 * before setting a layout.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.util.PhoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityStart extends BaseBackendActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ActivityStart.class);

    private void forwardToHome() {
        LOG.debug("forwardToHomeActivity");

        Intent intent = new Intent(this, ActivityHome.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Account info starts loading before home is launched.
        getAppThread().loadAccountInfo();
        // Clearing the task drops the setup screens, so back from home does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }

    private void onTriggered() {
        if (!ready)
            return;
        String nick = getIntent().getStringExtra("nick");
        // The nickname is trimmed and sent only if it is non-blank and checkStatus passes.
        if (!PhoneUtils.isBlank(nick) && getBkInterface().checkStatus())
            getAppThread().updateProfile(getEventTypeId(), nick.trim(), true);
    }

    @Override
    public void onStateChanged(int from, boolean bound) {
        super.onStateChanged(from, bound);

        if (from == 1) {
            LOG.info("do not handle bound from process " + from);
            return;
        }
        onTriggered();
    }

    public void onClickStart(View v) {
        forwardToHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTicketValid() || getAppThread() == null) {
            LOG.warn("onCreate " + !isTicketValid() + " " + getAppThread());
            return;
        }
        setContentView(R.layout.activity_start);
        onTriggered();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isTicketValid() || getAppThread() == null) {
            LOG.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
        }
    }

    @Override
    protected int getEventTypeId() {
        // The event id is the hash of the class's simple name, so it stays the same across
        // instances.
        return ActivityStart.class.getSimpleName().hashCode();
    }
}
