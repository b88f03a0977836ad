/*
 * Base activity for screens that need the bound backend service and the shared app thread held by
 * AppProcContext. onCreate checks the account ticket and sends the user to the account screen if
 * there is none, and sends a recreated screen back home. It then calls onTriggered, either at once
 * or after permissions are granted, which binds the service, registers for events and fetches
 * balance and reward rules. The ready flag, set by the binding callbacks, blocks key and touch
 * input until the service is up. Lifecycle callbacks adjust counters on the shared app thread:
 * sessionState tracks resumed screens and meetupFlags tracks live instances, so the first instance
 * fetches network data and the last one destroyed resets store flags. dispatchEvent turns backend
 * messages into logout, state callbacks, dialogs and toasts, and subclasses react through
 * onStateChanged(int[]) and onCallPermissionChanged.
 */
package cc.alnerex.ui;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cc.alnerex.LauncherUI;
import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.connectivity.NetworkConnectivityManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.Message2;
import cc.alnerex.core.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.net.ApiClient;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.push.SysBroadcastReceiver;
import cc.alnerex.ui.account.ActivityAccount;
import cc.alnerex.ui.contact.ActivityContact;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.ui.home.widgets.ConfirmUpgradeDialog;
import cc.alnerex.ui.rc.ActivityReadinessCheck;
import cc.alnerex.ui.settings.ActivityBalance;
import cc.alnerex.util.ActivityUtil;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.BitmapUtils;
import cc.alnerex.util.BlurUtils;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.PhoneUtils;

