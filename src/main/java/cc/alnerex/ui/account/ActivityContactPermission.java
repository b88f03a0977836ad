/*
 * Permission screen whose OK button routes onward based on the stored GCM registration id: a blank
 * id leads to the notification permission screen, otherwise to the start screen.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.gcm.GcmRegistrar;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.util.PhoneUtils;

public class ActivityContactPermission extends BaseActivity {

    @Override
    protected int getEventTypeId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_permission);
    }
    
    private void openNotiPermission() {
        final Intent intent = new Intent(this, ActivityNotiPermission.class);
        intent.putExtra("nick",
            getIntent().getStringExtra("nick"));
        // NEW_TASK with CLEAR_TASK makes the next screen the root of a fresh task, dropping this
        // activity and everything under it from the back stack. The "nick" extra received here is
        // passed along unchanged, as it is for the start screen below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }
    
    private void openStartScreen() {
        final Intent intent = new Intent(this, ActivityStart.class);
        intent.putExtra("nick",
            getIntent().getStringExtra("nick"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }
    
    public void onClickOk(final View view) {
        final String regId = GcmRegistrar.getRegistrationId(this);
        if (PhoneUtils.isBlank(regId)) {
            openNotiPermission();
        } else {
            openStartScreen();
        }
    }
}
