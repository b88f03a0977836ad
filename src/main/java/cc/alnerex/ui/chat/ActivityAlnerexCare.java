/*
 * Drives a chat screen for one meetup that can also run an echo-test call. It reads the launch
 * intent to set the call state, builds a horizontal member dock and an expandable message list,
 * and reacts to backend events. Loading happens off the UI thread: requests go out through
 * sendWorkerMessage with the CMD_ codes, handleWorkerMessage runs the matching retrieve method,
 * and each one posts its result back with runOnUiThread, skipping the update once the activity is
 * finishing. dispatchEvent appends live messages, updates delivery status, changes callState and
 * refreshes members or notifications. callState, currentCall and meetupId are read by many
 * methods, so checkTicketValid runs before the views are built and again on each new intent.
 */
package cc.alnerex.ui.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.ImageLoader;
import cc.alnerex.core.Constants;
import cc.alnerex.core.PagedList;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.core.model.Meetup;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ChannelRewardViews;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.PhotoOptionDialog;
import cc.alnerex.ui.UiConstants;
import cc.alnerex.ui.cc.NotificationArea;
import cc.alnerex.ui.cc.PullToRefreshableListWrapper;
import cc.alnerex.ui.chat.internal.MessageOptionDialog;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.ui.home.widgets.ItemSpacingDecoration;
import cc.alnerex.util.ActivityUtil;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.TimeUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend-bound activity that also receives long clicks on chat messages from ChatAdapter, through
 * onMessageLongClick.
 */
public class ActivityAlnerexCare extends BaseBackendActivity implements ChatAdapter.MessageLongClickListener {

	private static final Logger logger = LoggerFactory.getLogger(ActivityAlnerexCare.class);
	/**
	 * Holds CALL_STATE_UNKNOWN, CALL_STATE_ONGOING or CALL_STATE_INCALL, and the echo-test failure
	 * branch sets it to -1. updateCallUi, appendMessage, onClickFab and the key and back handlers
	 * all branch on it.
	 */
	private int callState;
	/**
	 * Call session tracked by this screen, null when there is none; its session id keys
	 * sessionDurations and filters incoming messages in appendMessage.
	 */
	private Session currentCall;
	/**
	 * Meetup shown on this screen, set by checkTicketValid and passed as the object of most worker
	 * requests.
	 */
	private String meetupId;
	/**
	 * Adapter of the horizontal member dock; it renders dataList's items, so updateLayout is
	 * called after each change to that list or to the call bars.
	 */
	private ChatDockAdapter sessionAdapter;
	/**
	 * Backing list of the expandable message list, shared with messageAdapter; older history is
	 * prepended at index 0 and live messages are appended at the end. releaseSession sets it to
	 * null.
	 */
	private List<ChatEntry> messages;
	private ChatAdapter messageAdapter;
	private BKExpandableListView messageList;
	/**
	 * Dock members; mergeMembers replaces its contents whole, and it is also searched to match
	 * picked contacts and changed users.
	 */
	private PagedList<Participant> dataList;

	private ImageView fab;
	private NotificationArea notificationArea;
	/**
	 * Handle of the repeating duration task, kept so stopDurationTimer can cancel it.
	 */
	private ScheduledFuture<?> sessionTimerFuture;
	/**
	 * Session id to elapsed call time in milliseconds; startSessionTimer allows at most one entry,
	 * each tick adds 1000, and stopDurationTimer empties it.
	 */
	public Map<String, Long> sessionDurations;
	/**
	 * Written by the layout listener and read across threads, hence volatile; starts true and
	 * flips only when the measured height difference crosses the threshold.
	 */
	private volatile boolean keyboardHidden = true;
	/**
	 * One-thread pool that runs the duration ticks; onDestroy shuts it down.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private Runnable durationTask;
	private PullToRefreshableListWrapper pullToRefreshWrapper;
	/**
	 * Target of the last camera capture, read when REQUEST_TAKE_PHOTO returns.
	 */
	private Uri photoUri;

	/**
	 * Derives callState and currentCall from the "active_call_launch_way" extra: 1 starts an echo
	 * test at once and enters the in-call state, 2 adopts the backend's active session when it
	 * belongs to this meetup, and any other value leaves no call. It then clears missed-call
	 * notifications for the meetup's rep id. getInt is called on the extras bundle directly, so
	 * the launch intent must carry extras.
	 */
	private void checkTicketValid() {
		meetupId = Constants.logTag;
		Bundle extra = getIntent().getExtras();

		switch (extra.getInt("active_call_launch_way")) {
			case 1: {
				getAppThread().startEchoTest(getEventTypeId());
				callState = CALL_STATE_INCALL;
				currentCall = null;
				break;
			}
			case 2: {
				cc.alnerex.core.Session active = getBkInterface().getAccount();
				// Only a backend session for this same meetup is adopted; its ids and times are
				// copied into a new Session whose uid comes from getCallSession. A session for
				// another meetup drops into the default case and leaves no call tracked.
				if (active != null && (PhoneUtils.equalsNullSafe(meetupId, active.getMeetupId()))) {
					callState = CALL_STATE_ONGOING;
					currentCall = new Session(active.getSessionId(), active.getMeetupId(),
							getCallSession().getUid(), null, 1, active.getTimestamp(), active.getLastSeen());
					break;
				}
			}
			// fall down
			default: {
				callState = CALL_STATE_UNKNOWN;
				currentCall = null;
				break;
			}
		}

		// sync active call session information
		{
			// Read with a -99 default so a missing extra never matches; only launch way 3 passes
			// true to clearMissCallNotifications.
			int launchway = getIntent().getIntExtra("active_call_launch_way", -99);
			getAppThread().clearMissCallNotifications(MeetupDataHelper.getMeetupById(meetupId).getRepId(),
					(launchway == 3));
		}
	}

	/**
	 * Starts the worker thread and creates the views the rest of the class uses. The order is
	 * needed: fab and sessionAdapter are assigned before updateCallUi, which dereferences both,
	 * and messageAdapter exists before setupListViews attaches it to the list.
	 */
	private void updateAppThreadState() {
		startWorkerThread("AlnerexCareThread");

		ImageView micButton = (ImageView) findViewById(R.id.action_input);
		micButton.setImageResource(R.drawable.btn_common_msg_gray);
		micButton.setOnClickListener(null);

		messageList = (BKExpandableListView) findViewById(R.id.chat_message_list);
		// The footer is added here, before setupListViews sets the adapter, which older ListView
		// versions require.
		final View footer = getLayoutInflater().inflate(R.layout.footer_placeholder, null);
		messageList.addFooterView(footer);
		messages = new ArrayList<ChatEntry>();
		final ImageLoader messageListIconLoader = new ImageLoader(this);
        messageListIconLoader.init(getFragmentManager(), 0.2f);
		messageAdapter = new ChatAdapter(this, messageList, messages, messageListIconLoader, true);

		fab = (ImageView) findViewById(R.id.fab);

		// header: set adapter
		final RecyclerView sessionsList = (RecyclerView) findViewById(R.id.recycler);
		sessionsList.setHasFixedSize(true);
		dataList = new PagedList<>(Integer.MAX_VALUE, Integer.MAX_VALUE);
		// The add button does nothing on this screen; tapping a member opens its profile overlay.
		ChatDockAdapter.DockItemListener dockItemListener = new ChatDockAdapter.DockItemListener() {
			@Override
			public void onAddClicked() {
			}

			@Override
			public void onItemClicked(int pos) {
				Participant participant = dataList.get(pos);
				showProfileDialog(participant, false);
			}
		};

		// All spacings are zero; the same decoration object is also handed to the dock adapter.
		ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(0, 0, 0, 0, 0);
		sessionsList.addItemDecoration(itemDecoration);
		sessionAdapter = new ChatDockAdapter(this, dataList.getItems(), itemDecoration, dockItemListener);
		sessionsList.setAdapter(sessionAdapter);
		sessionsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		sessionAdapter.setExpanded(true);

		hideEditName();
		updateCallUi();
		setupKeyboardListener();
		// Registered with the same id that releaseSession later unregisters.
		registerEventCallback2(65537);
		setupListViews();

		initCallControls();
		setupTouchEffects();
	}

