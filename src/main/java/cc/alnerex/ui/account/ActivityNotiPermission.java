/*
 * Shows a notification-permission screen whose OK button opens ActivityStart in a fresh task,
 * forwarding the "nick" extra it received. onCreate sets the layout only when the ticket is valid
 * and the app thread exists; otherwise it logs both checks and returns without content.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.ui.BaseBackendActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityNotiPermission extends BaseBackendActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(ActivityNotiPermission.class);
	
	private void openStartScreen() {
		Intent intent = new Intent(this, ActivityStart.class);
		intent.putExtra("nick", getIntent().getStringExtra("nick"));
		// NEW_TASK with CLEAR_TASK removes this screen from the task, so Back from the start
		// screen cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
	}

	public void onClickOk(View view) {
		openStartScreen();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(!isTicketValid() || getAppThread() == null){
			logger.warn("onCreate " + !isTicketValid() + " " + getAppThread());
			return;
		}
		
		setContentView(R.layout.activity_noti_permission);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(!isTicketValid() || getAppThread() == null){
			logger.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
		}
	}
	
	@Override
	protected int getEventTypeId() {
		// The id is the hash code of the simple class name, which String.hashCode keeps the same
		// on every run.
		return ActivityNotiPermission.class.getSimpleName().hashCode();
	}
}