import com.chat.protocol.packet.ConnectionState;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseBackendActivity
		extends BaseActivity
		implements BoundServiceManager.ConnectionListener {
	private static final Logger logger = LoggerFactory.getLogger(BaseBackendActivity.class);
	protected final static Integer KIND_ONE = 1;
	protected final static Integer KIND_TWO = 2;
	protected final static Integer KIND_THREE = 3;
	protected ViewGroup rootView;
	/**
	 * Becomes true when service 0 reports bound and false when it unbinds or a code 8/9 error
	 * arrives; while false, dispatchKeyEvent and dispatchTouchEvent swallow ACTION_DOWN events.
	 */
	protected volatile boolean ready;
	/**
	 * Created lazily by the first post call, so it attaches to the looper of the thread that first
	 * posts; onDestroy drops its pending callbacks and nulls it.
	 */
	private Handler handler;
	/**
	 * Holds the phone number under "bk_activity_phone_number" while CALL_PHONE is being requested,
	 * so onRequestPermissionsResult can retry the call; null when nothing is pending.
	 */
	private HashMap<String, Object> pendingExtras;
	/**
	 * Both fields are set by sendInviteSms and consumed and cleared when the SMS request code
	 * 19385 returns in onActivityResult; the copy is the one marked invited locally.
	 */
	private String inviteNumber;
	private String inviteNumberCopy;
	/**
	 * Starts true so isTicketValid reports valid until checkTicketValid has run in onCreate.
	 */
	private volatile boolean ticketValid = true;
	/**
	 * Records that this instance incremented the app thread's meetupFlags, so onDestroy decrements
	 * it at most once and only if it was counted.
	 */
	private boolean meetupCounted;

	/**
	 * Picks the ticket source by what exists: with no app thread it falls back to the cached user
	 * info in AppPrefs, with account info it uses that, and an app thread without account info
	 * counts as invalid; the result is cached for isTicketValid.
	 */
	private boolean checkTicketValid() {
		CallServiceThread appThread = getAppThread();

		if (appThread == null) { // 未初始化，缓存中取？
			this.ticketValid = AppPrefs.getInstance().getUserInfo().hasTicket();

			return ticketValid;
		}

		if (appThread.getAccountInfo() != null) {
			this.ticketValid = appThread.getAccountInfo().hasTicket();

			return ticketValid;
		}

		this.ticketValid = false;

		return false;
	}

	/**
	 * Acts only when the service is bound and its link is bound; sessionState counts resumed
	 * screens (incremented in onResume, decremented in onPause), so 0 means none is in front and
	 * the app thread is told it is in the background, e.g. after the last onPause drops it from 1
	 * to 0.
	 */
	private void updateAppThreadState() {
		if ((getBkInterface() != null) && getBkInterface().isBound()) {
			if (getBkInterface().isLinkBound()) {
				final boolean background = (getAppThread().sessionState == 0);

				getAppThread().notifyBackground(background);
			}
		}
	}

	/**
	 * Registers as listener before reading isBound, so a bind that completes later still reaches
	 * onStateChanged; when not yet bound the loading view stays up and ready stays false until
	 * service 0 reports bound.
	 */
	private void onTriggered() { // 申请权限之后处理
		final AppProcContext ctx = AppProcContext.getInstance();

		ctx.initApp();
		getBkInterface().addListener(this);

		boolean isBound = getBkInterface().isBound();

		BaseBackendActivity.logger.debug("onCreate isBound " + isBound);

		if (isBound) {
			ready = true;
		} else {
			ready = false;

			showLoading();

			getBkInterface().bind(getApplication());
		}

		// Paired with unregisterEventCallback2 for the same value in onDestroy.
		this.registerEventCallback2(268435728);

		if (getAppThread() != null) {
			// The balance is fetched by the first counted instance (meetupFlags still 0) and again
			// whenever the screen is ActivityBalance.
			if ((getAppThread().meetupFlags == 0)
					|| (this instanceof ActivityBalance)) {
				ApiClient.fetchUserCredit(this.getAccountId(), this.getSessionKey(), //
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(final JSONObject response) {
								BaseBackendActivity.logger.debug("BKNET getBalance " + response);

								try {
									// The response can arrive after the app thread is gone; in
									// that case nothing is stored.
									if (BaseBackendActivity.this.getAppThread() == null) {
										return;
									}

									if (response.has("success") && response.getBoolean("success")) {
										AccountStore.setBalance(((JSONObject) response.get("balance")).getInt("amount"));
									}
								} catch (final JSONException e) {
									BaseBackendActivity.logger.error("BKNET getBalance " + e);
								}
							}
						}, //
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError error) {
								BaseBackendActivity.logger.error("BKNET getBalance " + error);
							}
						});
			}

			// Reward rules are fetched by the first counted instance, or by ActivityBalance only
			// while the rule cache is still empty.
			if ((getAppThread().meetupFlags == 0)
					|| ((this instanceof ActivityBalance)
							&& (RateTable.jsonCache.size() == 0))) {
				ApiClient.fetchCampaignDesc(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						BaseBackendActivity.logger.debug("BKNET getRewardRules " + response);

						try {
							if (BaseBackendActivity.this.getAppThread() == null) {
								return;
							}

							if (response.has("success") && response.getBoolean("success")) {
								final JSONArray jsonArray = response.getJSONObject("campaign").getJSONArray("actions");

								for (int i = 0; i < jsonArray.length(); i++) {
									final JSONObject json = (JSONObject) jsonArray.get(i);
									final int event = json.getInt("id");

									// Rules are keyed by action id; reportShareAction reads this
									// cache to choose its toast when the server grants no bonus.
									RateTable.jsonCache.put(event, json);
								}
							}
						} catch (final JSONException e2) {
							BaseBackendActivity.logger.error("BKNET getRewardRules " + e2);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						BaseBackendActivity.logger.error("BKNET getRewardRules " + error);
					}
				});
			}

			// Incremented after both fetch checks so those checks see 0 for the first instance;
			// without this, every later screen would refetch.
			getAppThread().meetupFlags++;
			meetupCounted = true;
		}
	}

	/**
	 * Maps a permission index to a bit value when that permission is denied: 0 gives 4 for
	 * READ_CONTACTS, 1 gives 1024 for RECORD_AUDIO; granted permissions and any other index give
	 * 0.
	 */
	protected int getPermissionFlag(final int permission) {
		switch (permission) {
			case 0:
				if (PackageManager.PERMISSION_DENIED == //
						DiagnosticsUploader.checkPermission(this.getBaseContext(), "android.permission.READ_CONTACTS")) {
					return 4;
				}
				break;

			case 1:
				if (PackageManager.PERMISSION_DENIED == //
						DiagnosticsUploader.checkPermission(this.getBaseContext(), "android.permission.RECORD_AUDIO")) {
					return 1024;
				}
				break;
		}

		return 0;
	}

	/**
	 * Prefers the local contact name, then the nickname, then the phone number; e.g. a blank
	 * contact name with nickname "Ann" yields "Ann", and blank contact name and nickname yield the
	 * number.
	 */
	protected final <T extends User> String getDisplayName(final T contact) {
		final String phoneNumber = contact.getPhoneNumber();
		final String contactName = contact.getContactName();
		final String nickname = contact.getNickname();
		String name = PhoneUtils.isBlank(contactName) ? //
				PhoneUtils.isBlank(nickname) ? phoneNumber : nickname //
				: contactName;

		return name;
	}

	@Override
	public void onStateChanged(final int serviceId, final boolean bound) {
		BaseBackendActivity.logger.info("onServiceBound " + serviceId + " " + bound);

		if (serviceId == 0) {
			ready = bound;
		}

		if (bound) {
			if (serviceId == 0) {
				dismissLoading();
			}

			getAppThread().onServiceBound(serviceId, true);

			updateAppThreadState();

			// The app thread is updated before this check, so even a finishing activity reports
			// the binding; only UI work is skipped.
			if (isFinishing()) {
				BaseBackendActivity.logger.warn(BaseBackendActivity.class.getSimpleName()
						+ " is finishing, stop updating ui...");

				return;
			}

			// Replays the current session status to subclasses when slot 1 is non-zero, the same
			// check onStart makes, in the two-slot form also built by dispatchEvent.
			final int[] result = getBkInterface().getSessionStatus();

			if (result[1] != 0) {
				onStateChanged(result);
			}
		} else {
			if (serviceId == 0) {
				showLoading();
			}

			getAppThread().onServiceBound(serviceId, false);
		}
	}

	/**
	 * 发送消息给UI Thread处理
	 */
	public void postToHandler(final Runnable runnable) {
		// Lazily creating the handler lets posts work before onDestroy; after onDestroy a new post
		// would create a fresh handler.
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(runnable);
	}

	protected void postDelayedToHandler(final Runnable runnable, final long delayMillis) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(runnable, delayMillis);
	}

	@Override
	public void handleAction(final String action, final Bundle bundle) {
		super.handleAction(action, bundle);

		// This action is the check-permission button of the recording-failure dialog shown from
		// dispatchEvent; request code 19386 is followed up in onActivityResult, and the fallback
		// opens general settings with request code 0.
		if (PhoneUtils.equalsNullSafe(action, "confirm_check_recording_error")) {
			try { // See if we can directly jump to the appropriate settings screen, apparently not supported on all
						// android versions
				final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				final Uri uri = Uri.parse("package:" + this.getPackageName());

				intent.setData(uri);

				startActivityForResult(intent, 19386);
			} catch (final ActivityNotFoundException anf) {
				startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
			}
		}
	}

	protected void putPendingExtra(final String key, final Object value) {
		if (pendingExtras == null) {
			pendingExtras = new HashMap<String, Object>();
		}
		pendingExtras.put(key, value);
	}

	/**
	 * The number is stored before launching so the result for request code 19385 can mark and
	 * report it; on failure both fields are cleared so a later result does not report a number
	 * that was never messaged.
	 */
	public void sendInviteSms(final String phoneNumber, final String content) {
		try {
			BaseBackendActivity.logger.debug("sendInviteSMS " + phoneNumber + " " + content);

			inviteNumber = phoneNumber;
			inviteNumberCopy = phoneNumber;

			final Intent smsIntent = new Intent("android.intent.action.SENDTO");

			smsIntent.setData(Uri.parse("sms:" + phoneNumber));
			smsIntent.putExtra("sms_body", content);
			smsIntent.putExtra("exit_on_sent", true);

			startActivityForResult(smsIntent, 19385);
		} catch (final ActivityNotFoundException anf) {
			inviteNumber = null;
			inviteNumberCopy = null;

			BaseBackendActivity.logger.debug("ActivityNotFoundException ");

			showLongToast(BaseBackendActivity.this.getString(R.string.device_not_support_sms));
		}
	}

	/**
	 * Confirming installs the APK at path; cancelling a forced upgrade shuts down the session
	 * service, and a forced dialog is made non-cancelable so only its buttons can close it.
	 */
	protected void showInstallConfirm(final String path, final boolean forcedUpgrade, final int upgradeType, final String desc) {
		final ConfirmUpgradeDialog dialog = ConfirmUpgradeDialog.newInstance(new ConfirmUpgradeDialog.ConfirmUpgradeListener() {
			@Override
			public void onConfirmUpgrade() {
				ActivityUtil.installApk(BaseBackendActivity.this, path);
			}

			@Override
			public void onCancelUpgrade() {
				if (forcedUpgrade) {
					try {
						BaseBackendActivity.this.getBkInterface().getSessionService().shutdown();
					} catch (final RemoteException re) {
						re.printStackTrace();
					}
				}
			}
		}, true, forcedUpgrade, upgradeType, desc);

		dialog.show(this.getFragmentManager(), "tag_install_confirm");
		dialog.setCancelable(!forcedUpgrade);
	}

	@Override
	public void handleSettingsAction(final String action, final boolean isToggle, final Bundle bundle) {
		super.handleSettingsAction(action, isToggle, bundle);
	}

	/**
	 * Hook with an empty default, called with true after a call is started and with false when
	 * CALL_PHONE is denied.
	 */
	protected void onCallPermissionChanged(final boolean granted) {}

	/**
	 * Hook with an empty default receiving [previousState, newState] pairs from dispatchEvent,
	 * onStart and onStateChanged(int, boolean).
	 */
	protected void onStateChanged(final int[] result) {}

	@Override
	public boolean dispatchEvent(final int category, final int event, final Object... args) {
		// Only event 268435456 carries a Message2 in args[0]; its code selects the handling below.
		if (event == 268435456) {
			final Message2 error = (Message2) args[0];

			// Codes 9 and 8 end the session: ready is cleared to block input and true is returned
			// without passing the event to super.
			if ((error.code == 9)
					|| (error.code == 8)) {
				ready = false;

				logoutAndExit();

				return true;
			}

			if (error.code == 20) {
				final int connectionState = (Integer) error.extra;
				final CallServiceThread svc = getAppThread();

				// With no app thread the connection-state message is consumed and only logged.
				if (svc == null) {
					BaseBackendActivity.logger.warn("app thread is null, TO-BE-CHECKED " + connectionState);

					return true;
				}

				// Connecting refreshes the background flag on the app thread, and any state other
				// than Connected reaches subclasses as the pair {-1, 6}.
				if (connectionState == ConnectionState.Connecting.getCode()) {
					updateAppThreadState();
				}

				if (connectionState != ConnectionState.Connected.getCode()) {
					onStateChanged(new int[]{-1, 6});
				}
			} else if (error.code == 32) {
				// Code 32 carries the previous state in extra and the new state in extra2.
				final int previousState = (Integer) error.extra;
				final int newState = (Integer) error.extra2;

				onStateChanged(new int[]{previousState, newState});
			} else if (error.code == 49) {
				final String activityName = getTopActivityName();

				// Only the activity at the top of the task shows the media error dialog, so
				// stacked screens of this type do not each show one; what == 1 means recording
				// failed, any other value playout.
				if (PhoneUtils.equalsNullSafe(activityName, getClass().getName())) {
					final int what = (Integer) error.extra;
					final Session account = getBkInterface().getAccount();

					BaseBackendActivity.logger.info("MEDIA_ENGINE_ERROR " + what);

					if (account != null) {
						if (what == 1) {
							presentDialog("confirm_check_recording_error", this.getString(R.string.title_recording_fail), this.getString(R.string.msg_recording_fail), //
									R.string.label_ok, R.string.alert_dialog_check_permission, false, null);
						} else {
							presentDialog("confirm_check_playout_error", this.getString(R.string.title_playing_fail), this.getString(R.string.msg_playing_fail), //
									R.string.label_ok, true, false, null);
						}
					}
				}
			} else if (error.code == 39) {
				showShortToast(error.msg);
			}
		}

		// Event 256 carries a Boolean success flag in args[0]; false shows the nickname-update
		// failure toast, and the event still goes to super.
		if ((event == 256)
				&& !((Boolean) args[0])) {
			showLongToast(getResources().getString(R.string.update_nickname_fail));
		}

		return super.dispatchEvent(category, event, args);
	}

	protected final <T extends User> boolean hasEnoughItems(final List<T> data) {
		// True once the list holds at least 6 entries; a null list throws.
		return (data.size() >= 6);
	}

	/**
	 * When CALL_PHONE is already held the call starts at once; otherwise the number is cached so
	 * onRequestPermissionsResult for request code 10, the code passed here, can call
	 * callPhoneNumber again.
	 */
	protected final void callPhoneNumber(final String phoneNumber) {
		final Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (ensurePermission("android.permission.CALL_PHONE", 10)) {
			startActivity(intent);

			onCallPermissionChanged(true);
		} else {
			putPendingExtra("bk_activity_phone_number", phoneNumber); // 缓存电话号码
		}
	}

	@Override
	protected void onPermissionsGranted() {
		super.onPermissionsGranted();

		onTriggered();
	}

	protected final void showPermissionDeniedTips(final int permission) {
		// Returns at once on API level M and above; below it the tip is posted 48 ms later and
		// skipped if the activity is finishing by then.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return;
		}

		postDelayedToHandler(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				String title = null;
				String msg = null;

				// Index 0 is contacts, 1 microphone, 2 camera; any other index leaves title and
				// msg null.
				switch (permission) {
					case 0:
						title = getString(R.string.label_contacts_privilege_denied_tips_title);
						msg = getString(R.string.label_contacts_privilege_denied_tips, getAppName());
						break;

					case 1:
						title = getString(R.string.label_microphone_privilege_denied_tips_title);
						msg = getString(R.string.label_microphone_privilege_denied_tips, getAppName());
						break;

					case 2:
						title = getString(R.string.label_camera_privilege_denied_tips_title);
						msg = getString(R.string.label_camera_privilege_denied_tips, getAppName());
						break;
				}

				presentDialog("show_permission_denied", title, msg, R.string.label_ok, R.string.label_sys_settings, false, new Bundle());
			}
		}, 48);
	}

	protected void cacheString(final String orderString) {
		final AppPrefs prefs = AppPrefs.getInstance();

		prefs.addWeChatUnfinishedOrder(orderString);
	}

	protected final <T extends User> boolean isZeroStatus(final T contact) {
		return (contact.getUid() == 0);
	}

	/**
	 * Returns false when the list fails AvatarUtils.hasUid; otherwise true unless there is an
	 * account whose user list passes the same check and whose session id is found by
	 * MeetupDataHelper.
	 */
	protected boolean shouldShowEmptyHint(final List<? extends User> originalData) {
		if (AvatarUtils.hasUid(originalData)) {
			final Session account = getBkInterface().getAccount();

			if ((account != null)
					&& AvatarUtils.hasUid(account.getUserList())
					&& (MeetupDataHelper.getSessionById(account.getSessionId()) != null)) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Scans up to 5 running tasks and returns the base activity of the first task whose top
	 * activity belongs to this package; null if none matches or the call throws SecurityException.
	 */
	public String getBaseActivityName() {
		final ActivityManager am = (ActivityManager) this.getSystemService("activity");
		List<ActivityManager.RunningTaskInfo> taskInfo;

		try {
			taskInfo = am.getRunningTasks(5);
		} catch (final SecurityException e) {
			return null;
		}

		for (final ActivityManager.RunningTaskInfo info : taskInfo) {
			if (PhoneUtils.equalsNullSafe(info.topActivity.getPackageName(), this.getPackageName())) {
				return info.baseActivity.getClassName();
			}
		}

		return null;
	}

	/**
	 * 404 and 405 share the session-not-found message; any other code is put into the generic
	 * text, e.g. 500 yields create_or_join_session_error formatted with 500.
	 */
	protected String getSessionErrorMessage(final int statusCode) {
		String message;

		switch (statusCode) {
			case 404:
			case 405:
				message = getResources().getString(R.string.join_session_not_exist);
				break;

			default:
				message = getResources().getString(R.string.create_or_join_session_error, statusCode);
		}

		return message;
	}

	/**
	 * Prefills the system insert-contact screen with phone and nickname, and adds the avatar as a
	 * photo data row only if it can be loaded; then calls setMeetupActive(2, false) on the service
	 * manager.
	 */
	public void addContactToSystem(final User contact) {
		final Intent intent = new Intent("android.intent.action.INSERT");

		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("phone", contact.getPhoneNumber());
		intent.putExtra("name", contact.getNickname());
		intent.putExtra("finishActivityOnSaveCompleted", true);

		final String avatarUrl = contact.getUserPhotoUri();

		Bitmap avatar = null;
		final ArrayList<ContentValues> data = new ArrayList<ContentValues>();

		if (!PhoneUtils.isBlank(avatarUrl)) {
			try {
				avatar = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(avatarUrl));
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		if (avatar != null) {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();

			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);

			final ContentValues photoEntry = new ContentValues();

			photoEntry.put("mimetype", "vnd.android.cursor.item/photo");
			// data15 is the photo blob column of a contacts data row; the PNG is written at
			// quality 100.
			photoEntry.put("data15", stream.toByteArray());

			data.add(photoEntry);
		}

		// The data extra is attached only when a photo row exists.
		if (!data.isEmpty()) {
			intent.putParcelableArrayListExtra("data", data);
		}

		startActivityForResult(intent, 19383);

		getBkInterface().setMeetupActive(2, false);
	}

	/**
	 * Same scan as getBaseActivityName but returns the top activity, which dispatchEvent compares
	 * with this class before showing media error dialogs.
	 */
	public String getTopActivityName() {
		final ActivityManager am = (ActivityManager) this.getSystemService("activity");
		List<ActivityManager.RunningTaskInfo> taskInfo;

		try {
			taskInfo = am.getRunningTasks(5);
		} catch (final SecurityException e) {
			return null;
		}

		for (final ActivityManager.RunningTaskInfo info : taskInfo) {
			if (PhoneUtils.equalsNullSafe(info.topActivity.getPackageName(), this.getPackageName())) {
				return info.topActivity.getClassName();
			}
		}

		return null;
	}

	protected String formatSessionError(final int status) {
		// Gives the same text as the default branch of getSessionErrorMessage.
		return getResources().getString(R.string.create_or_join_session_error, status);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only ACTION_DOWN is consumed while not ready; returning true stops it reaching views,
		// and later events of the same key pass through.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& !ready) {
			BaseBackendActivity.logger.warn("drop user key event, 'cause app is not ready so far");

			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if ((ev.getAction() == MotionEvent.ACTION_DOWN)
				&& !ready) {
			BaseBackendActivity.logger.warn("drop user touch event, 'cause app is not ready so far");

			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	protected void goHomeIfNeeded() {
		final String activityName = getBaseActivityName();

		// 返回到Home
		if ((!PhoneUtils.isBlank(activityName) && !activityName.equals(ActivityHome.class.getName())) //
				|| PhoneUtils.isBlank(activityName)) {
			BaseBackendActivity.logger.debug("checkIfGoToHomePage forward to " + activityName);

			startActivity(new Intent(this, ActivityHome.class));
			this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
		}
	}

	/**
	 * Reports the share action; a positive bonus updates the stored balance, notifies the UI and
	 * shows the amount, e.g. 0.5 gives share_rewards_tip with 0.5.
	 */
	protected void reportShareAction(final int action) {
		ApiClient.setCampaignActivity(this.getAccountId(), this.getSessionKey(), action, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				BaseBackendActivity.logger.info("BKNET setShareActionToServer " + action + " " + response);

				try {
					if (response.has("success") && response.getBoolean("success")) {
						final double amount = response.getJSONObject("bonus_v1").getDouble("amount");
						final String content;

						if (amount > 0) {
							//更新余额
							AccountStore.setBalance(response.getInt("credit"));
							//通知UI 更新View
							getAppThread().notifyUiSimple(0, 36);

							content = BaseBackendActivity.this.getString(R.string.share_rewards_tip, amount);
						} else {
							// With no bonus, a cached rule with a positive amount for this action
							// selects the limit tip; a missing rule or a zero amount selects the
							// no-rewards tip.
							final JSONObject rule = RateTable.jsonCache.get(action);
							final int type = ((rule != null) //
									&& (rule.getDouble("amount") > 0.0D)) ? 1 : 0;

							content = (type != 0)//
									? BaseBackendActivity.this.getString(R.string.share_rewards_limit_tip) //
									: BaseBackendActivity.this.getString(R.string.share_no_rewards_tip);
						}

						BaseBackendActivity.this.showLongToast(content);
					}
				} catch (final JSONException e) {
					BaseBackendActivity.logger.error("BKNET setShareActionToServer " + e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				BaseBackendActivity.logger.error("BKNET setShareActionToServer " + error);
			}
		});
	}

	/**
	 * Returns true when the service reports no connection, after a toast that says reconnecting if
	 * the device has network and disconnected otherwise; returns false when connected.
	 */
	protected final boolean checkConnectionAndNotify() {
		final boolean connected = getBkInterface().checkStatus();

		if (!connected) {
			showLongToast(getString(NetworkConnectivityManager.isNetworkConnected() ? //
					R.string.disconnected_from_server_reconnecting : R.string.disconnected_from_server));

			return true;
		}

		return false;
	}

	/**
	 * Both accessors read the process-wide AppProcContext singleton and may return null before the
	 * app is initialized, which is why many callers check first.
	 */
	protected final CallServiceThread getAppThread() {
		return AppProcContext.getInstance().getAppThread();
	}

	protected final BoundServiceManager getBkInterface() {
		return AppProcContext.getInstance().getBKInterface();
	}

	protected boolean isTicketValid() {
		// Returns the value cached by the last checkTicketValid, not a fresh check.
		return ticketValid;
	}

	protected void clearPendingExtras() {
		if (pendingExtras != null) {
			pendingExtras.clear();
		}
		// Setting the map to null makes the next putPendingExtra create a new one and makes
		// onRequestPermissionsResult skip the retry.
		pendingExtras = null;
	}

	protected String getSessionKey() {
		// These account accessors require both the app thread and its account info to be non-null.
		return getAppThread().getAccountInfo().ticket;
	}

	protected int getAccountId() {
		return getAppThread().getAccountInfo().userId;
	}

	public String getPhoneNumber() {
		return getAppThread().getAccountInfo().phoneNumber;
	}

	protected String getCountryCode() {
		return getAppThread().getAccountInfo().countryCode;
	}

	protected String getCountryIso() {
		return getAppThread().getAccountInfo().countryIso;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		BaseBackendActivity.logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data + " " + inviteNumber);

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// The SMS result reports share action 10005 whatever the resultCode is; a recorded
			// number is marked invited locally, sent to the server, then cleared so it is reported
			// only once.
			case 19385:
				reportShareAction(10005);

				if (!PhoneUtils.isBlank(inviteNumber)) {
					ContactStore.markPhoneInvited(inviteNumberCopy);

					ApiClient.inviteUsers(this.getAppTag(), this.getAccountId(), inviteNumber, new Response.Listener() {
						@Override
						public void onResponse(final Object response) {
							BaseBackendActivity.logger.debug("BKNET markInviteUsers onResponse  " + BaseBackendActivity.this.inviteNumber + " " + response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							BaseBackendActivity.logger.error("BKNET invite user error " + error);
						}
					});

					inviteNumber = null;
					inviteNumberCopy = null;
				}
				break;

			case 19386:
				// After returning from the app settings screen opened by handleAction, an
				// auto-start permission check is scheduled on devices matched by these DeviceUtils
				// checks.
				if (DeviceUtils.isXiaomi() || DeviceUtils.hasSmartBar()) {
					AppProcContext.getInstance().delayedCheckAutoStartPermission();
				}
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a ticket the account screen replaces the whole task and this activity finishes
		// before any binding or event registration.
		if (!checkTicketValid()) {
			final Intent intent = new Intent(this, ActivityAccount.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);

			finish();

			BaseBackendActivity.logger.warn("ticket not valid");

			return;
		}

		// A saved state means the screen was recreated; home and the readiness-check screen
		// continue normally, others finish, opening home first unless a readiness check is
		// pending.
		if ((savedInstanceState != null)
				&& !(this instanceof ActivityHome)) {
			if (this instanceof ActivityReadinessCheck) {
				;
			} else {
				BaseBackendActivity.logger.warn("recovery from crash " + this + " " + getAppThread());

				if ((getAppThread() != null)
						&& getAppThread().isReadinessCheckPending()) {
					finish();

					return;
				}

				startActivity(new Intent(this, ActivityHome.class));
				finish();

				return;
			}
		}

		// Without permissions yet, onPermissionsGranted calls onTriggered later.
		if (permissionsGranted) {
			onTriggered();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterEventCallback2(268435728);

		final BoundServiceManager bkServiceMgr = getBkInterface();

		if (bkServiceMgr != null) {
			bkServiceMgr.removeListener(this);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		// Only a counted instance decrements, so meetupFlags never goes below what the instances
		// added.
		if ((getAppThread() != null) && meetupCounted) {
			getAppThread().meetupFlags--;
			meetupCounted = false;
		}

		// When the last counted instance is gone, or there is no app thread, the newly-notified
		// contacts are marked and the onboarding option is reset to 0.
		if ((getAppThread() == null) || (getAppThread().meetupFlags == 0)) {
			ContactStore.markNewlyNotified();

			AccountStore.setOnBoardOption(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (getAppThread() != null) {
			// Pairs with the increment in onResume; onStop reads 0 as no screen in front.
			getAppThread().sessionState--;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		logger.debug("onRequestPermissionsResult " + requestCode + " " + permissions + " " + grantResults);

		// Request code 10 is the one callPhoneNumber passes to ensurePermission.
		if (requestCode == 10) {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				if (pendingExtras != null) {
					// Retrying callPhoneNumber now that the permission is granted starts the call
					// with the cached number.
					final String phoneNumber = (String) pendingExtras.get("bk_activity_phone_number");

					callPhoneNumber(phoneNumber);

					clearPendingExtras();

					onCallPermissionChanged(true);
				}
			} else {
				clearPendingExtras();

				onCallPermissionChanged(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (getAppThread() != null) {
			// Counts this screen as resumed and cancels the unsubscribe task onStop may have
			// scheduled, so returning within 3000 ms keeps the online-status subscription.
			getAppThread().sessionState++;

			if ((getAppThread().timeoutTask != null) && !getAppThread().timeoutTask.isCancelled()) {
				getAppThread().timeoutTask.cancel(true);
				getAppThread().timeoutTask = null;
			}

			updateAppThreadState();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {}

	@Override
	protected void onStart() {
		super.onStart();

		// Replays the current session status only when the service is already bound; otherwise
		// onStateChanged(int, boolean) does it once binding completes.
		if (ready) {
			final int[] result = getBkInterface().getSessionStatus();

			if (result[1] != 0) {
				onStateChanged(result);
			}
		}

		// For the contacts screen, a missing contacts permission shows the denied tip after 48 ms
		// unless the screen is finishing.
		if (this instanceof ActivityContact) {
			postDelayedToHandler(new Runnable() {
				@Override
				public void run() {
					if (BaseBackendActivity.this.isFinishing()) {
						return;
					}

					if (getPermissionFlag(0) != 0) {
						showPermissionDeniedTips(0);
					}
				}
			}, 48);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (getAppThread() != null) {
			// sessionState 0 means no screen is resumed; online status is then unsubscribed after
			// 3000 ms unless onResume cancels the task first.
			if (getAppThread().sessionState == 0) {
				final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

				getAppThread().timeoutTask = executor.schedule(new Runnable() {
					@Override
					public void run() {
						if (getAppThread() != null) {
							getAppThread().unSubscribeOnlineStatus();
						}
					}
				}, 3000L, TimeUnit.MILLISECONDS);
				// shutdown still lets the already scheduled delayed task run under the executor's
				// default policy, and frees the thread afterwards.
				executor.shutdown();
			}

			updateAppThreadState();
		}
	}

	public final Follower getCallSession() {
		// Requires the app thread to exist; returns its account user.
		return getAppThread().getAccountUser();
	}

	public final boolean isInCall() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");

		// Any state other than idle, ringing or off-hook, counts as in a call.
		return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	protected void logoutAndExit() {
		// Only when the screen is resumed does it relaunch with the logout flag and disable
		// the broadcast receiver. The screen always finishes.
		if (isActivityResumed()) {
			final Intent intent = new Intent(this, LauncherUI.class);

			intent.putExtra("logout", true);
			startActivity(intent);

			final ComponentName component = new ComponentName(this, SysBroadcastReceiver.class);

			// DONT_KILL_APP keeps the process alive while the receiver is disabled.
			getApplicationContext().getPackageManager().setComponentEnabledSetting(//
					component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}

		finish();
	}

	protected void blurBackground() {
		// The snapshot is taken in onPreExecute on the UI thread and stored in source, which is
		// why execute is given an empty array; the blur runs in the background and the result
		// becomes the root view's background.
		new AsyncTask<Bitmap, Void, Bitmap>() {
			Bitmap source;

			@Override
			protected Bitmap doInBackground(final Bitmap... params) {
				// Blurs with radius 15; the source is recycled afterwards because only the blurred
				// copy is kept.
				final Bitmap outputBitmap = BlurUtils.blurBitmap(getApplicationContext(), source, 15);

				// A missing source or result cancels the task, so onCancelled recycles any result
				// instead of applying it.
				if ((source == null)
						|| (outputBitmap == null)) {
					cancel(true);
				}

				if (source != null) {
					source.recycle(); // We're not using the source bitmap anymore
				}

				return outputBitmap;
			}

			@Override
			protected void onCancelled(final Bitmap result) {
				recycleBitmap(result);
			}

			@Override
			protected void onPostExecute(final Bitmap result) {
				applyBlur(result);
			}

			@Override
			protected void onPreExecute() {
				// Recycles the bitmap of a previous blurred background before replacing it, so
				// repeated calls do not keep old bitmaps.
				final Drawable d = rootView.getBackground(); // 释放
				if (d instanceof BitmapDrawable) {
					final BitmapDrawable prevDrawable = (BitmapDrawable) d;
					final Bitmap prevBitmap = prevDrawable.getBitmap();

					if (prevBitmap != null) {
						prevBitmap.recycle();
					}
				}

				// The background is cleared before the snapshot so an old blur is not captured and
				// blurred again.
				rootView.setBackgroundResource(android.R.color.transparent);

				final View content = findViewById(android.R.id.content);

				// A content view that has not been laid out yet has width 0 and cannot be drawn,
				// so the task is cancelled.
				if (content.getWidth() > 0) {
					source = BitmapUtils.viewToBitmap(content, Bitmap.Config.ARGB_8888);
				} else {
					cancel(true);
				}
			}

			// Set the blurred bitmap as the view background
			protected void applyBlur(final Bitmap result) {
				rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
			}

			// Recycle the result bitmap if the task was cancelled
			protected void recycleBitmap(final Bitmap bitmap) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}.execute(new Bitmap[0]);
	}
}