	/**
	 * Playback and mute are shown in their gray form and made unclickable on this screen.
	 */
	private void initCallControls() {
		// update controller UI
		final ImageView recapView = (ImageView) findViewById(R.id.action_recap);
		recapView.setImageResource(R.drawable.btn_meetuppage_playback_gray);
		recapView.setClickable(false);
		final ImageView muteView = (ImageView) findViewById(R.id.action_mute);
		muteView.setImageResource(R.drawable.btn_meetuppage_mute_gray);
		muteView.setClickable(false);
	}

	/**
	 * Maps callState to the screen: ongoing shows the end-call fab and the call action bar and
	 * syncs the speaker icon; unknown shows the call fab; any other value, such as the echo-test
	 * in-call state, shows end-call with the bar hidden. The input container is hidden in every
	 * branch.
	 */
	private void updateCallUi() {
		if (callState == CALL_STATE_ONGOING) {
			fab.setImageResource(R.drawable.btn_endcall);
			findViewById(R.id.call_action_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.input_container).setVisibility(View.GONE);

			// update speaker view
			updateSpeakerIcon(findViewById(R.id.call_action_bar));
		} else {
			if (callState == CALL_STATE_UNKNOWN) {
				fab.setImageResource(R.drawable.btn_call);
			} else {
				fab.setImageResource(R.drawable.btn_endcall);
			}
			findViewById(R.id.call_action_bar).setVisibility(View.GONE);
			findViewById(R.id.input_container).setVisibility(View.GONE);
		}
		sessionAdapter.updateLayout();

		// Screen flags follow the state: the echo test keeps the screen on over the lock screen,
		// no call releases those flags, and an ongoing call leaves them as they were.
		if (callState == CALL_STATE_INCALL) {
			keepScreenOn();
		} else if (callState == CALL_STATE_UNKNOWN) {
			allowScreenOff();
		}
	}

	/**
	 * Teardown run from onDestroy: stops events and the worker thread, drops all messages, ends
	 * any tracked call and hides the message input overlay. messages is null afterwards, so
	 * nothing that reads it may run after this.
	 */
	private void releaseSession() {
		unregisterEventCallback2(65537);

		stopWorkerThread();

		if (messages != null) {
			messages.clear();
			messages = null;
		}
		endCall();

		ChannelRewardViews.hideMessageInput(this);
	}

	/**
	 * Returns the screen to the idle state; it returns at once when no call is tracked, so
	 * repeated calls are harmless.
	 */
	private void endCall() {
		if (currentCall == null) {
			return;
		}

		// The id is read before currentCall is cleared on the next line.
		String sessionId = currentCall.getSessionId();
		currentCall = null;
		callState = CALL_STATE_UNKNOWN;
		if (sessionDurations != null) {
			sessionDurations.get(sessionId);
		}

		// callState is now unknown, so startDurationTimer stops and clears the duration counter
		// when the backend is ready.
		updateCallUi();
		releaseMembers();
		startDurationTimer();

		if (ready || getAppThread() != null) {
			// Passes meetupId to the home screen's UI handler with code 100.
			getAppThread().notifyUiWithPayload(UiConstants.HomeActivityTag.TAG, 100, (Serializable) meetupId);
		}
	}

	/**
	 * Resets each dock member's per-call state, then redraws the dock.
	 */
	private void releaseMembers() {
		for (Participant member : dataList.getItems()) {
			member.reset();
		}
		sessionAdapter.updateLayout();
	}

	private void hideEditName() {
		findViewById(R.id.edit_name).setVisibility(View.GONE);
	}

