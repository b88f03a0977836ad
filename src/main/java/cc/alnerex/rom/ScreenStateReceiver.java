/*
 * Changes SystemConfig's wifiOnly and autoDownload flags as the screen turns off and on. On
 * screen-off, unless one of the top two running tasks belongs to this package, it saves both
 * flags, clears them, and schedules a task for eight seconds later that sets wifiOnly and derives
 * autoDownload from the saved pair. A screen-on before that task runs cancels it and writes the
 * saved flags back. The saved flags and the future are instance fields shared by both broadcasts
 * and the executor thread, so restoring depends on the same receiver instance getting both
 * actions.
 */
package cc.alnerex.rom;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.Message2;
import cc.alnerex.util.PhoneUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenStateReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(ScreenStateReceiver.class);

	AppProcContext appContext;
	ScheduledExecutorService executor;

	ScheduledFuture pendingKill;
	boolean savedWifiOnly, savedAutoDownload;

	public ScreenStateReceiver(AppProcContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			@SuppressWarnings("deprecation")
			List<RunningTaskInfo> taskList = am.getRunningTasks(2);
			// nothing to do while this app is in the foreground
			for (RunningTaskInfo task : taskList) {
				if (PhoneUtils.equalsNullSafe(task.topActivity.getPackageName(), context.getPackageName())) {
					return;
				}
			}
			SystemConfig config = new SystemConfig(context);
			savedWifiOnly = config.wifiOnly;
			savedAutoDownload = config.autoDownload;
			config.wifiOnly = false;
			config.autoDownload = false;
			config.save();
			if (executor == null) {
				executor = new ScheduledThreadPoolExecutor(1);
			}
			// A task is scheduled only when none is pending, so a second screen-off within eight
			// seconds keeps the first deadline.
			if (pendingKill == null || pendingKill.isDone()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						SystemConfig config = new SystemConfig(context);
						config.wifiOnly = true;
						// True only if both saved flags were true; for example, saved
						// wifiOnly=true and autoDownload=false gives false.
						config.autoDownload = savedWifiOnly && savedAutoDownload;
						config.save();
						if (!savedWifiOnly) {
							appContext.getAppThread().sysMessage(new Message2(115, true));
						}
					}
				};
				pendingKill = executor.schedule(r, 8, TimeUnit.SECONDS);
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			// screen back on before the scheduled task ran: restore the saved settings
			if (pendingKill != null && !pendingKill.isDone()) {
				pendingKill.cancel(true);
				pendingKill = null;
				SystemConfig config = new SystemConfig(context);
				config.wifiOnly = savedWifiOnly;
				config.autoDownload = savedAutoDownload;
				config.save();
			}
		}
	}
}
