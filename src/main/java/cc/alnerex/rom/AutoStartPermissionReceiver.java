/*
 * On any broadcast it gets, loads SystemConfig, increments its version counter, logs and saves it,
 * then kills its own process.
 */
package cc.alnerex.rom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cc.alnerex.avatar.SystemConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoStartPermissionReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(AutoStartPermissionReceiver.class);

	public AutoStartPermissionReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    SystemConfig config = new SystemConfig(context);
		config.version++;
		logger.info("CheckAutoStartPermission onReceive " + config.version);
		config.save();
		// Runs after save() so the incremented version is on disk before the process ends.
		Process.killProcess(Process.myPid());
	}
}
