/*
 * Runs the home screen: a paged grid of recent meetups above a dock of chosen followers, from
 * which calls and chats are started, joined or switched. Meetup data moves in one direction:
 * dispatchEvent and the click handlers queue worker messages, handleWorkerMessage reads
 * MeetupDataHelper, and the resulting rows are written into meetupPages inside runOnUiThread
 * before the grid adapter is refreshed. The dock is the shared selectedUsers list, which
 * DockAdapter renders, paired with dockItem, the meetup those followers belong to when one is
 * known. initHome must run once permissions are granted, from onCreate or onPermissionsGranted,
 * and onDestroy later unregisters, cancels and nulls what it set up.
 */
package cc.alnerex.ui.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.alnerex.MyApplication;
import cc.alnerex.R;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.core.KeyedList;
import cc.alnerex.core.Constants;
import cc.alnerex.core.Message2;
import cc.alnerex.core.PagedList;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.OnItemActionListener;
import cc.alnerex.ui.UiConstants;
import cc.alnerex.ui.ViewBounceAnimator;
import cc.alnerex.ui.cc.BKGridView;
import cc.alnerex.ui.chat.ActivityAlnerexCare;
import cc.alnerex.ui.chat.ActivityChat;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.ui.contact.ActivityContact;
import cc.alnerex.ui.home.widgets.Callback;
import cc.alnerex.ui.home.widgets.DockAdapter;
import cc.alnerex.ui.home.widgets.DownloadProgressDialog;
import cc.alnerex.ui.home.widgets.HomeItemAdapter;
import cc.alnerex.ui.home.widgets.ItemSpacingDecoration;
import cc.alnerex.ui.home.widgets.PowerConnectedReceiver;
import cc.alnerex.ui.home.widgets.UpgradeDialog;
import cc.alnerex.ui.settings.ActivityBalance;
import cc.alnerex.ui.settings.ActivitySettings;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.avatar.UpgradeManager;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.GlobalConfigFetcher;
import cc.alnerex.debug.ComponentHelper;
import cc.alnerex.emergency.EmergencyNumbers;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.gcm.GcmRegistrar;
import cc.alnerex.net.ApiClient;
import cc.alnerex.version.VersionResponseData;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityHome extends BaseBackendActivity implements HomeDragLayer.ActionTodoListener, Callback {

	private final static Logger log = LoggerFactory.getLogger(ActivityHome.class);
	/**
	 * Zero-length array used only as a monitor around creating and updating the download progress
	 * dialog; being static, the same monitor is shared by every instance of this activity.
	 */
	private final static byte[] lock = new byte[0];

	/**
	 * Holds the mandatory flag of the last parsed version response; when the user cancels a
	 * download while it is true, the session service is shut down.
	 */
	private boolean forceUpgrade;
	/**
	 * Single-thread scheduler whose one job is the five-second timer set in onResume; onDestroy
	 * shuts it down with shutdownNow.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * List rendered by the recent grid; it is rebuilt by a full reload, patched by meetup id from
	 * the render methods and event cases, and set to null in onDestroy.
	 */
	private PagedList<MeetupCacheItem> meetupPages;
	private HomeItemAdapter recentAdapter;
	private BKGridView recentList;
	/**
	 * Followers currently in the dock. Because it is a CopyOnWriteArrayList, loops over it keep
	 * iterating a snapshot even when dock callbacks or event handlers change it meanwhile; it is
	 * null before initDock and after onDestroy.
	 */
	List<Follower> selectedUsers;
	private View dock, dockShadow;
	private DockAdapter dockAdapter;
	/**
	 * Meetup whose members the dock is showing, or null for an ad hoc selection; any manual edit
	 * of the dock clears it, and updateDockView refills it when exactly one follower remains.
	 */
	private MeetupCacheItem dockItem;
	/**
	 * Created by the first non-negative download progress event and dismissed when the
	 * install-ready event arrives; null while no download is being shown.
	 */
	private DownloadProgressDialog downloadDialog = null;
	private ImageView fab;
	/**
	 * Handle of the timer scheduled in onResume, kept so the timer can be cancelled before a new
	 * one is scheduled and when the activity is destroyed.
	 */
	Future pendingTask;
	private PowerConnectedReceiver powerReceiver;

	/**
	 * Builds the whole screen. It returns early, leaving the grid, dock and lists uninitialised,
	 * when the ticket is invalid or no app thread exists. The order matters: meetupPages must
	 * exist before initRecentList hands it to the adapter, initDock creates selectedUsers and the
	 * dock views before loadChosenContacts fills them, and initDock also starts the worker thread
	 * that the first load message needs.
	 */
	private void initHome() {
		if (!isTicketValid() || getAppThread() == null) {
			log.warn("onCreate " + !isTicketValid() + " " + getAppThread());
			return;
		}

		if (getIntent().getBooleanExtra("N_n_page", false)) openLandingPage();

		ComponentHelper.runTaskDefault(this, false);

		// Callers that pass light_up_phone get a window that shows over the lock screen and turns
		// the screen on; on API 27 and above the activity methods are set as well, and onDestroy
		// undoes both.
		if (getIntent().getBooleanExtra("light_up_phone", false)) {
			log.debug("lightup phone");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			if (android.os.Build.VERSION.SDK_INT >= 27) {
				setTurnScreenOn(true);
				setShowWhenLocked(true);
			}
		}
		// Both PagedList arguments get the same product, columns times rows times pages; with 4
		// columns, 3 rows and 2 pages the page size is 12 and both arguments are 24.
		final int pageSize = getIntegerRes(R.integer.recent_call_columns) * getIntegerRes(R.integer.recent_call_rows);
		final int pageCount = getIntegerRes(R.integer.recent_call_pages);
		meetupPages = new PagedList<MeetupCacheItem>(pageSize * pageCount, pageSize * pageCount);
		initRecentList();
		initDock();
		loadChosenContacts();
		// Queues the first full load; handleWorkerMessage maps this code to
		// retrieveMeetupsAndRender.
		sendEmptyWorkerMessage(10000);
		// The same id is unregistered in onDestroy, so event callbacks stop when the activity goes
		// away.
		registerEventCallback2(536937484);
		handleLaunchIntent();
		if (getIntent().getBooleanExtra("checkGcm", false))
			new GcmRegistrar(this).register(this);
		checkOverlayPermission();
	}

	/**
	 * Builds the recent grid: a click lifts the tapped icon into the drag layer so it can be
	 * dragged onto the dock or actions, and a selection either joins or switches a live call or
	 * docks the meetup.
	 */
	private void initRecentList() {
		final int columns = getIntegerRes(R.integer.recent_call_columns);
		final HomeDragLayer dragLayer = (HomeDragLayer) findViewById(R.id.drag_layer);
		final OnItemActionListener listener = new OnItemActionListener() {
			@Override public void onItemClick(int position, View itemView, MeetupCacheItem item) {
				final View accountIcon = itemView.findViewById(R.id.icon);
				int[] location = new int[2];
				accountIcon.getLocationOnScreen(location);
				// The drag layer sits below the status bar, so the content top is subtracted from
				// the screen position; an icon at screen y 300 with a content top of 75 gets a top
				// margin of 225.
				final int statusBarHeight = getContentTop();
				Bitmap sourceImage = ActivityHome.captureView(accountIcon, accountIcon.getWidth(), accountIcon.getHeight());
				// Id 2 marks the floating copy, so the previous copy is found and removed first
				// and at most one lives in the drag layer.
				View oldView = dragLayer.findViewById(2);
				if (oldView != null) dragLayer.removeView(oldView);
				DragView fader = new DragView(ActivityHome.this);
				fader.setImageBitmap(sourceImage);
				// The drag view receives the meetup id, whether it is a favourite and whether the
				// dock holds at most one follower, alongside the screen location captured above.
				fader.setData(item.getMeetup().getMeetupId(), item.getMeetup().getFavourite() == 1, selectedUsers.size() <= 1, location);
				fader.setId(2);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sourceImage.getWidth(), sourceImage.getHeight());
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				lp.setMargins(location[0], location[1] - statusBarHeight, 0, 0);
				dragLayer.addView(fader, lp);
				dragLayer.setVisibility(View.VISIBLE);
				recentList.setDragLayer(dragLayer);
				ViewBounceAnimator.bounce(fader);
			}

			// Decision order for a tapped meetup with an active last session: refuse while in a
			// call, offer to switch when another session is current, reopen the chat when it is
			// the current one, otherwise check the connection and offer to join.
			@Override public void onItemSelected(MeetupCacheItem item) {
				final Session session = item.getLastSession();
				// The chat screen receives the meetup's users rewrapped as Follower objects tagged
				// with this meetup id and status -11.
				ArrayList<Follower> membersPending = new ArrayList<Follower>();
				for (final User follower : item.getFollowers())
					membersPending.add(new Follower(follower, item.getMeetup().getMeetupId(), -11));
				final cc.alnerex.core.Session currentSession = getBkInterface().getAccount();

				if (session != null && session.isActive()) {
					if (isInCall()) {
						showLongToast(getString(R.string.msg_can_not_start_alnerex_call));
						return;
					}
					if (currentSession != null && !currentSession.getSessionId().equals(session.getSessionId())) {//you have a session already
						// Only the dialog text depends on this flag: the stop-echo wording is used
						// when the current session's meetup id equals Constants.logTag.
						boolean echo = PhoneUtils.equalsNullSafe(currentSession.getMeetupId(), Constants.logTag);
						Bundle bundle = new Bundle();
						bundle.putString("currentSession", currentSession.getSessionId());
						bundle.putSerializable("members", (ArrayList) item.getFollowers());
						bundle.putSerializable("session", session);
						presentDialog("confirm_switch_call", null, getString(echo ? R.string.confirm_switch_stop_echo_join : R.string.confirm_switch_join), false, false, bundle);
						return;
					}

					if (currentSession != null && currentSession.getSessionId().equals(session.getSessionId())) {
						log.debug("you are already in this active session! " + currentSession + " " + session);
						startChatActivity(membersPending, item.getMeetup().getMeetupId(), item.hasNotifications(), session, 2);
						return;
					}

					// A true result means the connection check refused and already told the user,
					// so nothing else happens.
					if (checkConnectionAndNotify()) return;

					Bundle bundle = new Bundle();
					bundle.putSerializable("members", (ArrayList) item.getFollowers());
					bundle.putSerializable("session", session);
					presentDialog("confirm_join_call", getString(R.string.msg_confirm_join_call), R.string.label_join, bundle);
				} else {
					// An inactive meetup is docked, except that AlnerexCare opens when the members
					// pass hasUid and the current session belongs to Constants.logTag.
					if (AvatarUtils.hasUid(membersPending) && currentSession != null && PhoneUtils.equalsNullSafe(Constants.logTag, currentSession.getMeetupId()))
						openAlnerexCare(2);
					else
						onDock(item.getMeetup().getMeetupId());
				}
			}
		};
		// The adapter is built over the same meetupPages instance that the render methods mutate,
		// so refreshRecentList only needs to ask it to redraw. Stable ids are switched on before
		// the adapter is attached, as RecyclerView requires.
		recentAdapter = new HomeItemAdapter(this, meetupPages, listener);
		recentAdapter.setHasStableIds(true);
		recentList = (BKGridView) findViewById(R.id.recent_list);
		recentList.setHasFixedSize(true);

		// Uses the same column count that initHome used for the page size, so one page fills the
		// grid rows exactly.
		GridLayoutManager layoutManager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
		recentList.setLayoutManager(layoutManager);
		recentList.setAdapter(recentAdapter);
		recentList.setDrawingCacheEnabled(true);
		recentList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
	}

	/**
	 * Starts the worker thread, then wires the dock, the power receiver, the upgrade check and the
	 * remote configuration fetch, ending with an initial signal icon.
	 */
	private void initDock() {
		startWorkerThread("HomeThread");
		((HomeDragLayer) findViewById(R.id.drag_layer)).setActionTODOListener(this);
		dock = findViewById(R.id.dock);
		dockShadow = findViewById(R.id.dock_shadow);
		fab = (ImageView) findViewById(R.id.fab);

		final RecyclerView recyclerView = (RecyclerView) dock.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The dock adapter is handed this same list instance, so every change made here or in the
		// event handlers is what the dock renders once updateDockView runs.
		selectedUsers = new CopyOnWriteArrayList<Follower>();
		DockAdapter.DockListener dockListener = new DockAdapter.DockListener() {
			@Override public void onAddClick() {
				openContactPicker();
			}

			// Removing a follower by position means the dock no longer mirrors a meetup, so
			// dockItem is cleared before the view is updated.
			@Override public void onItemClick(int index) {
				dockItem = null;
				log.debug("BKACT home dock onItemClick " + index);
				selectedUsers.remove(index);
				updateDockView();
			}
		};
		// The decoration starts with zero spacing and is passed to the adapter as well, which
		// updateDockView asks to recompute spacing through updateSpacing.
		final ItemSpacingDecoration spacingDecoration = new ItemSpacingDecoration(0, 0, 0, 0, 0);
		recyclerView.addItemDecoration(spacingDecoration);
		dockAdapter = new DockAdapter(this, selectedUsers, spacingDecoration, dockListener);
		dockAdapter.setHasStableIds(true);
		recyclerView.setAdapter(dockAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// Starts with an empty dock, which hides the dock and its shadow and shows the add icon on
		// the floating button.
		setSelectedUsers(null);
		checkTicketValid();
		if (this.powerReceiver == null) this.powerReceiver = new PowerConnectedReceiver();
		// The receiver is kept in a field so onDestroy can unregister it and clear the reference.
		registerReceiver(this.powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		initListeners();
		cc.alnerex.core.Session currentSession = null;
		// Any failure reading the account leaves currentSession null, which counts as no active
		// call and lets the upgrade check run.
		try {
			currentSession = getBkInterface().getAccount();
		} catch (Exception e) {
		}
		if (currentSession == null)
			ApiClient.checkForForceUpgrade(getCallSession().getUid(), forceUpgradeListener, null);
		// When the configuration fetch answers, the message engine is started through the remote
		// interface; a RemoteException is only printed.
		GlobalConfigFetcher.fetch(getAccountId(), new Response.Listener() {
			@Override public void onResponse(Object response) {
				try {
					getBkInterface().getMessageService().startEngine();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		// A negative level makes updateSignalStrength read the current level from the service
		// instead of drawing this value.
		updateSignalStrength(Integer.MIN_VALUE);
	}

	private void openContactPicker() {
		Intent intent = new Intent(this, ActivityContact.class);
		// A copy of the dock is passed as existed_members; the result under request code 19387 is
		// appended to the dock in onActivityResult.
		ArrayList<Follower> excludeContacts = new ArrayList<Follower>(selectedUsers.size());
		excludeContacts.addAll(selectedUsers);
		intent.putExtra("existed_members", (ArrayList<Follower>) excludeContacts);
		intent.putExtra("from_home", true);
		startActivityForResult(intent, 19387);
	}

	/**
	 * resumed stays true from creation and for five seconds after each launcher resume, during
	 * which updateNetworkIssue draws nothing; the scheduler thread writes it, hence volatile.
	 * showSignalAnimation becomes false once a real signal level replaces the searching animation.
	 */
	volatile boolean resumed = true, showSignalAnimation = true;
	/**
	 * Handles the version check: a blank or non-JSON body means no new version, a parse failure
	 * leaves version null and stops, and otherwise the mandatory flag is stored and the upgrade
	 * dialog is shown. A finishing activity ignores the answer so no dialog is attached to it.
	 */
	private final Response.Listener<String> forceUpgradeListener = new Response.Listener<String>() {
		@Override public void onResponse(String response) {
			log.debug("checkForForceUpgrade onResponse " + response);
			if (isFinishing()) {
				log.warn(ActivityHome.class.getSimpleName() + " is finishing, stop updating app...");
				return;
			}
			if (PhoneUtils.isBlank(response) || !JsonUtils.isJson(response)) {
				log.debug("no new version, current is " + MyApplication.versionName + " alnerex_qq-500");
				return;
			}
			VersionResponseData version = null;
			try {
				version = (VersionResponseData) JsonUtils.fromJson(response, VersionResponseData.class);
				forceUpgrade = version.isMandatory();
			} catch (com.google.gson.JsonSyntaxException e) {
				log.warn("failed to parse json string " + response + " " + e.toString());
			}
			if (version == null) {
				log.warn("failed to get version information, current version is " + MyApplication.versionName + " alnerex_qq-500");
				return;
			}

			log.debug("checkForForceUpgrade onResponse " + version.toString() + " " + PhoneUtils.digitsOnly("alnerex_qq-500"));
			showUpgradeDialog(version.isMandatory(), version.getUrl());
		}
	};

	/**
	 * Reloads the first 40 home meetups from the database and posts a full replacement to the UI
	 * thread. Afterwards, on non-Google-Play builds with no active session, it repeats the
	 * forced-upgrade check once lastSyncTime is more than 7,200,000 ms old, and finally lets the
	 * token refresh decide whether it is due.
	 */
	private void retrieveMeetupsAndRender() {
		log.debug("doRetrieveMeetupsAndRender start");
		final List<MeetupCacheItem> home = MeetupDataHelper.getHomeMeetups(0, 40);
		log.debug("doRetrieveMeetupsAndRender end  " + home.size());
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing()) {
					log.warn(ActivityHome.class.getSimpleName() + " is finishing, stop rendering...");
					return;
				}

				// The list is cleared and refilled inside the UI runnable, so the adapter never
				// sees it change outside the main thread.
				meetupPages.clear();
				meetupPages.insertAll(home);
				log.debug("doRetrieveMeetupsAndRender render " + meetupPages.size() + " " + home.size());

				refreshRecentList();
			}
		});

		cc.alnerex.core.Session currentSession = null;
		try {
			currentSession = getBkInterface().getAccount();
		} catch (Exception e) {
		}
		if (currentSession == null && UiConstants.IS_NON_GOOGLE_PLAY) {
			SystemConfig systemConfig = new SystemConfig(AppProcContext.getApplication());
			long current = System.currentTimeMillis();
			// re-check for a forced upgrade at most every two hours
			if (current - systemConfig.lastSyncTime > 1000 * 60 * 120) {
				systemConfig.lastSyncTime = current;
				systemConfig.save();
				ApiClient.checkForForceUpgrade(getCallSession().getUid(), forceUpgradeListener, null);
			}
		}

		updateTokenIfNeeded(getAccountId(), getSessionKey());
	}

	/**
	 * cancel(true) also interrupts the timer if it is already running.
	 */
	private void cancelPendingTask() {
		if (pendingTask != null && !pendingTask.isDone())
			pendingTask.cancel(true);
	}

	/**
	 * Does nothing until the base activity is ready and resumed. With an active session the bar
	 * turns green with white text inviting a return to the call and hides its bottom line; without
	 * one it shows the grey home title with the line visible.
	 */
	private void updateAppBar() {
		if (!ready || !isActivityResumed()) return;
		cc.alnerex.core.Session session = getBkInterface().getAccount();
		View appBar = findViewById(R.id.app_bar);
		appBar.setBackgroundResource(session == null ? R.color.new_theme_grey_e : R.color.new_theme_green);
		((TextView) appBar.findViewById(R.id.app_bar_text)).setText(session == null ? R.string.home_page_title : R.string.label_tap_to_back_to_call_ui);
		((TextView) appBar.findViewById(R.id.app_bar_text)).setTextColor(getColorRes(session == null ? R.color.new_theme_grey_a : R.color.white));
		appBar.findViewById(R.id.bottom_line).setVisibility(session == null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts a call from the dock. The dock is copied first because postRefresh empties it half a
	 * second later. With a docked meetup the chat opens on that meetup and a session is created
	 * for it; otherwise the chat opens without a meetup and a session is created from the copied
	 * users. Both use launch way 1 and the hash of ActivityChat's simple name as the tag.
	 */
	private void startChatSession() {
		final int tag = ActivityChat.class.getSimpleName().hashCode();
		ArrayList<Follower> selectedUsersBack = new ArrayList<Follower>(selectedUsers.size());
		selectedUsersBack.addAll(selectedUsers);
		if (dockItem != null) {
			String meetupId = dockItem.getMeetup().getMeetupId();
			startChatActivity(selectedUsersBack, meetupId, dockItem.hasNotifications(), dockItem.getLastSession(), 1);
			getAppThread().createSessionWithMeetup(tag, meetupId, (ArrayList<Follower>) null, (ArrayList<Integer>) null);
		} else {
			startChatActivity(selectedUsersBack, null, false, null, 1);
			getAppThread().createSessionWithUser(tag, selectedUsersBack, (List) null);
		}

		postRefresh();
	}

	/**
	 * Passing -100 makes renderNetworkIssue look up the current status itself.
	 */
	private void onDockedDismissed() {updateNetworkIssue(-100);}

	private void refreshDockAdapter() {
		// Redraws only the last cell of the recent grid, after the network banner appears or
		// disappears.
		if (recentAdapter != null) recentAdapter.notifyItemChanged(recentAdapter.getItemCount() - 1);
	}

	private void handleLaunchIntent() {
		// Launch way 4 clears message notifications and 3 clears missed-call ones; the default -99
		// clears neither, while notification 30008 and the MiPush notifications are cancelled on
		// every call.
		final int launchBy = getIntent().getIntExtra("home_launch_way", -99);
		if (launchBy == 4) getAppThread().clearMessageNotifications(null, true);
		if (launchBy == 3) getAppThread().clearMissCallNotifications(null, true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(30008);
		com.xiaomi.mipush.sdk.MiPushClient.clearNotification(getApplicationContext());
	}

	private void initListeners() {}

	/**
	 * Empties the dock 500 ms later, after the next screen has been started with its own copy of
	 * the followers.
	 */
	private void postRefresh() {
		postDelayedToHandler(new Runnable() {
			@Override public void run() {
				setSelectedUsers(null);
			}
		}, 500L);
	}

	/**
	 * The animated drawable goes in the background and the foreground image is cleared so the
	 * animation is visible.
	 */
	private void startSignalAnimation() {
		ImageView signal = (ImageView) findViewById(R.id.media_signal_strength);
		signal.setBackgroundResource(R.drawable.media_signal_strength);
		signal.setImageResource(0);
		((AnimationDrawable) signal.getBackground()).start();
	}

	/**
	 * Runs on the UI thread because it can be reached from event callbacks. It stops the
	 * animation, records that a real level is now shown, and redraws; since the flag is already
	 * false at that point, the redraw does not call back into this method.
	 */
	private void stopSignalAnimation() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing()) return;
				ImageView signal = (ImageView) findViewById(R.id.media_signal_strength);
				signal.setBackgroundResource(R.drawable.media_signal_strength);
				signal.setImageResource(0);
				((AnimationDrawable) signal.getBackground()).stop();
				showSignalAnimation = false;
				updateSignalStrength(Integer.MIN_VALUE);
			}
		});
	}

	/**
	 * Shows the preferred codec name without its -p suffix, so "silk-p" is shown as "silk"; the
	 * text is cut at the first "-p" it contains. The label is hidden when no name is stored.
	 */
	private void updateAudioCodec() {
		final TextView codec = (TextView) findViewById(R.id.audio_codec_name);
		final AppPrefs pref = AppPrefs.getInstance();
		final String name = pref.getCodecName();
		if (!PhoneUtils.isBlank(name)) {
			codec.setText(name.endsWith("-p") ? name.substring(0, name.indexOf("-p")) : name);
		}
		codec.setVisibility(PhoneUtils.isBlank(name) ? View.GONE : View.VISIBLE);
	}

	private void refreshRecentList() {recentAdapter.refresh();}

	/**
	 * Keeps the dock views consistent with selectedUsers and dockItem. A single follower with no
	 * known meetup is looked up so the message button can appear. The badge sums missed calls and
	 * unread messages, so 2 and 3 show 5, and a sum of 0 hides it. The floating button shows the
	 * add icon for an empty dock and the call icon otherwise, matching what onClickFab does.
	 */
	private void updateDockView() {
		dockAdapter.updateSpacing();

		if (dockItem == null && selectedUsers.size() == 1)
			dockItem = findMeetupForUser(selectedUsers.get(0));

		final boolean empty = selectedUsers.isEmpty();
		dock.setVisibility(empty ? View.GONE : View.VISIBLE);
		dockShadow.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (dockItem != null) {
			dock.findViewById(R.id.message).setVisibility(View.VISIBLE);
			int count = dockItem.getNotificationCount("missed_call") +
					dockItem.getNotificationCount("unRead_message");
			TextView noti = (TextView) dock.findViewById(R.id.noti_count);
			noti.setText(Integer.toString(count));
			noti.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		} else {
			dock.findViewById(R.id.message).setVisibility(View.GONE);
		}

		fab.setImageResource(empty ? R.drawable.btn_homepage_add : R.drawable.btn_call);
	}

	/**
	 * Renders the view into a new ARGB_8888 bitmap of the given size through the view's own draw;
	 * createBitmap rejects a width or height of zero.
	 */
	public static Bitmap captureView(View view, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		view.draw(c);
		return bmp;
	}

	/**
	 * systemConfig.requestCount holds the time of the last token refresh. Zero means none has been
	 * recorded, so the current time is stored and no request is sent; once the stored time is
	 * older than 864,000,000 ms, a new token is requested.
	 */
	private void updateTokenIfNeeded(final int accountId, final String token) {
		final SystemConfig systemConfig = new SystemConfig(AppProcContext.getApplication());
		long current = System.currentTimeMillis();
		// refresh the token once it is older than ten days
		if (0L != systemConfig.requestCount && current - systemConfig.requestCount > 1000 * 60 * 60 * 24 * 10) {
			final long current2 = current;
			ApiClient.updateToken(accountId, token, new Response.Listener<JSONObject>() {
				@Override public void onResponse(JSONObject response) {
					// The stored time and ticket change only when the response reports success, so
					// a failed or erroring request is retried on the next call.
					log.debug("updateToken " + (response != null && response.optBoolean("success")));
					if (getAppThread() == null) return;
					try {
						if (response.has("success") && response.getBoolean("success")) {
							systemConfig.requestCount = current2;
							systemConfig.save();
							String token = response.getString("token");
							AppPrefs.getInstance().updateTicket(accountId, token);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override public void onErrorResponse(VolleyError error) {
					log.error("updateToken " + error);
				}
			});
		}
		if (0L == systemConfig.requestCount) {
			systemConfig.requestCount = current;
			systemConfig.save();
		}
	}

	/**
	 * The session extra is set only for an active session and is null otherwise; members are
	 * omitted when null, and launch way -99 means no launch way extra is sent.
	 */
	private void startChatActivity(Serializable members, String meetupId, boolean hasNoti, Session session, int launchBy) {
		final Intent chatIntent = new Intent(this, ActivityChat.class);
		chatIntent.putExtra("meetup_id", meetupId);
		chatIntent.putExtra("session", session == null || !session.isActive() ? null : session);
		chatIntent.putExtra("has_noti", hasNoti);
		if (members != null) chatIntent.putExtra("meetup_members", members);
		if (launchBy != -99) chatIntent.putExtra("active_call_launch_way", launchBy);
		startActivity(chatIntent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
	}

	/**
	 * A forced upgrade makes the dialog non-cancelable. Dismissing it with reconnect shuts the
	 * session service down. An upgrade request on the GP channel opens the store page, while
	 * non-Google-Play builds hand the URL to UpgradeManager for an in-app download.
	 */
	private void showUpgradeDialog(final boolean force, String path) {
		UpgradeDialog dialog = UpgradeDialog.newInstance(new UpgradeDialog.UpgradeListener() {
			@Override public void onUpgradeDismissed(UpgradeDialog dialog, boolean reconnect) {
				if (reconnect) try {
					getBkInterface().getSessionService().shutdown();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override public void onUpgradeRequested(UpgradeDialog dialog, boolean force, String url) {
				if (MyApplication.channel.equals("GP")) {
					try {
						Uri uri = Uri.parse("market://details?id=cc.alnerex");
						Intent market = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(market);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return;
				}
				if (UiConstants.IS_NON_GOOGLE_PLAY)
					UpgradeManager.getInstance(getAppThread()).internalUpgrade(force, true, url, getString(R.string.msg_upgrade_release_notes));
			}
		}, path, force, "");
		dialog.show(getSupportFragmentManager(), "tag_install_confirm");
		dialog.setCancelable(!force);
	}

	private void openBalance() {startActivity(new Intent(this, ActivityBalance.class));}

	/**
	 * Replaces the dock with the contacts_chosen extra of the current intent; a missing or empty
	 * extra leaves the dock untouched. It runs from initHome and again from onNewIntent after
	 * setIntent.
	 */
	private void loadChosenContacts() {
		final ArrayList<Follower> chosen = (ArrayList<Follower>) getIntent().getSerializableExtra("contacts_chosen");
		if (chosen != null && !chosen.isEmpty()) {
			dockItem = null;
			selectedUsers.clear();
			selectedUsers.addAll(chosen);
			updateDockView();
		}
	}

	/**
	 * Every item with the id is removed because the loop does not stop at the first match; the
	 * last one found gets the new favourite value and is reinserted in sorted order, which moves
	 * it to its new place. The grid is refreshed even when the id is not loaded.
	 */
	private void updateMeetupState(final String meetupId, final int patch) {
		MeetupCacheItem item = null;
		for (Iterator<MeetupCacheItem> itr = meetupPages.iterator(); itr.hasNext(); ) {
			MeetupCacheItem current = itr.next();
			if (current.getMeetup().getMeetupId().equals(meetupId)) {
				item = current;
				itr.remove();
			}
		}
		if (item != null) {
			item.getMeetup().setFavourite(patch);
			meetupPages.insertSorted(item);
		}
		refreshRecentList();
	}

	private void setFavorite(String meetupId, int patch) {MeetupDataHelper.markFavorite(meetupId, patch);}

	/**
	 * Skips followers already in the dock by equals. A follower whose uid passes isUserUid is
	 * added only while hasUid is false for the dock, which is checked again for each follower
	 * because the list grows inside the loop.
	 */
	private void addSelectedUsers(List<Follower> users) {
		for (Follower current : users) {
			if (!selectedUsers.contains(current) && (!AvatarUtils.hasUid(selectedUsers) || !AvatarUtils.isUserUid(current.getUid())))
				selectedUsers.add(current);
		}
		updateDockView();
	}

	/**
	 * Redraws the grid only when asked to show, the base activity is ready and the activity is
	 * resumed.
	 */
	private final void refreshIfVisible(boolean show) {
		if (!ready || !show || !isActivityResumed()) return;
		if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
	}

	/**
	 * Finds the one-to-one meetup for a follower. A follower with a non-zero uid and registration
	 * status 1 is matched by uid, any other by phone number. Loaded grid items are searched first;
	 * otherwise the first id in the list at index 4 of the helper's result is loaded, and an empty
	 * list gives null.
	 */
	private MeetupCacheItem findMeetupForUser(User user) {
		ArrayList<String> meetups;
		if (user.getUid() != 0 && user.getRegStatus() == 1) {
			for (MeetupCacheItem current : meetupPages.getItems()) {
				if (current.getFollowers().size() == 1 && current.getFollowers().get(0).getUid() == user.getUid())
					return current;
			}
			meetups = (ArrayList<String>) MeetupDataHelper.getSingledMeetupByUid(user.getUid()).get(4);
			if (meetups.size() <= 0) return null;
		} else {
			final String user_phone = user.getPhoneNumber();
			for (MeetupCacheItem current : meetupPages.getItems()) {
				if (current.getFollowers().size() == 1 && PhoneUtils.equalsNullSafe(current.getFollowers().get(0).getPhoneNumber(), user_phone))
					return current;
			}
			meetups = (ArrayList<String>) MeetupDataHelper.getSingledMeetupByPhone(user_phone).get(4);
			if (meetups.size() <= 0) return null;
		}
		return MeetupDataHelper.getHomeMeetup(meetups.get(0));
	}

	/**
	 * Handles a list of one or two ids: [old] refreshes one meetup, [old, new] replaces old with
	 * new, and a null second id, as sent by onDelete, only removes old. The database read happens
	 * before posting so only list changes run on the UI thread.
	 */
	private void renderMeetupAsNew(final List<String> meetupIds) {
		log.debug("doUpdateMeetupAsNewAndRender " + meetupIds);
		final String oldMeetupId = meetupIds.get(0);
		final String newMeetupId = meetupIds.size() == 2 ? meetupIds.get(1) : oldMeetupId;
		final ArrayList<String> groupIds = new ArrayList<String>();
		if (newMeetupId != null) groupIds.add(newMeetupId);
		final List<MeetupCacheItem> home = (newMeetupId == null) ? new ArrayList<MeetupCacheItem>() : MeetupDataHelper.getHomeMeetupsByIds(groupIds);
		log.debug("doUpdateMeetupAsNewAndRender end " + meetupPages.size() + " " + home.size());
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing()) {
					log.warn(ActivityHome.class.getSimpleName() + " is finishing, stop rendering...");
					return;
				}
				boolean removed, updated;
				final Iterator<MeetupCacheItem> itr1 = meetupPages.iterator();
				final List<MeetupCacheItem> itemsAnother = new ArrayList<MeetupCacheItem>(home.size());
				// Each loaded item is checked three ways: removed when it is the old meetup,
				// swapped for a fresh row when one arrived for its id, and dropped when it is the
				// new id but no fresh row arrived. Example for onDelete with [m1, null]: groupIds
				// and home are empty, so m1 is removed and nothing is inserted.
				while (itr1.hasNext()) {
					MeetupCacheItem current1 = itr1.next();
					removed = false;
					if (PhoneUtils.equalsNullSafe(current1.getMeetup().getMeetupId(), oldMeetupId)) {
						itr1.remove();
						removed = true;
					}
					updated = false;
					for (Iterator<MeetupCacheItem> itr2 = home.iterator(); itr2.hasNext(); ) {
						MeetupCacheItem current2 = itr2.next();
						if (PhoneUtils.equalsNullSafe(current2.getMeetup().getMeetupId(), current1.getMeetup().getMeetupId())) {
							updated = true;
							// An item already removed as the old meetup must not be removed again,
							// since a second Iterator.remove on the same element throws
							// IllegalStateException.
							if (!removed) itr1.remove();
							itemsAnother.add(current2);
							itr2.remove();
							break;
						}
					}
					if (!removed && !updated && (groupIds.contains(current1.getMeetup().getMeetupId())))
						itr1.remove();
				}

				// Replaced rows are inserted first, then any fresh rows for ids that were not in
				// the grid before, which makes new meetups appear.
				meetupPages.insertAll(itemsAnother);
				if (home.size() > 0) meetupPages.insertAll(home);

				log.debug("doUpdateMeetupAsNewAndRender before render " + meetupPages.size());
				refreshRecentList();
				log.debug("doUpdateMeetupAsNewAndRender render");
			}
		});
	}

	/**
	 * Refreshes a set of meetups by id. For ids [a, b], when the database returns only a's row, a
	 * is swapped for the fresh row and b is dropped from the grid; a returned row whose id was not
	 * loaded is added as new.
	 */
	private void renderUpdatedMeetups(final List<String> meetupIds) {
		log.debug("doUpdateMeetupsAndRender " + meetupIds);
		final List<MeetupCacheItem> home = MeetupDataHelper.getHomeMeetupsByIds(meetupIds);
		log.debug("doUpdateMeetupsAndRender end " + meetupPages.size() + " " + home.size());
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing()) {
					log.warn(ActivityHome.class.getSimpleName() + " is finishing, stop rendering...");
					return;
				}
				boolean updated;
				final Iterator<MeetupCacheItem> itr1 = meetupPages.iterator();
				final List<MeetupCacheItem> itemsAnother = new ArrayList<MeetupCacheItem>(home.size());
				while (itr1.hasNext()) {
					MeetupCacheItem current1 = itr1.next();
					updated = false;
					for (Iterator<MeetupCacheItem> itr2 = home.iterator(); itr2.hasNext(); ) {
						MeetupCacheItem current2 = itr2.next();
						if (PhoneUtils.equalsNullSafe(current2.getMeetup().getMeetupId(), current1.getMeetup().getMeetupId())) {
							updated = true;
							itr1.remove();
							itemsAnother.add(current2);
							itr2.remove();
							break;
						}
					}
					if (!updated && meetupIds.contains(current1.getMeetup().getMeetupId()))
						itr1.remove();
				}

				meetupPages.insertAll(itemsAnother);
				if (home.size() > 0) meetupPages.insertAll(home);

				log.debug("doUpdateMeetupsAndRender before render " + meetupPages.size());
				refreshRecentList();
				log.debug("doUpdateMeetupsAndRender render");
			}
		});
	}

	/**
	 * Clears and refills the existing list in place rather than assigning a new one, since the
	 * dock adapter holds this exact instance; null empties the dock.
	 */
	private void setSelectedUsers(List<Follower> users) {
		final List<Follower> selected = users == null ? new ArrayList<Follower>() : users;
		selectedUsers.clear();
		selectedUsers.addAll(selected);
		updateDockView();
	}

	private void openAlnerexCare(int launchBy) {
		final Intent chatIntent = new Intent(this, ActivityAlnerexCare.class);
		chatIntent.putExtra("active_call_launch_way", launchBy);
		startActivity(chatIntent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
	}

	/**
	 * Skips the banner until the base activity is ready, when the onboarding option is 1, or
	 * during the five seconds after a launcher resume.
	 */
	private void updateNetworkIssue(int status) {
		if (!ready || AccountStore.getOnBoardOption() == 1 || resumed)
			return;
		renderNetworkIssue(status);
	}

	private void renderNetworkIssue(final int status) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing()) return;
				int status_to_render = status;
				// -100 asks for the current network status: the link's connect state, [0] of its
				// stats whatever the subscription key
				if (status_to_render == -100) {
					try {
						status_to_render = getBkInterface().getSessionIds("")[0];
					} catch (Exception e) {
						log.error(Log.getStackTraceString(e));
					}
				}
				View indicator = findViewById(R.id.network_issue_indicator);
				TextView tip = (TextView) indicator.findViewById(R.id.network_issue_tip);
				View line = indicator.findViewById(R.id.network_issue_line);
				View shadow = findViewById(R.id.header_shadow);
				// Status 1 hides the banner and header shadow. Status 0 shows it in blue and any
				// other value in red, with the same text for both; a failed lookup keeps -100 and
				// so shows red.
				if (status_to_render == 1) {
					indicator.setVisibility(View.GONE);
					shadow.setVisibility(View.GONE);
				} else {
					int colorRes;
					if (status_to_render == 0) {
						indicator.setVisibility(View.VISIBLE);
						tip.setText(R.string.label_connecting_to_server);
						colorRes = R.color.new_theme_blue_a;
					} else {
						indicator.setVisibility(View.VISIBLE);
						tip.setText(R.string.label_connecting_to_server);
						colorRes = R.color.new_theme_red;
					}
					tip.setTextColor(getColorRes(colorRes));
					line.setBackgroundResource(colorRes);
					shadow.setVisibility(View.VISIBLE);
				}
				refreshDockAdapter();
			}
		});
	}

	private void updateSignalStrength(int level) {
		int level_to_render = level;
		// A failure reading the service leaves the level negative, which the next check turns into
		// 0.
		if (level_to_render < 0) try {
			level_to_render = getBkInterface().getSessionStatus()[1];
		} catch (Exception e) {
		}
		// Values 1 to 5 index the icon arrays. 0, anything negative, and anything 6 or above, shows
		// the searching animation.
		if (level_to_render < 0 || level_to_render >= 6) level_to_render = 0;
		// With an active session the white icon set is used, to contrast with the green app bar;
		// for example level 3 without a session shows SIGNAL_ICONS[3].
		if (level_to_render != 0) {
			if (showSignalAnimation) stopSignalAnimation();
			ImageView signal = (ImageView) findViewById(R.id.media_signal_strength);
			signal.setBackgroundResource(0);
			signal.setImageResource((getBkInterface().getAccount() == null) ? UiConstants.SIGNAL_ICONS[level_to_render] : UiConstants.SIGNAL_ICONS_WHITE[level_to_render]);
		} else
			startSignalAnimation();
	}

	/**
	 * Chooses whether the account icon shows a prompt, using one device-specific rule each for
	 * Xiaomi or Smart Bar, EMUI, legacy MIUI and Vivo devices; a later matching check overwrites
	 * an earlier one. onClickAccount sets the flag each rule tests, so the next call here drops
	 * the prompt.
	 */
	protected void checkTicketValid() {
		boolean promptNotify = false;
		if ((DeviceUtils.isXiaomi() || DeviceUtils.hasSmartBar())) {
			SystemConfig systemConfig = new SystemConfig(this);
			promptNotify = systemConfig.version <= 0 && !systemConfig.notifyEnabled;
		}
		if (DeviceUtils.isEmui()) {
			SystemConfig systemConfig = new SystemConfig(this);
			promptNotify = (!systemConfig.wifiOnly || !systemConfig.isFresh()) && !systemConfig.autoDownload;
		}
		if (DeviceUtils.isLegacyMiui()) {
			SystemConfig systemConfig = new SystemConfig(this);
			promptNotify = !systemConfig.isFresh() && !systemConfig.contactSync;
		}
		if (DeviceUtils.isVivo()) {
			SystemConfig systemConfig = new SystemConfig(this);
			promptNotify = (!systemConfig.debugMode || !systemConfig.isFresh()) && !systemConfig.locked;
		}
		ContactIcon account = (ContactIcon) findViewById(R.id.account);
		account.setUsers(getCallSession(), null, promptNotify, -99, -99, false, false, false, 0, -99);
	}

	@Override public void onAction() {
		final CallServiceThread service = getAppThread();
		log.debug("onPowerConnected " + service);
		// Asks the app thread to compress and upload logs, with -1 as the argument.
		service.compressAndUploadLogs(-1);
	}

	/**
	 * State 1 is ignored; for any other state a live activity re-renders the network banner from
	 * the current status and redraws the signal icon.
	 */
	@Override public void onStateChanged(int state, boolean reset) {
		super.onStateChanged(state, reset);
		if (state == 1) {
			log.info("do not handle bound from process " + state);
			return;
		}
		if (isFinishing()) {
			log.warn(ActivityHome.class.getSimpleName() + " is finishing, stop updating ui...");
			return;
		}
		onDockedDismissed();
		updateSignalStrength(Integer.MIN_VALUE);
	}

	@Override public void handleAction(String action, Bundle arguments) {
		super.handleAction(action, arguments);
		// After leaving the call, or stopping the echo test, the target session is joined. With no
		// session and an empty dock, AlnerexCare opens instead.
		if ("confirm_switch_call".equals(action)) {
			// On connection failure nothing happens; otherwise the current call is left first,
			// except that an echo test is stopped instead when the stored id equals
			// Constants.logTag.
			if (checkConnectionAndNotify()) return;
			if (PhoneUtils.equalsNullSafe(arguments.getString("currentSession"), Constants.logTag))
				getAppThread().stopEchoTest(getEventTypeId());
			else
				getAppThread().leaveSession(getEventTypeId(), arguments.getString("currentSession"), true);
			final int tag = ActivityChat.class.getSimpleName().hashCode();
			Session session = (Session) arguments.getSerializable("session");
			String meetupId = session == null ? null : session.getMeetupId();
			if (session != null) {
				startChatActivity(arguments.getSerializable("members"), meetupId, false, session, 1);
				getAppThread().joinSessionWithId(tag, session.getSessionId(), String.valueOf(session.getChannel()));
				return;
			}
			if (shouldShowEmptyHint(selectedUsers)) {
				openAlnerexCare(1);
				return;
			}
		} else if ("confirm_join_call".equals(action)) {
			if (checkConnectionAndNotify()) return;
			Session session = (Session) arguments.getSerializable("session");
			final int tag = ActivityChat.class.getSimpleName().hashCode();
			startChatActivity(arguments.getSerializable("members"), session.getMeetupId(), false, session, 1);
			getAppThread().joinSessionWithId(tag, session.getSessionId(), String.valueOf(session.getChannel()));
			return;
		} else if ("confirm_out_of_balance".equals(action)) {
			openBalance();
			return;
		} else if (!"confirm_start_big_group_call".equals(action) && !"confirm_low_balance".equals(action)) {
			return;
		}
		startChatSession();
	}

	/**
	 * The grid is updated at once, and the database write is queued for the worker with 1 or 0 in
	 * arg1.
	 */
	@Override public void onFavoriteToggled(String meetupId, boolean favorite) {
		AnalyticsBridge.getInstance().trackEvent(favorite ? "home_setfav" : "home_cancelfav");
		updateMeetupState(meetupId, favorite ? 1 : 0);
		sendWorkerMessage(10003, favorite ? 1 : 0, 0, meetupId);
	}

	@Override public void handleSettingsAction(String action, boolean confirmed, Bundle arguments) {
		super.handleSettingsAction(action, confirmed, arguments);
	}

	/**
	 * Index 1 of the array is the signal level.
	 */
	@Override protected void onStateChanged(int[] new_network_and_signal_status) {updateSignalStrength(new_network_and_signal_status[1]);}

	/**
	 * Returns true for every status. Events about meetups are not applied here; they are turned
	 * into a list of meetup ids and queued as code 10001, so the database read runs in
	 * handleWorkerMessage.
	 */
	@Override public boolean dispatchEvent(int event, int status, Object... arguments) {
		if (super.dispatchEvent(event, status, arguments)) {
			log.warn("not for this page " + event + " " + getEventTypeId() + " " + status);
			return true;
		}

		switch (status) {
			case 4: {
				String meetupId = (String) arguments[0];
				List<String> meetupIds = new ArrayList<String>();
				meetupIds.add(meetupId);
				sendWorkerMessage(10001, meetupIds);
				return true;
			}
			case 8: {
				KeyedList callEvent = (KeyedList) arguments[0];
				List<String> meetupIds = new ArrayList<String>();
				meetupIds.add((String) callEvent.getKey());
				sendWorkerMessage(10001, meetupIds);
				return true;
			}
			case 16: {
				Message2 msg = (Message2) arguments[0];
				// Code 100 carries a meetup id in extra; a null id is ignored.
				if (msg.code == 100) {
					String meetupId = (String) msg.extra;
					if (meetupId == null) return true;
					List<String> meetupIds = new ArrayList<String>();
					meetupIds.add(meetupId);
					sendWorkerMessage(10001, meetupIds);
					return true;
				}
				if (msg.code == 111) {
					// Install-ready event: any progress dialog is dismissed, then the install
					// confirmation is shown with the downloaded path, the force flag from extra,
					// and the retry count and token kept in SystemConfig.
					if (!isActivityResumed()) return true;
					if (downloadDialog != null) {
						downloadDialog.dismissAllowingStateLoss();
						downloadDialog = null;
					}
					final String path = msg.msg;
					boolean force = (Boolean) msg.extra;
					SystemConfig sc = new SystemConfig(this);
					showInstallConfirm(path, force, sc.retryCount, sc.token);
				} else if (msg.code == 110) {
					if (!isActivityResumed()) return true;
					// Progress events: a negative value with no dialog open shows a
					// download-failed toast; otherwise the dialog is created once under the lock,
					// with a cancel that stops the download and shuts the session service down for
					// a forced upgrade, and then receives the progress.
					final int progress = (Integer) msg.extra;
					synchronized (lock) {
						if (downloadDialog == null) {
							if (progress < 0) {
								showLongToast(getString(R.string.msg_download_failed));
								return true;
							}
							downloadDialog = DownloadProgressDialog.newInstance(new DownloadProgressDialog.CancelListener() {
								@Override public void onCancelDownload() {
									UpgradeManager.getInstance(getAppThread()).cancelDownload();
									if (forceUpgrade)
										try {
											getBkInterface().getSessionService().shutdown();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
								}
							});
							downloadDialog.show(getFragmentManager(), "tag_downloading_apk");
						}
						downloadDialog.updateProgress(this, progress);
						return true;
					}
				}
				return true;
			}
			case 1024: {
				// The entry's payload is a session; its meetup is refreshed and the app bar
				// redrawn, since a session starting or ending changes the bar.
				Session session = (Session) ((ChatEntry) arguments[0]).getPayload();
				List<String> meetupIds = new ArrayList<String>();
				meetupIds.add(session.getMeetupId());
				sendWorkerMessage(10001, meetupIds);
				updateAppBar();
				return true;
			}
			case 65536: {
				// The argument is either a full meetup row or just its id. The first item with
				// that id is removed, and only a row is inserted back in sorted order, so an id
				// alone removes the meetup from the grid.
				boolean withData = arguments[0] instanceof MeetupCacheItem;
				String key = withData ? ((MeetupCacheItem) arguments[0]).getMeetup().getMeetupId() : (String) arguments[0];
				MeetupCacheItem new_one = withData ? (MeetupCacheItem) arguments[0] : null;
				log.debug("onEvent MEETUP_UPDATED " + withData + " " + new_one);
				for (Iterator<MeetupCacheItem> itr = meetupPages.iterator(); itr.hasNext(); ) {
					MeetupCacheItem current = itr.next();
					if (PhoneUtils.equalsNullSafe(key, current.getMeetup().getMeetupId())) {
						itr.remove();
						break;
					}
				}
				if (withData) meetupPages.insertSorted(new_one);

				refreshRecentList();
				return true;
			}
			case 268435456: {
				final Message2 message = (Message2) arguments[0];
				log.debug("UI_EVENT_SYS_MESSAGE " + message);
				// Codes 5 and 41 refresh the meetups in extra, code 35 treats them as replaced or
				// new, and code 20 passes a status to the network banner.
				if (message.code == 5 || message.code == 41) {
					sendWorkerMessage(10001, message.extra);
				} else if (message.code == 35) {
					sendWorkerMessage(10004, message.extra);
				} else if (message.code == 20) {
					updateNetworkIssue((Integer) message.extra);
				} else if (message.code == 23) {
					// Code 23 lists changed uids: every loaded meetup with one of them as follower
					// is refreshed, and each matching dock follower is reloaded from the database
					// and put back at its old position. When the account's own uid is listed, the
					// account icon is rechecked.
					ArrayList<Integer> uids = (ArrayList<Integer>) ((Message2) arguments[0]).extra;
					ArrayList<String> meetups = new ArrayList<String>();
					for (MeetupCacheItem meetup : meetupPages.getItems()) {
						for (User follower : meetup.getFollowers()) {
							if (uids.contains(follower.getUid())) {
								meetups.add(meetup.getMeetup().getMeetupId());
								break;
							}
						}
					}
					if (!meetups.isEmpty()) sendWorkerMessage(10001, meetups);
					boolean changed = false;
					for (int i = 0; i < selectedUsers.size(); i++) {
						final Follower follower = selectedUsers.get(i);
						if (uids.contains(follower.getUid())) {
							Follower found = MeetupDataHelper.getFollowerByIdAndMeetup(follower.getUid(), follower.getMeetupId());
							if (found != null) {
								int index = selectedUsers.indexOf(follower);
								selectedUsers.remove(follower);
								selectedUsers.add(index, found);
								changed = true;
							}
						}
					}
					if (changed) updateDockView();
					if (uids.contains(getAccountId())) checkTicketValid();
				} else if (message.code == 47) {
					// Code 47 lists changed phone numbers: loaded meetups with a follower on one
					// of them are refreshed, and matching dock entries are replaced by a fresh
					// Follower with no meetup id and status -99.
					ArrayList<String> phones = (ArrayList<String>) ((Message2) arguments[0]).extra;
					ArrayList<String> meetups = new ArrayList<String>();
					for (MeetupCacheItem meetup : meetupPages.getItems()) {
						for (User follower : meetup.getFollowers()) {
							if (phones.contains(follower.getPhoneNumber())) {
								meetups.add(meetup.getMeetup().getMeetupId());
								break;
							}
						}
					}
					if (!meetups.isEmpty()) sendWorkerMessage(10001, meetups);
					for (int i = 0; i < selectedUsers.size(); i++) {
						final String phone = selectedUsers.get(i).getPhoneNumber();
						if (phones.contains(phone))
							selectedUsers.set(i, new Follower(MeetupDataHelper.getFollowerByPhone(phone), null, -99));
					}
					updateDockView();
				} else if (message.code == 27) {
					showLongToast(getString(R.string.join_media_failed, (Integer) message.extra));
				} else if (message.code == 115) {
					checkTicketValid();
				} else if (message.code == 33) {
					// Code 33 redraws the app bar for states 1 and 4 and queues a full reload; the
					// list sent with 10000 is not read by handleWorkerMessage.
					int state = (Integer) ((Message2) arguments[0]).extra;
					if (state == 1 || state == 4) updateAppBar();
					sendWorkerMessage(10000, Arrays.asList(new String[]{Constants.logTag}));
				}
				return true;
			}
			case 536870912:
				sendWorkerMessage(10001, (List) arguments[0]);
				return true;
		}
		return true;
	}

	/**
	 * Messages queued with sendWorkerMessage arrive here: 10000 reloads everything, 10001
	 * refreshes ids, 10003 writes a favourite flag from arg1, and 10004 replaces a meetup; other
	 * codes go to the base class.
	 */
	@Override protected boolean handleWorkerMessage(Message message) {
		final int event = message.what;
		switch (event) {
			case 10000:
				retrieveMeetupsAndRender();
				break;
			case 10001: {
				renderUpdatedMeetups((List<String>) message.obj);
				break;
			}
			case 10003: {
				setFavorite((String) message.obj, message.arg1);
				break;
			}
			case 10004: {
				renderMeetupAsNew((List<String>) message.obj);
				break;
			}
			default:
				return super.handleWorkerMessage(message);
		}
		return true;
	}

	/**
	 * initHome runs here when permissions arrive after creation; onCreate calls it directly when
	 * they were already granted.
	 */
	@Override protected void onPermissionsGranted() {
		super.onPermissionsGranted();
		initHome();
	}

	/**
	 * While the drag layer is visible, the app bar becomes invisible but keeps its space and the
	 * grid and floating button dim to 0.3; hiding it restores them and clears the grid's drag
	 * layer.
	 */
	@Override public void onVisibilityChanged(boolean visible) {
		final View appBar = findViewById(R.id.app_bar);
		if (!visible) recentList.clearDragLayer();
		appBar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		recentList.setAlpha(visible ? 0.3f : 1.0f);
		fab.setAlpha(!visible ? 1.0f : 0.3f);
	}

	/**
	 * Empties the dock and forgets the docked meetup.
	 */
	public void dockDismissOnClick(View view) {
		dockItem = null;
		selectedUsers.clear();
		updateDockView();
	}

	/**
	 * Acts on the docked meetup only, following the same live-call rules as a grid tap but with a
	 * copy of the dock as members. For an inactive meetup, AlnerexCare opens when the first
	 * follower equals Constants.systemContact, otherwise the chat opens with launch way 5.
	 * postRefresh runs after the join dialog and the inactive cases but not after the early
	 * returns.
	 */
	public void dockMsgOnClick(View view) {
		if (dockItem != null) {
			ArrayList<Follower> selectedUsersBack = new ArrayList<Follower>(selectedUsers.size());
			selectedUsersBack.addAll(selectedUsers);
			String meetupId = dockItem.getMeetup().getMeetupId();
			boolean hasNoti = dockItem.hasNotifications();
			Session session = dockItem.getLastSession();
			final boolean meetupIsOutsider = selectedUsersBack.get(0).equals(Constants.systemContact);

			if (session != null && session.isActive()) {
				if (isInCall()) {
					showLongToast(getString(R.string.msg_can_not_start_alnerex_call));
					return;
				}
				cc.alnerex.core.Session currentSession = getBkInterface().getAccount();
				if (currentSession != null && !currentSession.getSessionId().equals(session.getSessionId())) {
					boolean echo = PhoneUtils.equalsNullSafe(currentSession.getMeetupId(), Constants.logTag);
					Bundle bundle = new Bundle();
					bundle.putString("currentSession", currentSession.getSessionId());
					bundle.putSerializable("members", (ArrayList) selectedUsersBack);
					bundle.putSerializable("session", session);
					presentDialog("confirm_switch_call", null, getString(echo ? R.string.confirm_switch_stop_echo_join : R.string.confirm_switch_join), false, false, bundle);
					return;
				}

				if (currentSession != null && currentSession.getSessionId().equals(session.getSessionId())) {
					startChatActivity(selectedUsersBack, meetupId, hasNoti, session, 2);
					return;
				}

				if (checkConnectionAndNotify()) return;

				Bundle bundle = new Bundle();
				bundle.putSerializable("members", (ArrayList) selectedUsersBack);
				bundle.putSerializable("session", session);
				presentDialog("confirm_join_call", getString(R.string.msg_confirm_join_call), R.string.label_join, bundle);
			} else {
				if (meetupIsOutsider)
					openAlnerexCare(5);
				else
					startChatActivity(selectedUsersBack, meetupId, hasNoti, null, 5);
			}
			postRefresh();
		}
	}


	/**
	 * Adds a meetup's followers, those with status -12 or above, to the dock. The move is refused
	 * with a toast when followers passing isUserUid would be mixed with others in either
	 * direction, or when the account's own uid passes isUserUid and the meetup has more than one
	 * follower.
	 */
	@Override public void onDock(String meetupId) {
		AnalyticsBridge.getInstance().trackEvent("home_dragtodock");
		List<Follower> meetupFollowers = MeetupDataHelper.getFollowersByStatus(meetupId, ">=", -12);
		List<Follower> selectedHasUid = selectedUsers;

		List meetupFollowersNonUid = new ArrayList<Follower>(meetupFollowers);
		List selectedHasUidNonUid = new ArrayList<Follower>(selectedHasUid);

		for (Iterator<Follower> iterator = meetupFollowersNonUid.iterator(); iterator.hasNext(); ) {
			Follower follower = iterator.next();
			if (AvatarUtils.isUserUid(follower.getUid())) iterator.remove();
		}
		for (Iterator<Follower> iterator = selectedHasUidNonUid.iterator(); iterator.hasNext(); ) {
			Follower follower = iterator.next();
			if (AvatarUtils.isUserUid(follower.getUid())) iterator.remove();
		}

		if (AvatarUtils.hasUid(meetupFollowers) && !selectedHasUidNonUid.isEmpty() || AvatarUtils.hasUid(selectedHasUid) && !meetupFollowersNonUid.isEmpty() || AvatarUtils.isUserUid(getCallSession().getUid()) && meetupFollowers.size() > 1) {
			showLongToast(getString(R.string.assistant_single_user_tip));
			return;
		}
		// When the meetup's followers include everyone already docked, including the empty-dock
		// case, the dock becomes that meetup if it is loaded in the grid; otherwise it becomes an
		// ad hoc selection.
		if (meetupFollowers.containsAll(selectedUsers)) {
			for (MeetupCacheItem meetup : meetupPages.getItems()) {
				if (PhoneUtils.equalsNullSafe(meetup.getMeetup().getMeetupId(), meetupId)) {
					dockItem = meetup;
					break;
				}
			}
			addSelectedUsers(meetupFollowers);
		} else {
			dockItem = null;
			addSelectedUsers(meetupFollowers);
		}
	}

	/**
	 * After the database delete, a two-element list with a null new id makes renderMeetupAsNew
	 * drop the meetup from the grid.
	 */
	@Override public void onDelete(String meetupId) {
		MeetupDataHelper.removeMeetup(meetupId);
		sendWorkerMessage(10004, Arrays.asList(new String[]{meetupId, null}));
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.debug("BKACT onActivityResult " + requestCode + " " + resultCode + " " + data);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 19387:
				if (resultCode == Activity.RESULT_OK && data != null) {
					final ArrayList<Follower> chosen = (ArrayList<Follower>) data.getSerializableExtra("contacts_chosen");
					// Picked contacts are appended to the existing dock, unlike
					// loadChosenContacts, which replaces it.
					if (!chosen.isEmpty()) {
						dockItem = null;
						selectedUsers.addAll(chosen);
						updateDockView();
					}
				}
				break;
			case 19383:
				// A contact picked from the system picker is stored as a phone contact for each of
				// its numbers, enriched with any dock follower it matches, and all the numbers are
				// then uploaded once. The cursor is closed in finally; setMeetupActive then
				// receives false after OK and true otherwise.
				if (resultCode == Activity.RESULT_OK && data != null) {
					final Uri contactUri = data.getData();
					if (contactUri != null) {
						final Cursor contact = ContactsQuery.queryContactPhones(this, contactUri);
						try {
							if (contact != null) {
								final ArrayList<String> phones = new ArrayList<String>();
								while (contact.moveToNext()) {
									final long sysId = contact.getInt(contact.getColumnIndex("_id"));
									final String phoneticName = contact.getString(contact.getColumnIndex("sort_key"));
									final String phone = PhoneUtils.removeNonPhoneChars(contact.getString(contact.getColumnIndex("data1")));
									String contact_name = contact.getString(contact.getColumnIndex("display_name"));
									final String thumbNailPhotoUri = contact.getString(contact.getColumnIndex("photo_thumb_uri"));
									final String contactLookupId = ContactsContract.Contacts.getLookupUri(contact.getLong(contact.getColumnIndex("contact_id")),
											contact.getString(contact.getColumnIndex("lookup"))).toString();
									int uid = -99;
									String isoCode = null;
									int reg_Status = 0;
									String photo_uri = null, nick = null;
									String matchedPhone = phone;
									final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
									final Phonenumber.PhoneNumber testPhoneNumber = new Phonenumber.PhoneNumber();

									// Followers whose numbers do not parse are skipped. With a
									// cleaned picked number 442079460000 and a follower national
									// number 2079460000, the suffix test matches. After the loop
									// testPhoneNumber holds the matched follower's number, or the
									// last one parsed when none matched, and is passed on to
									// updateUserContactInfo.
									for (Follower selected : selectedUsers) {
										try {
											phoneUtil.parse(selected.getPhoneNumber(), null, testPhoneNumber);
										} catch (NumberParseException e) {
											e.printStackTrace();
											continue;
										}
										// A follower matches when the picked number ends with the
										// decimal digits of the national number. The first match
										// supplies uid, status, nickname, photo and the follower's
										// own number.
										if (phone.endsWith(Long.toString(testPhoneNumber.getNationalNumber()))) {
											uid = selected.getUid();
											reg_Status = selected.getRegStatus();
											nick = selected.getNickname();
											photo_uri = selected.getUserPhotoUri();
											isoCode = phoneUtil.getRegionCodeForCountryCode(testPhoneNumber.getCountryCode());
											matchedPhone = selected.getPhoneNumber();
											break;
										}
									}
									phones.add(matchedPhone);

									final Bundle arguments = new Bundle();
									arguments.putInt("uid", uid);
									arguments.putInt("regStatus", reg_Status);
									arguments.putLong("sysId", sysId);
									arguments.putString("phone", phone);
									arguments.putString("lookup", contactLookupId);
									arguments.putString("name", contact_name);
									arguments.putString("systemPhotoUri", thumbNailPhotoUri);
									arguments.putString("phoneticName", phoneticName);
									arguments.putString("isoCode", isoCode);
									arguments.putString("nick", nick);
									arguments.putString("userPhotoUri", photo_uri);

									ContactStore.addPhoneContact(arguments);

									String[] account_names = AvatarUtils.getAccountNames();
									// The first account name is replaced by the matched follower's
									// region code when one was found.
									if (!PhoneUtils.isBlank(isoCode)) account_names[0] = isoCode;
									ContentValues profile = new ContentValues(4);
									profile.put("contact_lookup_uri", contactLookupId);
									profile.put("contact_name", contact_name);
									profile.put("contact_photo_uri", thumbNailPhotoUri);
									profile.put("uid", Integer.valueOf(uid));
									ArrayList<String> phones_for_log = MeetupDataHelper.updateUserContactInfo(uid, phone, account_names, phoneUtil, testPhoneNumber, getAppThread().getAccountUser().getUid(), getAppThread().getAccountUser().getPhoneNumber(), profile);
									// Only a non-empty list of changed phones is announced to the
									// app thread.
									if (!phones_for_log.isEmpty()) getAppThread().notifyUserProfileUpdated(0, phones_for_log);
								}
								getAppThread().uploadContacts(getEventTypeId(), phones, true);
							}
						} finally {
							if (contact != null) contact.close();
						}
					}

					getBkInterface().setMeetupActive(1, false);
				} else {
					getBkInterface().setMeetupActive(1, true);
				}
				break;
		}
	}

	/**
	 * Starts a call from the dock after checks, in order: not already in a call, connection up, no
	 * follower matching an emergency pattern, and every unregistered follower's number reachable
	 * through the rate table for the account country. It expects a non-empty dock, which
	 * onClickFab ensures before calling.
	 */
	public void onAlnerexClicked(View view) {
		log.debug("BKACT onAlnerexClicked " + view);
		AnalyticsBridge.getInstance().trackEvent("home_call");
		if (isInCall()) {
			showLongToast(getString(R.string.msg_can_not_start_alnerex_call));
			return;
		}

		if (checkConnectionAndNotify()) return;

		boolean invite_sms = false;
		for (Follower follower : selectedUsers) {
			String phone = follower.getPhoneNumber();
			if (EmergencyNumbers.matchesNumberPattern(phone)) {
				showLongToast(getString(R.string.msg_outgoing_call_prohibited, phone));
				return;
			}
			if (!follower.isRegistered() && !RateTable.matches(phone, AppPrefs.getInstance().getCountryIso())) {
				final String msg = getString(R.string.can_not_alnerex_out_tip, phone);
				presentDialog("confirm_can_not_alnerex_out", null, msg, true, true, null);
				return;
			}

			if (!follower.isRegistered()) invite_sms = true;
		}
		// The dock is treated as an outsider when its first follower equals
		// Constants.systemContact.
		final boolean meetupIsOutsider = selectedUsers.get(0).equals(Constants.systemContact);
		cc.alnerex.core.Session currentSession = getBkInterface().getAccount();

		if (currentSession != null) {
			ArrayList<Follower> selectedUsersBack = new ArrayList<Follower>(selectedUsers.size());
			selectedUsersBack.addAll(selectedUsers);
			if (dockItem != null) {
				final String meetupId = dockItem.getMeetup().getMeetupId();
				boolean hasNoti = dockItem.hasNotifications();
				Session session = dockItem.getLastSession();
				// With a live session, tapping call on the same conversation reopens it: for one
				// docked follower when the session's meetup has exactly one follower with the same
				// uid, or both uids pass isUserUid; for several, when the docked meetup is the
				// session's meetup.
				if (selectedUsersBack.size() == 1) {
					final List<Follower> follower = MeetupDataHelper.getFollowersByStatus(currentSession.getMeetupId(), ">=", -12);
					if (follower.size() == 1
							&& (follower.get(0).getUid() == selectedUsersBack.get(0).getUid() || AvatarUtils.isUserUid(follower.get(0).getUid()) && AvatarUtils.isUserUid(selectedUsersBack.get(0).getUid()))) {
						if (meetupIsOutsider && MeetupDataHelper.getSessionById(currentSession.getSessionId()) == null)
							openAlnerexCare(2);
						else
							startChatActivity(selectedUsersBack, meetupId, hasNoti, session, 2);
						return;
					}
				} else {
					if (PhoneUtils.equalsNullSafe(meetupId, currentSession.getMeetupId())) {
						startChatActivity(selectedUsersBack, meetupId, hasNoti, session, 2);
						return;
					}
				}
			}
			// Otherwise a switch is offered; its message depends on whether the current session is
			// the echo test and whether the dock is an outsider.
			boolean echo = PhoneUtils.equalsNullSafe(currentSession.getMeetupId(), Constants.logTag);
			final int suggestions = echo ? (meetupIsOutsider ? R.string.confirm_switch_start : R.string.confirm_switch_stop_echo_start) : (meetupIsOutsider ? R.string.confirm_switch_start_echo : R.string.confirm_switch_start);
			final String msg = getString(suggestions);
			Bundle bundle = new Bundle();
			bundle.putString("currentSession", getBkInterface().getAccount().getSessionId());
			presentDialog("confirm_switch_call", null, msg, false, false, bundle);
		} else {
			if (meetupIsOutsider) {
				openAlnerexCare(1);
				postRefresh();
			} else if (hasEnoughItems(selectedUsers)) {
				final String msg = getString(R.string.msg_confirm_start_big_group_call, Integer.valueOf(selectedUsers.size()));
				presentDialog("confirm_start_big_group_call", null, msg, R.string.label_cancel, R.string.label_yes, true, null);
			} else {
				// Balance checks apply only when some follower is unregistered: a rate of 0 or
				// less offers the balance screen, and a rate below 2.0, for example 1.5, asks to
				// confirm before calling.
				if (invite_sms && RateTable.getRate() <= 0.0) {
					final String msg = getString(R.string.msg_no_balance);
					presentDialog("confirm_out_of_balance", null, msg, R.string.label_ok, R.string.label_share_for_free_points, true, null);
				} else if (invite_sms && RateTable.getRate() < 2.0) {
					final String msg = getString(R.string.msg_low_balance);
					presentDialog("confirm_low_balance", null, msg, R.string.label_cancel, R.string.label_call, true, null);
				} else
					startChatSession();
			}
		}
	}

	/**
	 * Opens settings and sets the device-specific flag tested in checkTicketValid, saving only
	 * when it changes, so the account prompt disappears once the user has visited settings.
	 */
	public void onClickAccount(View view) {
		AnalyticsBridge.getInstance().trackEvent("home_setting");
		Intent intent = new Intent(this, ActivitySettings.class);
		intent.putExtra("from_home", true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
		if ((DeviceUtils.isXiaomi() || DeviceUtils.hasSmartBar())) {
			SystemConfig systemConfig = new SystemConfig(this);
			if (!systemConfig.notifyEnabled) {
				systemConfig.notifyEnabled = true;
				systemConfig.save();
			}
		}
		if (DeviceUtils.isEmui()) {
			SystemConfig systemConfig = new SystemConfig(this);
			if (!systemConfig.autoDownload) {
				systemConfig.autoDownload = true;
				systemConfig.save();
			}
		}
		if (DeviceUtils.isLegacyMiui()) {
			SystemConfig systemConfig = new SystemConfig(this);
			if (!systemConfig.contactSync) {
				systemConfig.contactSync = true;
				systemConfig.save();
			}
		}
		if (DeviceUtils.isVivo()) {
			SystemConfig systemConfig = new SystemConfig(this);
			if (!systemConfig.locked) {
				systemConfig.locked = true;
				systemConfig.save();
			}
		}
		checkTicketValid();
	}

	/**
	 * Returns to the current call. When the session's meetup is not loaded, its session flag is
	 * updated, a full reload is queued and the meetup is read directly. A meetup id equal to
	 * Constants.logTag opens AlnerexCare; an active session opens the chat with launch way 2, and
	 * an ended one is only logged.
	 */
	public void onClickAppBar(View view) {
		cc.alnerex.core.Session session = getBkInterface().getAccount();
		if (session != null) {
			if (isInCall()) {
				showLongToast(getString(R.string.msg_can_not_start_alnerex_call));
				return;
			}
			MeetupCacheItem target = null;
			String meetupId = session.getMeetupId();
			for (MeetupCacheItem current : meetupPages.getItems()) {
				if (PhoneUtils.equalsNullSafe(current.getMeetup().getMeetupId(), meetupId)) {
					target = current;
					break;
				}
			}
			if (target == null) {
				MeetupDataHelper.updateSessionFlag(meetupId, getAccountId());
				sendWorkerMessage(10000, Arrays.asList(new String[]{meetupId}));
				target = MeetupDataHelper.getHomeMeetup(meetupId);
			}
			if (target != null) {
				if (PhoneUtils.equalsNullSafe(meetupId, Constants.logTag)) {
					openAlnerexCare(2);
					return;
				}
				final Session targetSession = target.getLastSession();
				if (targetSession != null && targetSession.isActive()) {
					ArrayList<Follower> membersPending = new ArrayList<Follower>();
					for (final User follower : target.getFollowers())
						membersPending.add(new Follower(follower, target.getMeetup().getMeetupId(), -11));
					startChatActivity(membersPending, target.getMeetup().getMeetupId(), target.hasNotifications(), targetSession, 2);
				} else
					log.info("call has ended already " + target);
			}
		}
	}

	/**
	 * An empty dock opens the contact picker; a non-empty dock starts the call.
	 */
	public void onClickFab(View view) {
		if (selectedUsers.isEmpty())
			openContactPicker();
		else
			onAlnerexClicked(view);
	}

	@Override protected void onCreate(Bundle arguments) {
		super.onCreate(arguments);
		setContentView(R.layout.activity_home);
		// When permissions are still pending, initHome waits for onPermissionsGranted.
		if (permissionsGranted) initHome();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The receiver, timer and scheduler are released before the ticket check, so they are freed
	 * even when that check ends teardown early. The worker thread is stopped before the lists it
	 * feeds are cleared and released.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (this.powerReceiver != null) {
			unregisterReceiver(this.powerReceiver);
			this.powerReceiver = null;
		}
		cancelPendingTask();
		scheduler.shutdownNow();
		if (!isTicketValid() || getAppThread() == null) {
			log.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
			return;
		}
		if (Build.VERSION.SDK_INT >= 27) {
			setShowWhenLocked(false);
			setTurnScreenOn(false);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		unregisterEventCallback2(536937484);

		stopWorkerThread();
		if (meetupPages != null) {
			meetupPages.clear();
			meetupPages = null;
		}
		recentAdapter = null;
		recentList = null;
		selectedUsers = null;
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that loadChosenContacts and handleLaunchIntent read its extras
		// rather than the original intent's.
		setIntent(intent);
		loadChosenContacts();
		handleLaunchIntent();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume() {
		super.onResume();
		refreshIfVisible(true);
		// A launcher resume hides any network banner and keeps updateNetworkIssue silent for five
		// seconds, after which the timer re-renders the banner from the live status; a resume from
		// any other action rewrites the action to MAIN so the next resume takes this path.
		if (PhoneUtils.equalsNullSafe(getIntent().getAction(), Intent.ACTION_MAIN)) {
			resumed = true;
			View indicator = findViewById(R.id.network_issue_indicator);
			if (indicator.getVisibility() == View.VISIBLE) {
				indicator.setVisibility(View.GONE);
				refreshDockAdapter();
			}
			cancelPendingTask();
			pendingTask = scheduler.schedule(new Runnable() {
				@Override public void run() {
					resumed = false;
					onDockedDismissed();
				}
			}, 5L, TimeUnit.SECONDS);
		} else {
			getIntent().setAction(Intent.ACTION_MAIN);
		}

		updateAppBar();
		if ("okcall".equals("standalone"))
			updateAudioCodec();
	}

	/**
	 * Identifies this screen by the hash of its simple class name; the same value is passed to the
	 * app thread calls made from this activity.
	 */
	@Override protected int getEventTypeId() {
		return ActivityHome.class.getSimpleName().hashCode();
	}

}