	/**
	 * Set as one mask so allowScreenOff undoes exactly what is added here.
	 */
	private void keepScreenOn() {
		// keep ON screen, also over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void allowScreenOff() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Detects the soft keyboard from layout changes, since the activity gets no direct keyboard
	 * callback.
	 */
	private void setupKeyboardListener() {
		final View chatView = findViewById(R.id.activity_chat_view);

		// check if the keyboard is shown/hidden
		chatView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Estimates the keyboard from how much shorter the chat view is than the root
				// view. Example: a 1920 px root and a 1100 px chat view give 820, above 300, so
				// the keyboard counts as shown; the flag makes each handler fire once per change
				// instead of on every layout pass.
				int heightDiff = chatView.getRootView().getHeight() - chatView.getHeight();
				if (heightDiff > 300) {
					if (keyboardHidden) {
						onKeyboardShown();
						keyboardHidden = false;
					}
				} else {
					if (!keyboardHidden) {
						onKeyboardHidden();

						keyboardHidden = true;
					}
				}
			}
		});
	}

	/**
	 * Hides the dock and fab to free space for the keyboard, then scrolls to the newest message.
	 */
	private void onKeyboardShown() {
		logger.debug("keyBoardShown");
		findViewById(R.id.dock).setVisibility(View.GONE);
		fab.setVisibility(View.GONE);
		scrollToBottom();
	}

	/**
	 * Runs 100 ms later so the list has laid out its new size or data; every group is collapsed
	 * first so the last group index ends at the bottom. messages is read when the task runs, not
	 * when it is posted.
	 */
	private void scrollToBottom() {
		postDelayedToHandler(new Runnable() {

			@Override
			public void run() {
				// collapse all group views
				for (int i = 0; i < messages.size(); i++) {
					messageList.collapseGroup(i);
				}

				messageList.setSelection(messages.size() - 1);
			}
		}, 100);
	}

	/**
	 * Reverses onKeyboardShown and restores the call bar when a call is ongoing.
	 */
	private void onKeyboardHidden() {
		logger.debug("keyBoardHidden");
		findViewById(R.id.dock).setVisibility(View.VISIBLE);
		fab.setVisibility(View.VISIBLE);
		sessionAdapter.updateLayout();
		scrollToBottom();
		restoreCallBar();
	}

	/**
	 * Hides the message overlay and, only during an ongoing call, brings back the call action bar.
	 */
	private void restoreCallBar() {
		ChannelRewardViews.hideMessageInput(this);
		if (callState == CALL_STATE_ONGOING) {
			findViewById(R.id.call_action_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.input_container).setVisibility(View.GONE);
			sessionAdapter.updateLayout();
		}
	}

	/**
	 * Wires the pull-to-refresh wrapper, the message list's scroll and group-click handling, and
	 * the send button's icon switching.
	 */
	private void setupListViews() {
		pullToRefreshWrapper = (PullToRefreshableListWrapper) findViewById(R.id.pull_to_refreshable_view);

		messageList.setGroupIndicator(null);
		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
								 final int totalItemCount) {
				logger.debug("onScroll " + view + " " + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				logger.debug("onScrollStateChanged " + view + " " + scrollState);
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					// hide message input overlay if user scrolls the list
					ChannelRewardViews.hideMessageInput(ActivityAlnerexCare.this);
				}
			}
		});

		messageList.setAdapter(messageAdapter);
		// Pulling down loads an older page of history on the worker thread;
		// retrieveMessagesAndRender ends the refresh state when the page arrives.
		pullToRefreshWrapper.setOnRefreshListener(new PullToRefreshableListWrapper.RefreshListener() {
			@Override
			public void onRefresh() {
				sendWorkerMessage(CMD_RETRIEVE_MESSAGES, meetupId);
			}
		});

		// list view: expandable listview
		messageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				logger.debug("onGroupClick " + groupPosition + " " + id + " "
						+ messageAdapter.getChildrenCount(groupPosition));

				// A click is consumed only for groups without children, so groups that have
				// children keep the default expand and collapse. An empty session group with a
				// positive group id asks the worker for that session's history, which
				// retrieveSessionAndRender fills in and expands.
				boolean handled = false;
				if (messageAdapter.getChildrenCount(groupPosition) == 0) {
					ChatEntry entry = (ChatEntry) messageAdapter.getGroup(groupPosition);
					if (entry instanceof ChatEntryGroup && ((ChatEntryGroup) entry).getGroupId() > 0) {
						// retrieve history messages for this call session
						sendWorkerMessage(CMD_RETRIEVE_SESSION, ((Session) entry.getPayload()).getSessionId());
					}

					handled = true;
				}

				return handled;
			}
		});

		final EditText messageInput = (EditText) findViewById(R.id.message_input);
		final ImageView sendButton = (ImageView) findViewById(R.id.message_input_send);
		sendButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_sendpic));

		// setup input view changing listener
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// The right button doubles as a more-input button: blank text shows the picture
				// icon and any other text shows the send icon, matching the branch in
				// onClickInputRightButton.
				if (PhoneUtils.isBlank(messageInput.getText().toString())) {
					sendButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.btn_sendpic));
				} else {
					sendButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_message_send));
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});
	}

	/**
	 * Gives the back area and the send button a color change while touched.
	 */
	private void setupTouchEffects() {
		final View backButton = findViewById(R.id.back_and_name);
		backButton.setOnTouchListener(new ColorTouchListener(backButton, getColorRes(R.color.grey)));

		final View sendView = findViewById(R.id.message_input_send);
		sendView.setOnTouchListener(new ColorTouchListener(sendView, getColorRes(R.color.deep_grey)));
	}

	/**
	 * Does nothing until the backend is ready; onCreate, onStateChanged and onNewIntent all call
	 * it to reload.
	 */
	private void refreshOnResume() {
		if (ready) {
			requestAllData();
			requestCallStatus();
		}
	}

	/**
	 * Queues members, meetup details and messages on the worker, in that order, then starts or
	 * stops the duration counter to match callState.
	 */
	private void requestAllData() {
		sendWorkerMessage(CMD_RETRIEVE_MEMBERS, meetupId);
		sendWorkerMessage(CMD_RETRIEVE_MEETUP, meetupId);
		sendWorkerMessage(CMD_RETRIEVE_MESSAGES, meetupId);

		startDurationTimer();
	}

	private void requestCallStatus() {
		// Passes true only for launch way 4; the -99 default never matches.
		int launchway = getIntent().getIntExtra("active_call_launch_way", -99);
		// UI sync with backend service
		getAppThread().clearMessageNotifications(meetupId, launchway == 4);
	}

	/**
	 * @param resolver
	 * @return the file path or null
	 */
	public static String getFilePath(final ContentResolver resolver, final Uri uri) {
		// Reads the DATA column of the first row the resolver returns for uri; the finally block
		// closes the cursor on every path, including when a read throws.
		Cursor cursor = null;
		try {
			final String[] strings = new String[]{MediaStore.Images.Media.DATA};
			cursor = resolver.query(uri, strings, null, null, null);
			cursor.moveToFirst();

			final int columnIndex = cursor.getColumnIndex(strings[0]);

			return cursor.getString(columnIndex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * When showing, args must hold an icon id and a level as Integer plus an optional Boolean; the
	 * notification stub is inflated on the first show only, and hiding before that does nothing.
	 */
	private void updateNotification(int id, boolean active, Object... args) {
		if (active) {
			if (notificationArea == null) {
				notificationArea = (NotificationArea) ((ViewStub) findViewById(R.id.notification_ui))
						.inflate();
			}
			notificationArea.showNotification(id, ((Integer) args[0]).intValue(),
					((Integer) args[1]).intValue(), args.length > 2 ? ((Boolean) args[2]).booleanValue() : false);
		} else {
			if (notificationArea != null) {
				notificationArea.hideNotification(id);
			}
		}
	}

	/**
	 * Returns early without an account or a view. A getVolume value of 1 shows the blue speaker
	 * icon; any other value, including the 0 kept when the remote call throws, shows the inactive
	 * one.
	 */
	private void updateSpeakerIcon(View view) {
		if (getBkInterface().getAccount() == null) {
			return;
		}

		if (view == null) {
			return;
		}

		int speakerPhone = 0;
		try {
			speakerPhone = getBkInterface().getMessageService().getVolume();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (speakerPhone == 1) {
			((ImageView) view.findViewById(R.id.action_speaker)).setImageResource(R.drawable.btn_meetuppage_speaker_blue);
		} else {
			((ImageView) view.findViewById(R.id.action_speaker)).setImageDrawable(getResources().getDrawable(
					R.drawable.btn_meetuppage_speaker_inactive));
		}
	}

	/**
	 * Shows a member's profile in the shared blurred overlay, which is inflated lazily and rebuilt
	 * whenever it last held another kind of content.
	 */
	private void showProfileDialog(final Participant participant, boolean canKick) {
		if (rootView == null) {
			rootView = (ViewGroup) ((ViewStub) findViewById(R.id.blurred_dialog)).inflate();
		}

		// Tag identity marks what the overlay holds; content of another kind is removed so the
		// profile layout is inflated fresh below.
		if (rootView.getTag() != KIND_ONE) {
			rootView.setVisibility(View.GONE);
			rootView.removeAllViews();
			rootView.setTag(KIND_ONE);
		}

		if (rootView.getChildCount() == 0) {
			final LinearLayout container = (LinearLayout) getLayoutInflater().inflate(R.layout.profile_ui, rootView);
			int[] screenSize = DensityUtil.getScreenSize(this);
			View photo = rootView.findViewById(R.id.photo);
			ViewGroup.LayoutParams params = photo.getLayoutParams();
			// The photo fills the screen height minus 60 dp, converted to pixels for the current
			// density.
			params.height = screenSize[1] - DensityUtil.dpToPx(this, 60.0f);
			photo.setLayoutParams(params);

			container.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					rootView.setVisibility(View.GONE);
				}
			});
		}

		// Blurs the background only when the overlay is not already showing, so a second tap does
		// not blur again.
		if (rootView.getVisibility() != View.VISIBLE) {
			blurBackground();
		}

		final ImageView photoView = (ImageView) rootView.findViewById(R.id.photo);
		// The photo falls back from the user photo to the contact photo, then to a bundled
		// resource Uri.
		String contactPhotoUri = participant.getUserPhotoUri();
		if (PhoneUtils.isBlank(contactPhotoUri)) {
			contactPhotoUri = participant.getContactPhotoUri();
		}
		if (PhoneUtils.isBlank(contactPhotoUri)) {
			contactPhotoUri = "android.resource://cc.alnerex/2131231011";
		}
		photoView.setImageURI(Uri.parse(contactPhotoUri));

		final TextView nameView = (TextView) rootView.findViewById(R.id.name);
		// The name row is hidden only when both the contact name and the nickname are blank.
		if (PhoneUtils.isBlank(participant.getContactName()) && PhoneUtils.isBlank(participant.getNickname())) {
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setText(AvatarUtils.getPrimaryField(participant, false));
			nameView.setVisibility(View.VISIBLE);
		}

		final TextView phoneView = (TextView) rootView.findViewById(R.id.phone);
		try {
			String rawPhone = PhoneUtils.removeNonPhoneChars(participant.getPhoneNumber());
			// With a null default region, the parser accepts only numbers in + international form.
			// On failure the view is cleared.
			Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(rawPhone, (String) null);
			String formatted = PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			// The system contact's own number is shown as empty text; every other parsed number is
			// shown in international form.
			phoneView.setText(PhoneUtils.equalsNullSafe(rawPhone, Constants.systemContact.getPhoneNumber()) ? "" : formatted);
		} catch (NumberParseException e) {
			e.printStackTrace();
			phoneView.setText("");
		}

		rootView.findViewById(R.id.profile_mute_or_kick).setVisibility(View.GONE);
		rootView.findViewById(R.id.profile_redial_pstn).setVisibility(View.GONE);
		rootView.findViewById(R.id.profile_redial_voip).setVisibility(View.GONE);

		final View addView = rootView.findViewById(R.id.btn_add_contact);
		// The add button appears only for members not yet linked to a device contact; saving also
		// hides the overlay.
		if (PhoneUtils.isBlank(participant.getContactUri())) {
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					AnalyticsBridge.getInstance().trackEvent("profile_save");
					addContactToSystem(participant);

					rootView.setVisibility(View.GONE);
				}
			});
			addView.setVisibility(View.VISIBLE);
		} else {
			addView.setVisibility(View.GONE);
		}

		rootView.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds a live message when any of three conditions holds: an echo test is running and the
	 * message type is 111, the message belongs to this meetup, or a call is ongoing and its
	 * session matches currentCall. currentCall is read only in the last case, after callState has
	 * been checked.
	 */
	private void appendMessage(ChatEntry entry) {
		final Message2 message = (Message2) entry.getPayload();

		if ((CALL_STATE_INCALL == callState && message.getType() == 111)
				|| PhoneUtils.equalsNullSafe(message.getMeetupId(), meetupId)
				|| (CALL_STATE_ONGOING == callState && PhoneUtils.equalsNullSafe(message.getSessionId(),
				currentCall.getSessionId()))) {
			// The previous last entry, or null for the first one, lets the new entry decide its
			// header.
			entry.updateHeader(messages.isEmpty() ? null : messages.get(messages.size() - 1));
			messages.add(entry);
			messageAdapter.notifyDataSetChanged();
			scrollToBottom();

			logger.debug("onEvent appendMessageItem " + message);
		}
	}

	/**
	 * Starts the once-a-second duration counter for one session. It returns unchanged when any
	 * duration is already tracked, so at most one counter runs until stopDurationTimer empties the
	 * map.
	 */
	private void startSessionTimer(final String sessionId, long start, long last) {
		if (sessionDurations == null) {
			sessionDurations = new ConcurrentHashMap<String, Long>(1);
		}

		if (!sessionDurations.isEmpty()) {
			return;
		}

		// The seed is last minus start; for example start 5000 and last 65000 give 60000 ms, and
		// each tick then adds 1000.
		sessionDurations.put(sessionId, last - start);
		updateDurationUi(sessionDurations);
		durationTask = new Runnable() {
			@Override
			public void run() {
				Long d = sessionDurations.get(sessionId);
				if (d != null) {
					sessionDurations.put(sessionId, d + 1000);
					updateDurationUi(sessionDurations);
				}

				// A missing entry means the counter was stopped between ticks. Otherwise an info
				// line is logged when the pre-tick seconds are a multiple of 5, as for d of 60000
				// or 65000 ms.
				if (d == null) {
					logger.warn("session timer " + sessionId + " " + d);
				} else if ((d / 1000) % 5 == 0) {
					logger.info("session timer " + sessionId + " " + d);
				}
			}
		};

		// The pool has one thread, so this task names it and the later ticks run on the renamed
		// thread.
		scheduler.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("DurationRunnable");
			}
		});
		// First tick after one second, then every second, until stopDurationTimer cancels it or
		// onDestroy shuts the scheduler down.
		sessionTimerFuture = scheduler.scheduleAtFixedRate(durationTask,
				1000, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Builds Participant objects on the worker thread and swaps them into dataList on the UI
	 * thread. When id is the backend account's meetup, followers the session knows copy its live
	 * state and the rest use the explicit constructor; otherwise each gets call type 0. A null
	 * list leaves the dock unchanged.
	 */
	private void mergeMembers(final String id, final List<Follower> members) {

		if (members == null) {
			return;
		}

		final List<Participant> list = new ArrayList<Participant>(members.size());
		Participant user;
		cc.alnerex.core.Session session = !PhoneUtils.isBlank(id) ? getBkInterface().getAccount() : null;
		boolean startDirect  = session != null
				&& PhoneUtils.equalsNullSafe(id, session.getMeetupId());
		for (final Follower u : members) {
			if (startDirect) {
				Participant userMemberCore = session.findUser(u.getUid());
				if (userMemberCore != null) {
					user = new Participant(getAccountId(), u);
					user.copyFrom(userMemberCore);
				} else {
					user = new Participant(getAccountId(), u, 1, (short) 0);
				}
			} else {
				user = new Participant(getAccountId(), u);
				user.setCallType((short) 0);
			}

			list.add(user);
		}

		// The dock list is replaced, not merged, and only while the activity is not finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				dataList.clear();
				dataList.insertAll(list);
				sessionAdapter.updateLayout();

				logger.debug("doMergeMembers rendering " + id);
			}
		});
	}

	/**
	 * Does nothing before the backend is ready. With an ongoing call and an account, a new account
	 * session starts the counter from its last-seen time to the current server time; any
	 * non-ongoing state, or a missing account, stops the counter.
	 */
	private void startDurationTimer() {
		if (ready) {
			cc.alnerex.core.Session account = getBkInterface().getAccount();
			if (callState == CALL_STATE_ONGOING && account != null) {
				long last = account.getLastSeen();
				if (account.isNew()) {
					startSessionTimer(currentCall.getSessionId(), last, getBkInterface().getServerTime());
				}
			} else {
				stopDurationTimer();
			}
		}
	}

	/**
	 * Durations are cleared first, so a tick already running finds no entry and skips the UI
	 * update; the future is then cancelled with interruption.
	 */
	private void stopDurationTimer() {
		if (sessionDurations != null) {
			sessionDurations.clear();
		}

		if (sessionTimerFuture != null) {
			sessionTimerFuture.cancel(true);
		}
		logger.info("clear session timer " + sessionDurations + " " + sessionTimerFuture + " " + durationTask);
	}

	/**
	 * Notifies the home screen with code 102 before closing this screen.
	 */
	private void finishWithEnd() {
		getAppThread().notifyUiSimple(UiConstants.HomeActivityTag.TAG, 102);
		finish();
	}

	/**
	 * Sends the input text as a type 1 message stamped with the server time, then clears the
	 * field; blank text sends nothing.
	 */
	private void sendTextMessage(final View view) {
		final TextView chatTextView = (TextView) findViewById(R.id.message_input);
		final String messageBody = chatTextView.getText().toString();

		if (PhoneUtils.isBlank(messageBody)) {
			return;
		}

		final Message2 message = new Message2(
				null, meetupId, getBkInterface().getServerTime(), getAccountId(),
				1, messageBody, 0);
		getAppThread().sendMessage(0, message);

		chatTextView.setText("");
	}

	/**
	 * Ticks arrive on the scheduler thread, so the update is posted to the UI thread; when the
	 * backend is missing or unbound the counter stops itself instead.
	 */
	private void updateDurationUi(final Map<String, Long> durations) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getBkInterface() == null || !getBkInterface().isBound()) {
					stopDurationTimer();
				} else {
					showDuration(durations);
				}
			}
		});
	}

	/**
	 * The tag lookup stops a second dialog being added while one is showing;
	 * commitAllowingStateLoss lets the add proceed even after state was saved.
	 */
	private void showMoreInputDialog(final View anchor) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("show_more_input_dialog") == null) {
			final PhotoOptionDialog photoDialog = PhotoOptionDialog.newInstance(ActivityAlnerexCare.this,
					new PhotoOptionDialog.PhotoOptionListener() {
						@Override
						public void onTakePhoto() {
							// Kept so onActivityResult can send the captured photo.
							photoUri = ActivityUtil.takePhoto(ActivityAlnerexCare.this);
						}

						@Override
						public void onChoosePhoto() {
							ActivityUtil.pickPhoto(ActivityAlnerexCare.this);
						}
					});
			photoDialog.setCancelable(true);
			final FragmentTransaction ft = fm.beginTransaction();
			ft.add(photoDialog, "show_more_input_dialog");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Loads up to 100 history messages for one call session on the worker thread and places them
	 * as children of that session's group.
	 */
	private void retrieveSessionAndRender(final String id) {

		int index;
		ChatEntryGroup found = null;
		final List<ChatEntry> newMessages = MeetupDataHelper.getMessagesHistory(id, 0, 100, false);
		// Finds the group whose Session payload has this id; with no match, index ends at
		// messages.size() and group stays null, so the UI step does nothing.
		for (index = 0; index < messages.size(); index++) {
			ChatEntry entry = messages.get(index);
			if (entry instanceof ChatEntryGroup
					&& entry.getPayload() instanceof Session
					&& ((Session) entry.getPayload()).getSessionId().equals(id)) {
				found = (ChatEntryGroup) entry;
				break;
			}
		}
		logger.debug("doRetrieveSessionAndRender " + index + " " + id + " " + newMessages.size());
		final ChatEntryGroup group = found;
		final int position = index;

		// post to UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				if (group != null) {
					group.children.clear();
					group.children.addAll(newMessages);

					// The group id becomes the child count, so an empty load sets it to 0 and
					// onGroupClick stops fetching that group again.
					group.setGroupId(newMessages.size());

					// Collapsed and re-expanded so the new children show; the selection moves to
					// the last child, or to the group itself when there are none.
					messageList.collapseGroup(position);
					if (!newMessages.isEmpty()) {
						messageList.expandGroup(position);
						messageList.setSelectedChild(position, group.children.size() - 1, false);
					} else {
						messageList.setSelectedGroup(position);
					}
					messageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Loads the meetup on the worker thread, then sets the title from its display name and the
	 * favorite icon from its flag, 1 giving the yellow icon.
	 */
	private void retrieveMeetupAndRender(final String id) {
		final Meetup meetup = MeetupDataHelper.getMeetupById(id);

		logger.debug("doRetrieveMeetupAndRender " + id);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				// The display name is computed on the UI thread because it reads the current dock
				// members.
				String displayName = MeetupDataHelper.getMeetupDisplayName(getAccountId(), meetup, dataList.getItems());

				final TextView topic = (TextView) findViewById(R.id.meetup_name);
				topic.setText(displayName);

				// favorite
				final ImageView favoriteBtn = (ImageView) findViewById(R.id.favorite);
				if (meetup.getFavourite() == 1) {
					favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_meetup_favorites_yellow));
				} else {
					favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_meetup_favorites_gray));
				}
			}
		});
	}

	/**
	 * Fetches followers with status of at least -12 and puts getCallSession first in the list
	 * passed to mergeMembers.
	 */
	private void retrieveMembersAndRender(final String id) {
		// background thread
		logger.debug("doRetrieveMembersAndRender start");
		List<Follower> newMembers = MeetupDataHelper.getFollowersByStatus(id, ">=", -12);
		newMembers.add(0, getCallSession());

		logger.debug("doRetrieveMembersAndRender start " + newMembers);
		mergeMembers(id, newMembers);
	}

	private void retrieveMessagesAndRender(final String id) {
		logger.debug("doRetrieveMessagesAndRender start");
		// Pages backwards: the cutoff is the timestamp of the oldest loaded entry, or 0 when
		// nothing is loaded, and at most 10 entries are fetched per page.
		long last = messages.size() > 0 ? (messages.get(0)).getTimestamp() : 0;
		logger.debug("doRetrieveMessagesAndRender start " + last);
		String repId = MeetupDataHelper.getMeetupById(id).getRepId();
		final ArrayList<ChatEntry> newMessages = MeetupDataHelper.getMeetupHistory(getCallSession(), repId, true, last, 10);

		// post result to UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// Older entries are prepended; selecting index size - 1 keeps the view on the
				// newest entry of that page, just above what was shown before. Example: 10 fetched
				// entries select index 9.
				messages.addAll(0, newMessages);

				messageAdapter.notifyDataSetChanged();
				messageList.setSelection(newMessages.size() - 1);
				logger.debug("doRetrieveMessagesAndRender rendering");

				pullToRefreshWrapper.finishRefreshing();
			}
		});
	}

	/**
	 * State 1 is ignored and a finishing activity is left alone. Losing the binding during any
	 * call closes the screen and may go home; a bound backend triggers a data reload.
	 */
	@Override
	public void onStateChanged(final int state, final boolean bound) {
		super.onStateChanged(state, bound);

		if (state == 1) {
			logger.info("do not handle bound from process " + state);
		} else if (isFinishing()) {
			logger.warn(ActivityAlnerexCare.class.getSimpleName() + " is finishing, stop updating ui...");
		} else if (!bound) {
			if (callState != CALL_STATE_UNKNOWN) {
				finishWithEnd();
				goHomeIfNeeded();
			}
		} else {
			refreshOnResume();
		}
	}

	/**
	 * Opens the options dialog for one message. Resend and delete both remove the group entry from
	 * the list and then the stored row, by row id when positive, else by server time, status and
	 * body; resend then queues a new copy stamped with the current server time.
	 */
	@Override
	public void onMessageLongClick(final ChatEntry group, final ChatEntry item) {
		final Message2 message = (Message2) item.getPayload();
		final MessageOptionDialog dialog = MessageOptionDialog.newInstance(ActivityAlnerexCare.this,
				new MessageOptionDialog.MessageOptionListener() {
					@Override
					public void onResend() {
						// update ui
						messages.remove(group);
						messageAdapter.notifyDataSetChanged();

						// remove already stored message before
						if (message.getRowId() > 0) {
							MessageDao.deleteMessageById(message.getRowId(), MessageDao.isInRange(message.getType()));
						} else {
							MessageDao.deleteMessage(message.getServerTime(), message.getStatus(), message.getBody());
						}

						// create and try to resend another message
						Message2 sub = new Message2(null, message.getMeetupId(),
								getBkInterface().getServerTime(), getAccountId(),
								message.getType(), message.getBody(), 0);
						getAppThread().sendMessage(getEventTypeId(), sub);
					}

					@Override
					public void onCopy() {
						ClipboardManager clipboard = (ClipboardManager)
								getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(UiConstants.MESSAGE_CONTENT_ACTION,
								message.getBody());
						clipboard.setPrimaryClip(clip);
					}

					@Override
					public void onDelete() {
						// remove this single message
						messages.remove(group);
						messageAdapter.notifyDataSetChanged();

						// remove already stored message
						if (message.getRowId() > 0) {
							MessageDao.deleteMessageById(message.getRowId(), MessageDao.isInRange(message.getType()));
						} else {
							MessageDao.deleteMessage(message.getServerTime(), message.getStatus(), message.getBody());
						}
					}
				}, message.getStatus());
		dialog.setCancelable(true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "show_message_option_dialog");
		ft.commitAllowingStateLoss();
	}

	/**
	 * After the user confirms switching, leaves the session saved under "currentSession" and
	 * starts the echo test in the in-call state.
	 */
	@Override
	public void handleAction(final String dialogKey, final Bundle args) {
		super.handleAction(dialogKey, args);

		if ("confirm_switch_call".equals(dialogKey)) {
			getAppThread().leaveSession(getEventTypeId(), args.getString("currentSession"), true);
			callState = CALL_STATE_INCALL;
			getAppThread().startEchoTest(getEventTypeId());
			updateCallUi();
		}
	}

	@Override
	public void handleSettingsAction(final String dialogKey, final boolean confirm, final Bundle args) {
		super.handleSettingsAction(dialogKey, confirm, args);

		if (!"confirm_switch_call".equals(dialogKey)) {
			"show_fatal_issue_box".equals(dialogKey);
		}
	}

	/**
	 * Called on the UI thread with the duration map; when the screen is finishing or no call is
	 * tracked it only logs a warning.
	 */
	public void showDuration(Map<String, Long> durations) {
		if (!isFinishing() && currentCall != null) {
			if (durations.containsKey(currentCall.getSessionId())) {
				TimeUtils.formatDuration(durations.get(currentCall.getSessionId()).longValue());
				cc.alnerex.core.Session active = getBkInterface().getAccount();
				if (active != null) {
					active.getSessionId().equals(currentCall.getSessionId());
				}
			}
		} else {
			logger.warn("session has already ended, do not need to update duration timer");
		}
	}

	/**
	 * Handles backend events the base class does not claim and returns true on every path. Event 1
	 * carries a chat entry, 16 may close the screen, 65536 may reload the meetup, and 268435456
	 * carries a status Message2 whose code picks the branch below.
	 */
	@Override
	public boolean dispatchEvent(final int flags, final int event, final Object... args) {
		logger.debug("onEvent " + flags + " " + getEventTypeId() + " " + event + " " + args + " is activity finishing " + isFinishing());

		if (super.dispatchEvent(flags, event, args)) {
			logger.warn("not for this page " + flags + " " + getEventTypeId());
			return true;
		}

		switch (event) {
			case 1: {
				ChatEntry entry = (ChatEntry) args[0];
				// Type 0 entries are only logged; a message with a session id is dropped, so only
				// messages without one reach appendMessage.
				if (entry.getType() == 0) {
					logger.warn("session data " + entry);
				} else {
					String sessionId = ((Message2) entry.getPayload()).getSessionId();
					if (!PhoneUtils.isBlank(sessionId)) {
						logger.warn("session has already ended, do not receiver messages for session " + sessionId);
					} else {
						appendMessage(entry);
					}
				}
				break;
			}

			case 16: {
				if (((cc.alnerex.core.Message2) args[0]).code == 103) {
					finishWithEnd();
				}
				break;
			}

			// A cache update for this same meetup reloads its details; items of other types or
			// meetups are ignored.
			case 65536: {
				if (args[0] instanceof MeetupCacheItem) {
					MeetupCacheItem item = (MeetupCacheItem) args[0];
					if (PhoneUtils.equalsNullSafe(meetupId, item.getMeetup().getMeetupId())) {
						sendWorkerMessage(CMD_RETRIEVE_MEETUP, meetupId);
					}
				}
				break;
			}

			case 268435456: {
				cc.alnerex.core.Message2 message = (cc.alnerex.core.Message2) args[0];
				// Code 7 restarts the duration counter only during an ongoing call.
				if (message.code == 7 && callState == CALL_STATE_ONGOING) {
					startDurationTimer();
				} else if (message.code == 13) {
					showShortToast(getString(R.string.msg_get_audio_focus_failed));
				} else if (message.code == 17) {
					// extra is a list of a Boolean show flag and an Integer level, shown as
					// notification 17 with the call icon or hidden.
					boolean show = (Boolean) ((ArrayList<?>) message.extra).get(0);
					int level = (Integer) ((ArrayList<?>) message.extra).get(1);
					if (show) {
						updateNotification(17, show, R.drawable.ic_call, level, true);
					} else {
						updateNotification(17, false);
					}
				} else if (message.code == 18) {
					// Same layout as code 17, shown as notification 18 with the Bluetooth icon.
					boolean show = (Boolean) ((ArrayList<?>) message.extra).get(0);
					int level = (Integer) ((ArrayList<?>) message.extra).get(1);
					if (show) {
						updateNotification(18, show, R.drawable.ic_bt, level, true);
					} else {
						updateNotification(18, false);
					}
				} else if (message.code == 19) {
					((ImageView) findViewById(R.id.action_speaker)).setImageResource(R.drawable.btn_meetuppage_speaker_inactive);
				} else if (message.code == 23) {
					// Members are reloaded once when any dock member's uid appears in the changed
					// list; the break stops after the first request.
					ArrayList<?> changedUsers = (ArrayList<?>) message.extra;
					for (Participant user : dataList.getItems()) {
						if (changedUsers.contains(user.getUid())) {
							if (meetupId != null) {
								sendWorkerMessage(CMD_RETRIEVE_MEMBERS, meetupId);
								break;
							}
						}
					}
				} else if (message.code == 47) {
					// Like code 23 but matched on phone numbers, and skipped when no meetup id is
					// set.
					if (!PhoneUtils.isBlank(meetupId)) {
						ArrayList<?> updatedUsers = (ArrayList<?>) message.extra;
						for (Participant user : dataList.getItems()) {
							if (updatedUsers.contains(user.getPhoneNumber())) {
								sendWorkerMessage(CMD_RETRIEVE_MEMBERS, meetupId);
								break;
							}
						}
					}
				} else if (message.code == 27) {
					showLongToast(getString(R.string.join_media_failed, (Integer) message.extra));
				} else if (message.code == 33) {
					// Echo-test status: 1 adopts the call, 2 reports failure and stops, 3 restarts
					// the counter, 4 ends and closes, 5 stops the test.
					int status = (Integer) message.extra;
					logger.debug("onEvent ECHO_TEST_STATUS " + status);
					switch (status) {
						case 1: {
							// extra2 becomes the ongoing call; the UI switches, members are
							// reloaded and the echo process is told to continue.
							currentCall = (Session) message.extra2;
							callState = CALL_STATE_ONGOING;
							updateCallUi();
							sendWorkerMessage(CMD_RETRIEVE_MEMBERS, meetupId);
							getAppThread().controlEchoProcess(getEventTypeId());
							break;
						}
						case 2: {
							showLongToast(getString(R.string.echo_test_fail));
							callState = -1;
							getAppThread().stopEchoTest(getEventTypeId());
							break;
						}
						case 3: {
							startDurationTimer();
							break;
						}
						case 4: {
							endCall();
							finishWithEnd();
							break;
						}
						case 5: {
							getAppThread().stopEchoTest(getEventTypeId());
							break;
						}
						default: {
							break;
						}
					}
				} else if (message.code == 38) {
					showPermissionDeniedTips(((Integer) message.extra).intValue());
				} else if (message.code == 48) {
					// Updates the state of a message this account sent to this meetup; msg holds
					// the meetup id, extra the server copy and extra2 a status code.
					if (PhoneUtils.equalsNullSafe(message.msg, meetupId)) {
						Message2 msg = (Message2) message.extra;
						int code = (Integer) message.extra2;
						long id = msg.getServerTime();
						for (ChatEntry chatEntry : messages) {
							if (chatEntry.getType() > 0 && chatEntry.getType() < 90) {
								Message2 payload = (Message2) chatEntry.getPayload();
								// The own message is found by server time among entries of type 1
								// to 89. 9527 replaces the payload and sets section 100, -1 sets
								// status -1, 100 maps to section 99, and any other code is used as
								// the section index; only the first match is updated.
								if (payload.getSender() == getAccountId() && payload.getServerTime() == id) {
									if (code == 9527) {
										chatEntry.setSectionIndex(100);
										chatEntry.withPayload(msg);
									} else if (code == -1) {
										payload.setStatus(-1);
									} else {
										chatEntry.setSectionIndex(code == 100 ? 99 : code);
									}
									messageAdapter.notifyDataSetChanged();
									// Scrolls only when the selection is not already on the last
									// entry.
									if (messageList.getSelectedPosition() != messages.size() - 1) {
										scrollToBottom();
									}
									break;
								}
							}
						}
					}
				} else if (message.code == 14) {
					// Code 14 stops the echo test only during an ongoing call.
					if (callState == CALL_STATE_ONGOING) {
						getAppThread().stopEchoTest(getEventTypeId());
					}
				}
				break;
			}
		}

		return true;
	}

	/**
	 * Runs on the worker thread; each CMD code calls its retrieve method with the meetup or
	 * session id taken from obj, and other codes go to the base class.
	 */
	@Override
	protected boolean handleWorkerMessage(Message message) {
		boolean handled = true;
		switch (message.what) {
			case CMD_RETRIEVE_MEMBERS: {
				retrieveMembersAndRender((String) message.obj);
				break;
			}

			case CMD_RETRIEVE_MEETUP: {
				retrieveMeetupAndRender((String) message.obj);
				break;
			}

			case CMD_RETRIEVE_SESSION: {
				retrieveSessionAndRender((String) message.obj);
				break;
			}

			case CMD_RETRIEVE_MESSAGES: {
				retrieveMessagesAndRender((String) message.obj);
				break;
			}

			default: {
				handled = super.handleWorkerMessage(message);
				break;
			}

		}

		return handled;
	}

	/**
	 * Every instance returns the same hash of the class's simple name; it is passed with requests
	 * such as startEchoTest and sendMessage.
	 */
	@Override
	protected int getEventTypeId() {
		return ActivityAlnerexCare.class.getSimpleName().hashCode();
	}

	/**
	 * A blank meetup id does nothing; otherwise the app thread marks the meetup as a favorite.
	 */
	public void favoriteOnClick(View view) {
		logger.debug("favoriteOnClick " + meetupId);
		if (PhoneUtils.isBlank(meetupId)) {
			return;
		}
		getAppThread().markMeetupFavorite(meetupId);
	}

	/**
	 * Acts only during an ongoing call, hiding both the call bar and the input container and
	 * redrawing the dock.
	 */
	public void onActionInput(View view) {
		if (callState == CALL_STATE_ONGOING) {
			EditText inputView = (EditText) findViewById(R.id.message_input);
			findViewById(R.id.call_action_bar).setVisibility(View.GONE);
			findViewById(R.id.input_container).setVisibility(View.GONE);
			sessionAdapter.updateLayout();
		}
	}

	/**
	 * Toggles the speaker between values 1 and 0: reads the current value, 0 if the remote call
	 * throws, flips it, updates the icon and passes the new value to switchSink.
	 */
	public void onActionSpeaker(final View anchor) {

		AnalyticsBridge.getInstance().trackEvent("call_speaker");

		int mode = 0;
		try {
			mode = getBkInterface().getMessageService().getVolume();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		final ImageView speakerView = (ImageView) anchor.findViewById(R.id.action_speaker);
		if (mode == 1) {
			speakerView.setImageResource(R.drawable.btn_meetuppage_speaker_inactive);
			mode = 0;
		} else {
			speakerView.setImageResource(R.drawable.btn_meetuppage_speaker_blue);
			mode = 1;
		}
		getAppThread().switchSink(mode);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// A cancelled pick or missing data sends nothing.
			case ActivityUtil.REQUEST_PICK_PHOTO: { // select image
				if (resultCode != RESULT_OK || data == null) {
					break;
				}

				final Uri imageUri = data.getData();
				// The picked Uri is resolved to a file path and sent as a type 4 message with a
				// file Uri.
				final String imagePath = ActivityAlnerexCare.getFilePath(getContentResolver(), imageUri);

				final Message2 message = new Message2(
						null, meetupId, getBkInterface().getServerTime(), getAccountId(),
						4, Uri.parse("file://" + imagePath).toString(), 0);
				getAppThread().sendMessage(0, message);
				break;
			}
			// Handles a picked contact: each of its phone rows is matched to a dock member, stored
			// locally, linked to matching profiles and finally uploaded. The meetup active flag is
			// set false after a successful pick and true otherwise.
			case 19383: {
				if (resultCode == RESULT_OK && data != null) {
					final Uri uri = data.getData();
					if (uri != null) {
						final Cursor contactPhones = ContactsQuery.queryContactPhones(this, uri);

						if (contactPhones != null) {
							try {
								// get all phones as a list
								final ArrayList<String> phones = new ArrayList<String>();
								while (contactPhones.moveToNext()) {
									long id = contactPhones.getInt(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
									String fullName = contactPhones.getString(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
									final String phone = PhoneUtils.removeNonPhoneChars(contactPhones.getString(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
									final String name = contactPhones.getString(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
									final String photoUri = contactPhones.getString(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
									String agg = ContactsContract.Contacts.getLookupUri(contactPhones.getLong(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), contactPhones.getString(contactPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))).toString();

									String phoneNumber = phone;
									String isoCode = null;
									String nick = null, userPhotoUri = null;
									int uid = -99, regStatus = 0;
									final PhoneNumberUtil numberHelper = PhoneNumberUtil.getInstance();
									Phonenumber.PhoneNumber parsed = new Phonenumber.PhoneNumber();

									// Finds the dock member whose parsed national number ends this
									// phone; members whose numbers fail to parse are skipped.
									// Example: +15550001111 parses to national 5550001111, which
									// matches a contact phone 15550001111. Without a match uid
									// stays -99 and the contact's own number is kept.
									for (User user : dataList.getItems()) {
										try {
											numberHelper.parse(user.getPhoneNumber(), null, parsed);
										} catch (NumberParseException e) {
											e.printStackTrace();
											continue;
										}
										if (phone.endsWith(Long.toString(parsed.getNationalNumber()))) {
											uid = user.getUid();
											regStatus = user.getRegStatus();
											nick = user.getNickname();
											userPhotoUri = user.getUserPhotoUri();
											isoCode = numberHelper.getRegionCodeForCountryCode(parsed.getCountryCode());
											phoneNumber = user.getPhoneNumber();
											break;
										}
									}

									// The matched member's number, or the contact number, is
									// collected for the single upload after the loop.
									phones.add(phoneNumber);

									Bundle contact = new Bundle();
									contact.putInt("uid", uid);
									contact.putInt("regStatus", regStatus);
									contact.putLong("sysId", id);
									contact.putString("phone", phone);
									contact.putString("lookup", agg);
									contact.putString("name", name);
									contact.putString("systemPhotoUri", photoUri);
									contact.putString("phoneticName", fullName);
									contact.putString("isoCode", isoCode);
									contact.putString("nick", nick);
									contact.putString("userPhotoUri", userPhotoUri);
									ContactStore.addPhoneContact(contact);

									// A matched member's region code replaces the first account
									// name before the contact info is updated.
									String[] activeAccounts = AvatarUtils.getAccountNames();
									if (!PhoneUtils.isBlank(isoCode)) {
										activeAccounts[0] = isoCode;
									}
									ContentValues contactValues = new ContentValues(4);
									contactValues.put("contact_lookup_uri", agg);
									contactValues.put("contact_name", name);
									contactValues.put("contact_photo_uri", photoUri);
									contactValues.put("uid", Integer.valueOf(uid));
									// Returns the meetups whose data changed; only a non-empty
									// list triggers a profile update notice.
									ArrayList<String> meetupIds = MeetupDataHelper.updateUserContactInfo(
											uid, phone, activeAccounts, numberHelper, parsed, getAppThread().getAccountUser().getUid(),
											getAppThread().getAccountUser().getPhoneNumber(), contactValues);
									if (!meetupIds.isEmpty()) {
										getAppThread().notifyUserProfileUpdated(0, meetupIds);
									}
								}
								// All collected phones are uploaded in one call after every row is
								// processed; the finally block closes the cursor even if a row
								// throws.
								getAppThread().uploadContacts(getEventTypeId(), phones, true);
							} finally {
								if (null != contactPhones) {
									contactPhones.close();
								}
							}
						}
					}
					getBkInterface().setMeetupActive(1, false);
				} else {
					getBkInterface().setMeetupActive(1, true);
				}

				break;
			}
			case ActivityUtil.REQUEST_TAKE_PHOTO: {
				// Only resultCode is checked; the photo Uri comes from the earlier takePhoto call
				// in showMoreInputDialog.
				if (resultCode == RESULT_OK) {
					final Message2 message = new Message2(
							null, meetupId, getBkInterface().getServerTime(), getAccountId(),
							4, photoUri.toString(), 0);

					getAppThread().sendMessage(0, message);
				}

				break;
			}
		}
	}

	public void onBackButtonClicked(final View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// An open profile overlay is closed first and consumes the press.
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			rootView.setVisibility(View.GONE);
		} else {
			// During an ongoing call the backend is set online and the base activity name is kept;
			// after the base class handles back, any base other than the home screen is replaced
			// by starting the home screen.
			String previous = null;
			if (callState == CALL_STATE_ONGOING) {
				getBkInterface().setOnline(true);
				previous = getBaseActivityName();
			}
			super.onBackPressed();
			if (!PhoneUtils.isBlank(previous) && !previous.equals(ActivityHome.class.getName())) {
				logger.info("onBackPressed forward to " + previous);
				startActivity(new Intent(ActivityAlnerexCare.this, ActivityHome.class));
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
			}
		}
	}

	/**
	 * During an echo test or ongoing call the fab stops the test. Otherwise another active call
	 * only shows a toast; when checkConnectionAndNotify returns false, an existing backend session
	 * asks for confirmation before switching, and with none the echo test starts at once.
	 */
	public void onClickFab(final View view) {
		logger.info(getBkInterface().getAccount() + " onAlnerexClicked " + currentCall);
		if (callState == CALL_STATE_INCALL || callState == CALL_STATE_ONGOING) {
			getAppThread().stopEchoTest(getEventTypeId());
		} else if (isInCall()) {
			showLongToast(getString(R.string.msg_can_not_start_alnerex_call));
		} else if (!checkConnectionAndNotify()) {
			cc.alnerex.core.Session account = getBkInterface().getAccount();
			if (account != null) {
				Bundle args = new Bundle();
				args.putString("currentSession", account.getSessionId());
				presentDialog("confirm_switch_call",
						null, getString(R.string.confirm_switch_start_echo),
						false, false, args);
			} else {
				callState = CALL_STATE_INCALL;
				getAppThread().startEchoTest(getEventTypeId());
				updateCallUi();
			}
		}
	}

	/**
	 * Non-blank input is sent as text; blank input opens the photo options instead.
	 */
	public void onClickInputRightButton(final View v) {
		final String messageInput = ((TextView) findViewById(R.id.message_input)).getText().toString();
		if (!PhoneUtils.isBlank(messageInput)) {
			sendTextMessage(v);
		} else {
            showMoreInputDialog(v);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Returns before setContentView when the ticket is invalid or no app thread exists;
		// onDestroy repeats the same check so teardown is skipped too.
		if (!isTicketValid() || getAppThread() == null) {
			logger.warn("onCreate " + !isTicketValid() + " " + getAppThread());
			return;
		}

		setContentView(R.layout.activity_alnerex_care);
		// checkTicketValid sets meetupId and callState, which updateAppThreadState and
		// refreshOnResume then read.
		checkTicketValid();
		updateAppThreadState();
		// Volume keys on this screen adjust the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		refreshOnResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shut down before the early return so the scheduler thread does not outlive the activity.
		scheduler.shutdownNow();

		if (!isTicketValid() || getAppThread() == null) {
			logger.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
			return;
		}

		releaseSession();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// adjust volume when in-call
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& callState == CALL_STATE_ONGOING) {
			// During an ongoing call a volume key hides both call notifications; the key still
			// goes to the base class.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateNotification(17, false);
					updateNotification(18, false);
				}
			});
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reuses this screen for a new launch intent: recomputes the call from it, updates the
	 * backend's online and no-UI flags, unsubscribes the previous meetup when needed, then clears
	 * and reloads everything.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.trace("onNewIntent: " + intent.toString());

		setIntent(intent);
		// The old id is saved before checkTicketValid overwrites meetupId.
		final String previous = meetupId;

		checkTicketValid();
		cc.alnerex.core.Session session = getBkInterface().getAccount();

		// do session tracking
		if (currentCall == null && session != null) {
			// With no tracked call but a backend session, the session runs in no-UI mode; when the
			// tracked call is that session, UI mode is restored.
			callState = CALL_STATE_UNKNOWN;
			getBkInterface().setOnline(true);
			session.setNoUI(true);
		} else if (currentCall != null && PhoneUtils.equalsNullSafe(session.getSessionId(), currentCall.getSessionId())) {
			getBkInterface().setOnline(false);
			session.setNoUI(false);
		}

		// The previous meetup is unsubscribed only when it differs and is not the one kept running
		// in no-UI mode.
		if (previous != null && previous.equals(meetupId)) {
			// user change to same meetup
			logger.debug("onNewIntent, same meetup " + meetupId);
		} else if (session != null && session.isNoUI() && PhoneUtils.equalsNullSafe(session.getMeetupId(), previous)) {
			// change to different meetup
			logger.debug("onNewIntent, different meetup(no ui mode) " + meetupId);
		} else if (previous != null) {
			// stop previous meetup
			getBkInterface().unsubscribeMeetup(getEventTypeId(), previous);
		}

		// clear ui bindings
		ChannelRewardViews.hideMessageInput(this);
		// Views are emptied before refreshOnResume so reloaded data does not mix with the old
		// meetup's.
		messages.clear();
		messageAdapter.notifyDataSetChanged();
		dataList.clear();
		sessionAdapter.updateLayout();

		// refresh data
		updateCallUi();
		refreshOnResume();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume notifies the home screen with code 104.
		getAppThread().notifyUiSimple(UiConstants.HomeActivityTag.TAG, 104);
	}

	/**
	 * Values stored in callState; updateCallUi maps each to the fab icon, call bar and screen
	 * flags.
	 */
	private static final int CALL_STATE_UNKNOWN = 0;
	private static final int CALL_STATE_ONGOING = 1;
	private static final int CALL_STATE_INCALL = 2;

	/**
	 * Worker command codes dispatched by handleWorkerMessage; any other code goes to the base
	 * class.
	 */
	private static final int CMD_RETRIEVE_MEMBERS = 10000;
	private static final int CMD_RETRIEVE_SESSION = 10004;
	private static final int CMD_RETRIEVE_MESSAGES = 10005;
	private static final int CMD_RETRIEVE_MEETUP = 10006;
}
