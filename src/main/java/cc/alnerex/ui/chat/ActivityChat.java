/*
 * Runs the chat and call page for one meetup: the message history with each call session as a
 * collapsible group, a horizontal dock of members, and the controls of a running call. Backend
 * events enter through dispatchEvent and handleCoreEvent, which mostly post numbered worker
 * messages (10000 to 10009); handleWorkerMessage runs those loads, and each load returns to the UI
 * thread with runOnUiThread and checks isFinishing before it touches messages, members or the
 * adapters. callState (-1, 0, 1, 2) decides what updateCallStateUI shows: the fab icon, the call
 * action bar or the input box. Loading waits for the backend to be bound (ready): subscribeMeetup
 * does nothing before that, and onStateChanged later subscribes or replays a PendingJoin. A single
 * scheduler thread drives the call duration timer and the ten-second hiding of info tips.
 */
package cc.alnerex.ui.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.core.Constants;
import cc.alnerex.core.KeyedList;
import cc.alnerex.core.PagedList;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Meetup;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.emergency.EmergencyNumbers;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.service.signal.SignalPayload;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.UiConstants;
import cc.alnerex.ui.cc.BKTextView;
import cc.alnerex.ui.cc.CallOnHoldPanel;
import cc.alnerex.ui.cc.CallTrafficPanel;
import cc.alnerex.ui.cc.KeypadUI;
import cc.alnerex.ui.cc.NotificationArea;
import cc.alnerex.ui.cc.PullToRefreshableListWrapper;
import cc.alnerex.ui.cc.SingleLineEditDialogFragment;
import cc.alnerex.ui.chat.internal.ActionFailedDialog;
import cc.alnerex.ui.chat.internal.ActivityRatingCall;
import cc.alnerex.ui.chat.internal.MessageOptionDialog;
import cc.alnerex.ui.contact.ActivityContact;
import cc.alnerex.ui.home.ActivityHome;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.ui.ChannelRewardViews;
import cc.alnerex.ui.home.widgets.ItemSpacingDecoration;
import cc.alnerex.ui.rc.ActivityReadinessCheck;
import cc.alnerex.ui.settings.ActivityBalance;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.IntArrays;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.TimeUtils;
import cc.alnerex.util.async.ArgHolder;
import cc.alnerex.util.async.Callback;
import cc.alnerex.util.async.Debouncer;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityChat extends BaseBackendActivity
implements KeypadUI.KeypadListener, SingleLineEditDialogFragment.OnSingleLineEditListener,
ChatAdapter.MessageLongClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(ActivityChat.class);

    /**
     * Request code checked in onActivityResult; the picked phone rows are saved as contacts and
     * their numbers uploaded, then setMeetupActive(1, …) is called for both the OK and the
     * cancelled result.
     */
    private static final int REQUEST_CODE_INVITING_OTHERS_PHONE_CONTACTS = 19383;
    /**
     * Request code of the ActivityContact launch in prepareAddCallMember; the chosen members come
     * back under "contacts_chosen".
     */
    private static final int REQUEST_CODE_PROFILE_ADDING_MEMBER = 19387;

    // events this page listens to
    private static final int CHAT_EVENTS = 1611789529;

    // -1 failed, 0 idle, 1 in call, 2 starting or joining a call
    private int callState;
    /**
     * The call session this page shows, or null when none. serializeInitData, switchUIToActive and
     * endSessionUI set it; many handlers read getSessionId() from it only after checking callState
     * or null.
     */
    private Session session;
    /**
     * Set true by event 1024 when this meetup's session ended; event 1 then drops incoming
     * messages that carry a session id. serializeInitData and switchUIToActive reset it to false.
     */
    private boolean sessionEnded;
    /**
     * networkType, callTraffic, callType and balance are filled from core event 37 and passed
     * unchanged to the rating screen in endSessionUI.
     */
    private int networkType;
    private int callTraffic;
    private int callType;
    private double balance;
    private EditText messageInput;
    private ImageView fab;
    /**
     * Handle of the fixed-rate duration task; clearSessionTimer and postDurationUpdate cancel it
     * with interruption.
     */
    private ScheduledFuture<?> timerFuture;
    /**
     * Kept only to be logged in clearSessionTimer; the scheduler already holds the running task.
     */
    private Runnable timerTask;
    /**
     * Members picked while no call runs; startCall, the switch dialog and the retry dialog pass
     * them to createSessionWithMeetup so they are invited once a call starts.
     */
    private List<Follower> pendingContacts;
    // used in onCreate handling intent value
    private PendingJoin pendingJoin;
    /**
     * trafficPanel, notificationArea and keypad start null and are inflated from their ViewStubs
     * on first use, so any code that reads them checks for null first.
     */
    private CallTrafficPanel trafficPanel;
    private NotificationArea notificationArea;
    private KeypadUI keypad;
    /**
     * Tracks what showOrHideKeypadUIIfNeed last did, so a second show request falls into the hide
     * branch.
     */
    private boolean keypadShown;
    /**
     * Maps a session id to the elapsed call time in milliseconds. startSessionTimer lets it hold
     * at most one entry; it is a ConcurrentHashMap because the scheduler thread writes it while
     * the UI thread reads it.
     */
    public Map<String, Long> sessionDurations;
    /**
     * Header view added to the message list once, together with the traffic panel in
     * showCallTraffic.
     */
    View listHeader;
    /**
     * Pending hide of the info bar under the header; every tip method cancels it before scheduling
     * a new one, so a newer tip is never hidden early by an older timer.
     */
    Future tipFuture;
    /**
     * Both buttons are inflated from stubs by showCallingTipActionUI on its first call, even a
     * call that hides them.
     */
    TextView useTelephoneButton;
    TextView useAlnerexOutButton;
    private PullToRefreshableListWrapper refreshWrapper;
    private BKExpandableListView messageList;
    private List<ChatEntry> messages;
    private ChatAdapter messageAdapter;
    private ChatDockAdapter memberAdapter;
    /**
     * Member list shared with memberAdapter through getItems(). Index 0 holds the user themself,
     * as placed by serializeInitData and doRetrieveMembersAndRender, which is why firstCallee
     * reads index 1.
     */
    private PagedList<Participant> members;
    /**
     * Debounced trigger whose callback runs checkAndShowCallStatus; every member change triggers
     * it so a burst of updates redraws the call status once.
     */
    private Debouncer memberRefresher;
    /**
     * Can change while the page is open: event 65536 and core event 35 move the page to another
     * meetup id and shift the focus counts with it.
     */
    private String meetupId;
    /**
     * sessionId and sessionChannel come from the launch intent and are used when joining or
     * retrying a join; they stay set even when session is null.
     */
    private String sessionId;
    private long sessionChannel;
    /**
     * Session ended on purpose to switch the way of calling. When event 1024 reports this id,
     * switchGate fires instead of the page closing.
     */
    private String pendingSessionId;
    /**
     * Debouncer whose callback holds the deferred telephone or alnerex-out click; the switch
     * listeners set it and event 1024 triggers it.
     */
    private Debouncer switchGate;
    /**
     * When true, the page closes as soon as its call ends. Core event 29 and the switch listeners
     * set it false so the page stays for the calling menu or the next call.
     */
    private boolean finishWhenCallEnds = true;
    // 1 while pulling, 2 when pulling failed
    private Map<String, Integer> pullingStates = new HashMap<>();
    /**
     * Set by closePage and by event 32768; endSessionUI opens the rating screen only when this is
     * true.
     */
    private Boolean pageClosing = false;
    /**
     * One thread for the duration ticks and the tip-hiding tasks; onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Written on the UI thread by the layout listener; it makes each keyboard show or hide fire
     * once, however many layout passes follow.
     */
    private volatile boolean keyboardHidden = true;

    /**
     * Only a running call reacts. Setting callState to -1 first means a repeated network event
     * finds callState no longer 1 and shows no second dialog.
     */
    private void notifyUserNetworkIssue() {
        LOG.info("notifyUserNetworkIssue  " + callState + " " + session);
        if (callState == 1) {
            callState = -1;
            presentDialog("show_fatal_issue_box", getString(R.string.disconnected_from_server));
        }
    }

    /**
     * Emptying the map is what lets the next startSessionTimer start again, because
     * startSessionTimer returns at once while the map holds an entry.
     */
    private void clearSessionTimer() {
        Map<String, Long> durations = this.sessionDurations;
        if (durations != null) {
            durations.clear();
        }
        ScheduledFuture<?> future = timerFuture;
        if (future != null) {
            future.cancel(true);
        }
        LOG.info("clear session timer " + this.sessionDurations + " " + timerFuture + " " + timerTask);
    }

    /**
     * Reads the launch extras into meetupId, session, sessionId, sessionChannel and callState, and
     * returns the starting member list with the user at index 0 followed by the "meetup_members"
     * extra. onCreate and onNewIntent both call it; the focus count of a non-blank meetup is
     * raised here.
     */
    private ArrayList<Follower> serializeInitData() {
        Bundle bundle = getIntent().getExtras();
        meetupId = bundle.getString("meetup_id");
        Session currentSessionV = (Session) bundle.getSerializable("session");
        int way = bundle.getInt("active_call_launch_way");
        boolean noMeetup = PhoneUtils.isBlank(meetupId);
        boolean launchedByReplay = true;
        if (!noMeetup) {
            getAppThread().updateFocusCount(meetupId, true);
        }
        // Launch way 1 keeps only the given session's id and channel; way 2 uses the given session
        // or looks it up by "session_id"; ways 3 and 4 look up the meetup's active session and
        // stay idle when there is none; any other way is idle. Ways 1 to 4 put callState to 2 when
        // they have a session to start or join.
        switch (way) {
            case 1:
                callState = 2;
                if (currentSessionV != null) {
                    sessionId = currentSessionV.getSessionId();
                    sessionChannel = currentSessionV.getChannel();
                }
                currentSessionV = null;
                session = currentSessionV;
                break;
            case 2:
                callState = 2;
                if (currentSessionV == null) {
                    currentSessionV = MeetupDataHelper.getSessionBySessionId(getCallSession(), bundle.getString("session_id"));
                }
                session = currentSessionV;
                break;
            case 3:
            case 4: {
                session = MeetupDataHelper.getActiveSession(getCallSession(), meetupId);
                Session latest = session;
                if (latest == null) {
                    callState = 0;
                    break;
                }
                callState = 2;
                sessionId = latest.getSessionId();
                sessionChannel = session.getChannel();
                break;
            }
            default:
                callState = 0;
                break;
        }
        sessionEnded = false;
        // launchedByReplay is always true, so the flag given to clearMissCallNotifications is true
        // only when the launch way is 3 and false otherwise.
        if (bundle.getBoolean("has_noti")) {
            int from = getIntent().getIntExtra("active_call_launch_way", -99);
            getAppThread().clearMissCallNotifications(meetupId, from != 3 ? false : launchedByReplay);
        }
        // The activity is reused by onNewIntent, so an overlay left open from the previous meetup
        // is hidden here.
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.GONE);
        }
        ArrayList list = new ArrayList<>();
        // insert self so that it will be in the member list
        list.add(0, getCallSession());
        Serializable serializable = bundle.getSerializable("meetup_members");
        if (serializable != null) {
            // The extra is cast unchecked to a list of followers and appended after the user's own
            // entry.
            list.addAll((List) serializable);
        }
        return list;
    }

    /**
     * Wires the expandable message list. A click on a session group with a non-zero group id and
     * no children posts 10004 to load that session's messages; any other group click toggles
     * expansion. The handler returns true, so the list never runs its own expand step on top of
     * this.
     */
    private void initMessageList() {
        refreshWrapper = (PullToRefreshableListWrapper) findViewById(R.id.pull_to_refreshable_view);
        messageList.setGroupIndicator(null);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging the list hides the message input, as restoreCallActionBar does.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    ChannelRewardViews.hideMessageInput(ActivityChat.this);
                }
            }
        });
        messageList.setAdapter(messageAdapter);
        refreshWrapper.setOnRefreshListener(new PullToRefreshableListWrapper.RefreshListener() {
            @Override
            public void onRefresh() {
                // Posts 10005 with arg1 left at 0, so doRetrieveMessagesAndRender does not reset
                // and loads the page older than the first entry shown.
                sendWorkerMessage(10005, meetupId);
            }
        });
        messageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                LOG.debug("onGroupClick " + groupPosition + " " + id + " " + messageAdapter.getChildrenCount(groupPosition));
                ChatEntry group = (ChatEntry) messageAdapter.getGroup(groupPosition);
                // doRetrieveSessionAndRender sets the group id to the number of messages loaded,
                // and the children stay empty until that load runs.
                if (group instanceof ChatEntryGroup && ((ChatEntryGroup) group).getGroupId() > 0
                        && messageAdapter.getChildrenCount(groupPosition) == 0) {
                    // messages of this session are not loaded yet
                    sendWorkerMessage(10004, ((Session) group.getPayload()).getSessionId());
                } else if (messageList.isGroupExpanded(groupPosition)) {
                    messageList.collapseGroup(groupPosition);
                } else {
                    messageList.expandGroup(groupPosition);
                }
                return true;
            }
        });
    }

    /**
     * A colon in the meetup id marks it as a system meetup: updateCallStateUI then hides the input
     * box and doRetrieveMeetupAndRender treats it as addable.
     */
    private boolean isSystemMeetup() {
        String id = this.meetupId;
        return id != null && id.contains(":");
    }

    /**
     * True only with exactly two members when the callee's reg status is -1. Such a call gets the
     * keypad in place of the message input, and onDigit sends DTMF to that callee.
     */
    private boolean isPstnOnlyCall() {
        return isOneToOne() && firstCallee().getRegStatus() == -1;
    }

    /**
     * updateCallStateUI applies these flags while callState is 2 and clearScreenFlags removes the
     * same value when the page is idle; a call in state 1 keeps whatever was set while it started.
     */
    private void keepScreenOn() {
        // keep screen on, show when locked and dismiss keyguard
        getWindow().addFlags(4718720);
    }

    private void clearScreenFlags() {
        getWindow().clearFlags(4718720);
    }

    /**
     * Unregisters events before clearing the list, so no late event appends to a list that is
     * being torn down. messages ends null, and endSessionUI then resets the call state and may
     * open the rating screen.
     */
    private void deinitUIAndEvent() {
        unregisterEventCallback2(CHAT_EVENTS);
        dismissTrackedDialogs();
        LOG.debug("deinitUIAndEvent " + this.messages);
        List<ChatEntry> entries = this.messages;
        if (entries != null) {
            entries.clear();
            this.messages = null;
        }
        endSessionUI();
        ChannelRewardViews.hideMessageInput(this);
    }

    /**
     * Copies the dock members into a plain list for the "existed_members" extra of the contact
     * picker.
     */
    private ArrayList<Follower> getExistingMembers() {
        ArrayList<Follower> list = new ArrayList<>(members.size());
        for (Participant participant : members.getItems()) {
            list.add(participant);
        }
        return list;
    }

    /**
     * Finishes this page after opening the balance screen, so going back from there does not
     * return to the call page.
     */
    private void openBalance() {
        startActivity(new Intent(this, ActivityBalance.class));
        finish();
    }

    /**
     * Runs as worker message 10008. Each key whose readId is below headId is pulled and marked 1;
     * for example readId 40 and headId 45 request the range 40 to 45. With nothing to pull,
     * message notifications are cleared at once, with true only for launch way 4; otherwise the
     * spinner starts on the UI thread.
     */
    private void checkPullingMessages() {
        if (PhoneUtils.isBlank(meetupId)) {
            LOG.warn("no meetup id yet, no need to check pulling messages");
            return;
        }
        Map<String, Bundle> states = MeetupDataHelper.getUnreadInfosByRep(meetupId);
        boolean fromInvite = false;
        boolean pulling = false;
        for (String key : states.keySet()) {
            Bundle bundle = states.get(key);
            long headId = bundle.getLong("headId");
            long readId = bundle.getLong("readId");
            if (readId < headId) {
                getAppThread().pullMessage(getEventTypeId(), key, meetupId, readId, headId);
                pullingStates.put(key, 1);
                pulling = true;
            }
        }
        if (!pulling) {
            int from = getIntent().getIntExtra("active_call_launch_way", -99);
            getAppThread().clearMessageNotifications(meetupId, from == 4 ? true : fromInvite);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    showPullingState(1);
                }
            });
        }
    }

    /**
     * Treats a gap of more than 300 pixels between the window root and this view as the soft
     * keyboard. For example a root 1920 high over a view 1100 high gives 820, so the keyboard
     * counts as shown. The keyboardHidden check makes each change call its handler once.
     */
    private void watchKeyboard() {
        final View root = findViewById(R.id.activity_chat_view);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // a large height difference means the soft keyboard is showing
                if (root.getRootView().getHeight() - root.getHeight() > 300) {
                    if (!keyboardHidden) {
                        return;
                    }
                    onKeyboardShown();
                    keyboardHidden = false;
                } else {
                    if (keyboardHidden) {
                        return;
                    }
                    onKeyboardHidden();
                    keyboardHidden = true;
                }
            }
        });
    }

    /**
     * With the keyboard up, the dock and fab are hidden to make room and the list jumps to the
     * newest entry.
     */
    private void onKeyboardShown() {
        LOG.debug("keyBoardShown");
        findViewById(R.id.dock).setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        scrollToBottom();
    }

    /**
     * Waits 100 ms so the list has laid out after the keyboard or data change, then collapses
     * every session group and selects the last entry so the newest item is in view.
     */
    private void scrollToBottom() {
        postDelayedToHandler(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.size(); i++) {
                    messageList.collapseGroup(i);
                }
                messageList.setSelection(messages.size() - 1);
            }
        }, 100L);
    }

    /**
     * Restores the dock and fab, redraws the dock, scrolls to the newest entry and, in a call,
     * swaps the input box back to the call action bar.
     */
    private void onKeyboardHidden() {
        LOG.debug("keyBoardHidden");
        findViewById(R.id.dock).setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        memberAdapter.notifyDataSetChanged();
        scrollToBottom();
        restoreCallActionBar();
    }

    /**
     * Outside a call only the message input is hidden; the input container stays as
     * updateCallStateUI left it.
     */
    private void restoreCallActionBar() {
        ChannelRewardViews.hideMessageInput(this);
        if (callState == 1) {
            findViewById(R.id.call_action_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.input_container).setVisibility(View.GONE);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * pageClosing must be set before finish so an endSessionUI run during teardown can open the
     * rating screen. The home page gets code 102 first.
     */
    private void closePage() {
        pageClosing = true;
        getAppThread().notifyUiSimple(UiConstants.HomeActivityTag.TAG, 102);
        finish();
    }

    /**
     * Two members means the user plus exactly one other, since the user's own entry is always in
     * the list.
     */
    private boolean isOneToOne() {
        PagedList<Participant> list = this.members;
        return list != null && list.size() == 2;
    }

    /**
     * Codes other than 999 and 997 end with a toast, callState -1 and leaving the page. Those two
     * open a retry dialog whose target is chosen here: a failed join retries this page's session
     * and channel; a failed create retries the returned session; otherwise only the meetup, or
     * null when it is blank, in which case onRetry creates a session with the other members.
     */
    private void onActionFailed(int code, boolean joining, Session failedSession) {
        LOG.warn("onActionFailed " + code + " " + joining + " " + failedSession + " " + this.meetupId);
        if (code != 999 && code != 997) {
            showShortToast(joining ? getSessionErrorMessage(code) : formatSessionError(code));
            callState = -1;
            onBackPressed();
            return;
        }
        String retryMeetupId;
        String retrySessionId;
        long retryChannel;
        boolean fromSession;
        if (joining) {
            retryMeetupId = this.meetupId;
            retrySessionId = this.sessionId;
            retryChannel = this.sessionChannel;
            fromSession = true;
        } else if (failedSession != null) {
            retryMeetupId = failedSession.getMeetupId();
            retrySessionId = failedSession.getSessionId();
            retryChannel = failedSession.getChannel();
            fromSession = true;
        } else {
            retryMeetupId = PhoneUtils.isBlank(this.meetupId) ? null : this.meetupId;
            retrySessionId = null;
            retryChannel = 0L;
            fromSession = false;
        }
        showActionFailedDialog(retryMeetupId, retrySessionId, retryChannel, getOtherMembers(), fromSession);
    }

    /**
     * values carries the icon resource at 0, a value at 1 and an optional boolean at 2, which
     * defaults to false. The area is inflated on the first show; hiding before any show does
     * nothing.
     */
    private void toggleNotification(int type, boolean show, Object... values) {
        if (show) {
            if (notificationArea == null) {
                notificationArea = (NotificationArea) ((ViewStub) findViewById(R.id.notification_ui)).inflate();
            }
            notificationArea.showNotification(type, ((Integer) values[0]).intValue(), ((Integer) values[1]).intValue(),
                    values.length > 2 ? ((Boolean) values[2]).booleanValue() : false);
        } else {
            NotificationArea area = notificationArea;
            if (area != null) {
                area.hideNotification(type);
            }
        }
    }

    /**
     * Runs through the memberRefresher debounce and needs more than one member. It hides the
     * rename button for one-to-one chats and the input box when no other member is registered,
     * sets the input button to the keypad icon for PSTN-only calls and to a gray, unclickable icon
     * when nobody is registered, then updates the speaker icon and the hold overlay from the
     * active call.
     */
    private void checkAndShowCallStatus(View actionBar) {
        if (members != null && getMemberCount() > 1) {
            View editName = findViewById(R.id.edit_name);
            boolean oneToOne = isOneToOne();
            int audioRoute = 0;
            editName.setVisibility(oneToOne ? View.GONE : View.VISIBLE);
            boolean noneRegistered = noMemberRegistered(getOtherMembers());
            View inputContainer = findViewById(R.id.input_container);
            if (inputContainer.getVisibility() == View.VISIBLE && noneRegistered) {
                inputContainer.setVisibility(View.GONE);
            }
            boolean pstnCall = isPstnOnlyCall();
            LOG.debug("checkAndShowCallStatus " + pstnCall + " " + noneRegistered);
            // With no action bar only the rename and input visibility changes above take effect.
            if (actionBar == null) {
                return;
            }
            ImageView inputButton = (ImageView) actionBar.findViewById(R.id.action_input);
            inputButton.setImageResource(pstnCall ? R.drawable.btn_meetuppage_digital_inactive
                    : R.drawable.btn_common_msg);
            if (!pstnCall) {
                boolean clickable = !noneRegistered;
                inputButton.setClickable(clickable);
                if (!clickable) {
                    inputButton.setImageResource(R.drawable.btn_common_msg_gray);
                }
            } else {
                inputButton.setClickable(true);
            }
            // Without an active call the speaker icon and the hold overlay keep their state.
            cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
            if (activeCall == null) {
                return;
            }
            try {
                // A RemoteException leaves audioRoute at 0, which shows the inactive speaker icon.
                audioRoute = getBkInterface().getMessageService().getVolume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (audioRoute == 1) {
                ((ImageView) actionBar.findViewById(R.id.action_speaker))
                        .setImageResource(R.drawable.btn_meetuppage_speaker_blue);
            } else {
                ((ImageView) actionBar.findViewById(R.id.action_speaker))
                        .setImageDrawable(getResources().getDrawable(R.drawable.btn_meetuppage_speaker_inactive));
            }
            showCallOnHoldUIIfNeed(activeCall.isHold());
        }
    }

    /**
     * Fills the shared overlay with a member's profile. rootView also hosts the calling menu
     * and the on-hold view, and its tag records which of them it holds, compared by identity. A
     * different tag empties it and rebuilds it from the profile layout.
     */
    private void showContactPanel(Participant member, boolean skipCallActions) {
        // The overlay is inflated from its stub by whichever of the three panel methods runs
        // first.
        if (rootView == null) {
            rootView = (ViewGroup) ((ViewStub) findViewById(R.id.blurred_dialog)).inflate();
        }
        if (rootView.getTag() != KIND_ONE) {
            rootView.setVisibility(View.GONE);
            rootView.removeAllViews();
            rootView.setTag(KIND_ONE);
        }
        // Listeners are attached only when the layout is first built for this kind. They read the
        // member from the profile_container tag, so the same listeners serve every member shown
        // later.
        if (rootView.getChildCount() == 0) {
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.profile_ui, rootView);
            int screenHeight = DensityUtil.getScreenSize(this)[1];
            View photo = rootView.findViewById(R.id.photo);
            ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();
            // The photo fills the screen height less 60 dp; for example a 1920-pixel screen at
            // density 3 gives 1920 - 180 = 1740 pixels.
            layoutParams.height = screenHeight - DensityUtil.dpToPx(this, 60.0F);
            photo.setLayoutParams(layoutParams);
            // The panel's first child closes the overlay when tapped.
            layout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.setVisibility(View.GONE);
                }
            });
            // Acts only during a call whose active call reports isNew. Telephone members (call
            // type 1) are removed from the call; any other member has their mute flag flipped.
            rootView.findViewById(R.id.profile_mute_or_kick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
                    if (callState == 1 && activeCall != null && activeCall.isNew()) {
                        Participant target = (Participant) rootView.findViewById(R.id.profile_container).getTag();
                        String event;
                        if (activeCall.findUser(target.getUid()).getCallType() == 1) {
                            // kick a telephone member and tell the others about it
                            getAppThread().askPstnUsersToLeave(getEventTypeId(), session.getSessionId(), new int[]{target.getUid()});
                            // Signal type 12 carries the removed member's uid so the other members
                            // learn of the removal.
                            SignalPayload payload = new SignalPayload(12);
                            payload.targetUid = target.getUid();
                            getAppThread().notifyMeetup(getEventTypeId(), session.getMeetupId(),
                                    JsonUtils.toJson(payload), session.getSessionId());
                            event = "profile_kick_pstn";
                        } else {
                            // Another member who is already muted is left as is: you can mute
                            // others and unmute yourself, but not unmute others.
                            if (target.getUid() != getAccountId() && target.isMuted()) {
                                return;
                            }
                            getAppThread().switchParticipant(getEventTypeId(), session.getSessionId(), target.getUid(),
                                    !target.isMuted());
                            event = "profile_mute";
                        }
                        AnalyticsBridge.getInstance().trackEvent(event);
                        rootView.setVisibility(View.GONE);
                    }
                }
            });
            // One listener serves both redial buttons; only the PSTN button adds the member's uid
            // to the PSTN list. With no rate the overlay closes and the balance page opens; a true
            // result from checkConnectionAndNotify stops the redial.
            View.OnClickListener redialListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsBridge.getInstance().trackEvent("profile_recall");
                    if (RateTable.getRate() <= 0.0) {
                        if (rootView != null) {
                            rootView.setVisibility(View.GONE);
                        }
                        openBalance();
                        return;
                    }
                    if (checkConnectionAndNotify()) {
                        return;
                    }
                    Participant target = (Participant) rootView.findViewById(R.id.profile_container).getTag();
                    if (meetupId != null) {
                        target.setMeetupId(meetupId);
                        List<Follower> invitees = new ArrayList<>();
                        invitees.add(target);
                        // A PSTN redial of a member with uid 0 or below sends null, so that member
                        // is invited without the PSTN list.
                        ArrayList<Integer> pstnUids = view.getId() == R.id.profile_redial_pstn && target.getUid() > 0
                                ? new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(target.getUid())}))
                                : null;
                        // These buttons are shown only while callState is 1, further down in this
                        // method, so session is set when this runs.
                        getAppThread().inviteUsers(getEventTypeId(), session.getMeetupId(), session.getSessionId(),
                                invitees, pstnUids);
                    }
                    rootView.setVisibility(View.GONE);
                }
            };
            ImageView redialPstn = (ImageView) rootView.findViewById(R.id.profile_redial_pstn);
            // With no balance the PSTN button gets the "no balance" icon; the listener then sends
            // the user to the balance page.
            if (RateTable.getRate() <= 0.0) {
                redialPstn.setImageResource(R.drawable.btn_alnerex_out_no);
            }
            rootView.findViewById(R.id.profile_redial_voip).setOnClickListener(redialListener);
            redialPstn.setOnClickListener(redialListener);
            rootView.findViewById(R.id.btn_add_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsBridge.getInstance().trackEvent("profile_save");
                    Participant target = (Participant) rootView.findViewById(R.id.profile_container).getTag();
                    addContactToSystem(target);
                    rootView.setVisibility(View.GONE);
                }
            });
        }
        // The background is blurred only when the overlay was hidden, so refreshing a visible
        // panel does not blur twice.
        if (rootView.getVisibility() != View.VISIBLE) {
            blurBackground();
        }
        // Everything the listeners above do acts on this tagged member.
        rootView.findViewById(R.id.profile_container).setTag(member);
        ImageView photoView = (ImageView) rootView.findViewById(R.id.photo);
        String photoUri = member.getUserPhotoUri();
        if (PhoneUtils.isBlank(photoUri)) {
            photoUri = member.getContactPhotoUri();
        }
        // With neither a user photo nor a contact photo, a packaged drawable resource is shown.
        photoView.setImageURI(Uri.parse(PhoneUtils.isBlank(photoUri) ? "android.resource://cc.alnerex/2131231011" : photoUri));
        TextView nameView = (TextView) rootView.findViewById(R.id.name);
        // The name row is hidden unless the member has a contact name or a nickname.
        if (PhoneUtils.isBlank(member.getContactName()) && PhoneUtils.isBlank(member.getNickname())) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(AvatarUtils.getDisplayName(member, false));
            nameView.setVisibility(View.VISIBLE);
        }
        TextView phoneView = (TextView) rootView.findViewById(R.id.phone);
        Drawable controlIcon = null;
        try {
            String phone = PhoneUtils.removeNonPhoneChars(member.getPhoneNumber());
            // With a null default region, PhoneNumberUtil only parses numbers written in
            // international form with a leading plus; a local number throws and the catch below
            // clears the field.
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, (String) null);
            String formatted = PhoneNumberUtil.getInstance().format(number,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // Your own number is shown as empty text. A number that fails to parse clears the
            // field.
            phoneView.setText(PhoneUtils.equalsNullSafe(phone, Constants.systemContact.getPhoneNumber()) ? "" : formatted);
        } catch (NumberParseException e) {
            e.printStackTrace();
            phoneView.setText("");
        }
        // During a call, and unless the dock click marked the member as left, a member with status
        // 2 gets the mute or remove control instead of redial buttons.
        if (callState == 1 && !skipCallActions) {
            if (member.getStatus() == 2) {
                rootView.findViewById(R.id.profile_redial_voip).setVisibility(View.GONE);
                rootView.findViewById(R.id.profile_redial_pstn).setVisibility(View.GONE);
                // showControl is 1 for yourself, for a telephone member, and for a type 0 member
                // who is not muted; it is 0 for a muted type 0 member or a member of any other
                // call type. For example an unmuted VoIP member shows the mute icon, and a muted
                // one shows nothing.
                int showControl = getAccountId() != member.getUid() && (member.getCallType() != 0 || member.isMuted())
                        && member.getCallType() != 1 ? 0 : 1;
                ImageView controlView = (ImageView) rootView.findViewById(R.id.profile_mute_or_kick);
                if (member.getCallType() == 0) {
                    controlIcon = getResources().getDrawable(member.isMuted() ? R.drawable.btn_meetuppage_mute_l_blue
                            : R.drawable.btn_meetuppage_mute_l);
                } else if (member.getCallType() == 1) {
                    controlIcon = getResources().getDrawable(R.drawable.btn_endcall);
                }
                controlView.setImageDrawable(controlIcon);
                controlView.setVisibility(showControl != 0 ? View.VISIBLE : View.GONE);
            } else {
                rootView.findViewById(R.id.profile_mute_or_kick).setVisibility(View.GONE);
                // For members not in status 2, PSTN redial is always offered and VoIP redial only
                // to registered members.
                rootView.findViewById(R.id.profile_redial_pstn).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.profile_redial_voip)
                        .setVisibility(member.isRegistered() ? View.VISIBLE : View.GONE);
            }
        } else {
            // Outside a call, or for a member the dock marked as left, the panel shows the profile
            // only.
            rootView.findViewById(R.id.profile_mute_or_kick).setVisibility(View.GONE);
            rootView.findViewById(R.id.profile_redial_pstn).setVisibility(View.GONE);
            rootView.findViewById(R.id.profile_redial_voip).setVisibility(View.GONE);
        }
        View addContact = rootView.findViewById(R.id.btn_add_contact);
        // Save-to-contacts is offered only when the member has no contact uri yet.
        if (PhoneUtils.isBlank(member.getContactUri())) {
            addContact.setVisibility(View.VISIBLE);
        } else {
            addContact.setVisibility(View.GONE);
        }
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until the backend is bound. In a call, the timer starts from the call's
     * lastSeen time only once the call reports isNew; startSessionTimer ignores a second start. In
     * any other state the timer is cleared.
     */
    private void startSessionTimerIfNeeded(cc.alnerex.core.Session activeCall) {
        if (ready) {
            if (callState == 1 && activeCall != null) {
                long startTime = activeCall.getLastSeen();
                if (activeCall.isNew()) {
                    long now = getBkInterface().getServerTime();
                    startSessionTimer(session.getSessionId(), startTime, now);
                }
            } else {
                clearSessionTimer();
            }
        }
    }

    /**
     * Worker message 10001. The key is the meetup id and the values are the added uids. When the
     * active call belongs to that meetup, each new member copies its live call state, or is
     * created with state 1 and the call's member state; otherwise it is a plain participant.
     * Insertion happens on the UI thread.
     */
    private void doAddMembersAndRender(KeyedList<String, Integer> change) {
        LOG.debug("doAddMembersAndRender start");
        String changedMeetupId = change.getKey();
        ArrayList<Follower> added = MeetupDataHelper.getFollowersByUids(changedMeetupId,
                change.toArray(new Integer[change.size()]));
        final List<Participant> participants = new ArrayList<>(added.size());
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        boolean inThisCall = activeCall != null && PhoneUtils.equalsNullSafe(changedMeetupId, activeCall.getMeetupId());
        for (Follower follower : added) {
            if (inThisCall) {
                Participant current = activeCall.findUser(follower.getUid());
                if (current != null) {
                    Participant participant = new Participant(getAccountId(), follower);
                    participant.copyFrom(current);
                    participants.add(participant);
                    continue;
                }
                participants.add(new Participant(getAccountId(), follower, 1, activeCall.getMemberState(follower.getUid())));
            } else {
                participants.add(new Participant(getAccountId(), follower));
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                members.insertAll(participants);
                memberAdapter.notifyDataSetChanged();
                memberRefresher.trigger();
                LOG.debug("doAddMembersAndRender rendering");
            }
        });
    }

    /**
     * Ignores an entry equal to a message already listed; group entries (type 0) are skipped in
     * that check. Otherwise it is accepted when the call is starting and its type is 111, when it
     * belongs to this meetup, or when a running call owns its session. Since && binds before ||,
     * these are three separate cases.
     */
    private void appendMessageItem(ChatEntry entry) {
        Message2 message = (Message2) entry.getPayload();
        for (ChatEntry existing : this.messages) {
            if (existing.getType() != 0) {
                Message2 existingMessage = (Message2) existing.getPayload();
                LOG.debug("appendMessageItem: " + existingMessage + " msg: " + message + " " + callState);
                if (existingMessage.equals(message)) {
                    return;
                }
            }
        }
        if (2 == callState && message.getType() == 111 || PhoneUtils.equalsNullSafe(message.getMeetupId(), meetupId)
                || 1 == callState && PhoneUtils.equalsNullSafe(message.getSessionId(), session.getSessionId())) {
            ChatEntry previous = this.messages.isEmpty() ? null : this.messages.get(this.messages.size() - 1);
            // The header choice compares with the last entry; a null previous is passed for an
            // empty list.
            entry.updateHeader(previous);
            this.messages.add(entry);
            messageAdapter.notifyDataSetChanged();
            scrollToBottom();
            // Type 110 entries also bounce the meetup name, 20 ms after the list update.
            if (message.getType() == 110) {
                postDelayedToHandler(new Runnable() {
                    @Override
                    public void run() {
                        bounceMeetupName();
                    }
                }, 20L);
            }
        }
    }

    /**
     * Times one session at a time: while the map holds an entry, later calls return at once, and
     * clearSessionTimer empties it. The value is elapsed milliseconds counted by ticks, not read
     * from a clock. Example: startTime 1,000,000 and now 1,065,000 store 65,000, which is shown at
     * once. The task then runs a second later and every second after, adding 1,000 on each run, so
     * the display reads 66,000 a second later and 67,000 a second after that.
     */
    private void startSessionTimer(final String timedSessionId, long startTime, long now) {
        // Created lazily; clearSessionTimer empties it but never replaces it.
        if (sessionDurations == null) {
            sessionDurations = new ConcurrentHashMap<>(1);
        }
        if (!sessionDurations.isEmpty()) {
            return;
        }
        sessionDurations.put(timedSessionId, now - startTime);
        postDurationUpdate(sessionDurations);
        timerTask = new Runnable() {
            @Override
            public void run() {
                // A null value means clearSessionTimer emptied the map while the task was still
                // scheduled; the task then logs a warning and does not re-create the entry.
                Long elapsed = sessionDurations.get(timedSessionId);
                if (elapsed != null) {
                    sessionDurations.put(timedSessionId, elapsed + 1000L);
                    postDurationUpdate(sessionDurations);
                }
                if (elapsed == null) {
                    LOG.warn("BKCALL session timer " + timedSessionId + " " + elapsed);
                } else if (elapsed.longValue() / 1000L % 30L == 0L) {
                    LOG.debug("BKCALL session timer " + timedSessionId + " " + elapsed);
                }
            }
        };
        // The scheduler has one thread, so this first task names the thread that runs every later
        // tick and tip task.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("DurationRunnable");
            }
        });
        // The first increment comes one second after the initial value is posted.
        timerFuture = scheduler.scheduleAtFixedRate(timerTask, 1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Retry prefers the session id, then the meetup, then a new call with the other members;
     * cancel leaves the session when there is one and otherwise goes back. trackDialog lets
     * deinitUIAndEvent dismiss it when the page is torn down.
     */
    private void showActionFailedDialog(final String retryMeetupId, final String retrySessionId, final long retryChannel,
            Serializable retryMembers, boolean fromSession) {
        ActionFailedDialog dialog = ActionFailedDialog.newInstance(new ActionFailedDialog.Listener() {
            @Override
            public void onRetry() {
                if (checkConnectionAndNotify()) {
                    onBackPressed();
                    return;
                }
                if (!PhoneUtils.isBlank(retrySessionId)) {
                    getAppThread().joinSessionWithId(getEventTypeId(), retrySessionId, String.valueOf(retryChannel));
                } else if (!PhoneUtils.isBlank(retryMeetupId)) {
                    getAppThread().createSessionWithMeetup(getEventTypeId(), retryMeetupId, (ArrayList) pendingContacts, null);
                } else {
                    getAppThread().createSessionWithUser(getEventTypeId(), (ArrayList) getOtherMembers(), (List) null);
                }
            }

            @Override
            public void onCancel() {
                if (!PhoneUtils.isBlank(retrySessionId)) {
                    getAppThread().leaveSession(getEventTypeId(), retrySessionId);
                } else {
                    onBackPressed();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "show_action_failed_dialog");
        trackDialog(dialog);
    }

    /**
     * Fills the shared overlay with the menu offered after a one-to-one call fails. The close
     * button also closes the page when finishWhenCallEnds is false, which core event 29 sets
     * before calling here.
     */
    private void showCallingMenu(String title, String avatarKey, Bundle args) {
        if (rootView == null) {
            rootView = (ViewGroup) ((ViewStub) findViewById(R.id.blurred_dialog)).inflate();
        }
        if (rootView.getTag() != KIND_TWO) {
            rootView.setVisibility(View.GONE);
            rootView.removeAllViews();
            rootView.setTag(KIND_TWO);
        }
        if (rootView.getChildCount() == 0) {
            getLayoutInflater().inflate(R.layout.calling_menu_ui, rootView);
            rootView.findViewById(R.id.calling_menu_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rootView.setVisibility(View.GONE);
                    if (!finishWhenCallEnds) {
                        closePage();
                    }
                }
            });
        }
        if (rootView.getVisibility() != View.VISIBLE) {
            blurBackground();
        }
        ((TextView) findViewById(R.id.calling_menu_title)).setText(title);
        ((ContactIcon) findViewById(R.id.meetup_avatar)).setMeetup(avatarKey, getOtherMembers(), false, 0, false, 0, 0, null);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.calling_action_container);
        container.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Three buttons (VoIP, alnerex out, telephone) are shown when the first other member's uid
        // fails AvatarUtils.isUserUid and RateTable matches their number for the first account
        // name; otherwise two buttons.
        boolean threeButtons = !AvatarUtils.isUserUid(getOtherMembers().get(0).getUid())
                && RateTable.matches(getOtherMembers().get(0).getPhoneNumber(), AvatarUtils.getAccountNames()[0]);
        View.OnClickListener voipListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkConnectionAndNotify()) {
                    return;
                }
                if (rootView != null) {
                    rootView.setVisibility(View.GONE);
                }
                finishWhenCallEnds = true;
                // A VoIP call from the menu starts with no PSTN uids and lets the page close again
                // when it ends.
                startCall(null);
            }
        };
        if (threeButtons) {
            container.addView(inflater.inflate(R.layout.option_menu_three_buttons, null),
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setupAlnerexOutButton(false, (BKTextView) findViewById(R.id.use_alnerex_out_text),
                    (ImageView) findViewById(R.id.use_alnerex_out_icon));
            findViewById(R.id.use_voip_icon).setOnClickListener(voipListener);
            findViewById(R.id.use_alnerex_out_icon).setOnClickListener(new AlnerexOutClickListener(this, rootView, args));
            findViewById(R.id.use_phone_icon).setOnClickListener(new TelephoneClickListener(this, rootView));
        } else {
            container.addView(inflater.inflate(R.layout.option_menu_two_buttons, null),
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.use_phone_icon).setOnClickListener(new TelephoneClickListener(this, rootView));
            ImageView otherIcon = (ImageView) findViewById(R.id.the_other_icon);
            // With two buttons, the second is alnerex out when the rate table matches the number,
            // else a VoIP redial.
            if (RateTable.matches(getOtherMembers().get(0).getPhoneNumber(), AvatarUtils.getAccountNames()[0])) {
                setupAlnerexOutButton(true, (BKTextView) findViewById(R.id.the_other_text),
                        (ImageView) findViewById(R.id.the_other_icon));
                otherIcon.setOnClickListener(new AlnerexOutClickListener(this, rootView, args));
            } else {
                otherIcon.setImageResource(R.drawable.btn_call);
                otherIcon.setOnClickListener(voipListener);
                ((TextView) findViewById(R.id.the_other_text)).setText(getString(R.string.label_redial_voip));
            }
        }
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Defers everything into pendingJoin until the backend is bound. With no session on this page
     * while a call runs, the call is marked online and noUI; when the page's session is the active
     * call, online and noUI are set false. The previous meetup is unsubscribed unless it equals
     * the new one or a noUI call still uses it.
     */
    private void handleNewIntent(String previousMeetupId, String previousSessionId, ArrayList<Follower> list) {
        if (!ready) {
            pendingJoin = new PendingJoin(previousMeetupId, previousSessionId, list);
            return;
        }
        pendingJoin = null;
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        Session current = session;
        if (current == null && activeCall != null) {
            callState = 0;
            getBkInterface().setOnline(true);
            activeCall.setNoUI(true);
        } else if (session != null && activeCall != null && PhoneUtils.equalsNullSafe(activeCall.getSessionId(), session.getSessionId())) {
            getBkInterface().setOnline(false);
            activeCall.setNoUI(false);
        }
        if (previousMeetupId != null && previousMeetupId.equals(meetupId)) {
            LOG.debug("onNewIntent, same meetup " + meetupId);
            // Nulling it for the same meetup means loadMeetupAndCall does not take its branch for
            // a meetup change.
            previousMeetupId = null;
        } else if (activeCall != null && activeCall.isNoUI() && PhoneUtils.equalsNullSafe(activeCall.getMeetupId(), previousMeetupId)) {
            LOG.debug("onNewIntent, different meetup(no ui mode) " + meetupId);
        } else if (previousMeetupId != null) {
            getBkInterface().unsubscribeMeetup(getEventTypeId(), previousMeetupId);
        }
        updateCallStateUI(previousSessionId);
        subscribeMeetup(list, previousMeetupId);
    }

    /**
     * Replaces the whole dock with the given list, with the same call-state merge as
     * doAddMembersAndRender. A null list does nothing, and a blank meetup id skips the call
     * lookup.
     */
    private void doMergeMembers(String targetMeetupId, ArrayList<Follower> list) {
        if (list == null) {
            return;
        }
        final ArrayList<Participant> participants = new ArrayList<>(list.size());
        cc.alnerex.core.Session activeCall = null;
        if (!PhoneUtils.isBlank(targetMeetupId)) {
            activeCall = getBkInterface().getAccount();
        }
        boolean inThisCall = activeCall != null && PhoneUtils.equalsNullSafe(targetMeetupId, activeCall.getMeetupId());
        for (Follower follower : list) {
            if (inThisCall) {
                Participant current = activeCall.findUser(follower.getUid());
                if (current != null) {
                    Participant participant = new Participant(getAccountId(), follower);
                    participant.copyFrom(current);
                    participants.add(participant);
                    continue;
                }
                participants.add(new Participant(getAccountId(), follower, 1, activeCall.getMemberState(follower.getUid())));
            } else {
                participants.add(new Participant(getAccountId(), follower));
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                members.clear();
                members.insertAll(participants);
                memberAdapter.notifyDataSetChanged();
                memberRefresher.trigger();
                LOG.debug("doMergeMembers render " + members.size());
            }
        });
    }

    /**
     * Worker message 10005. Without reset, and with entries shown, it loads ten entries older than
     * the first entry's timestamp; on reset or an empty list it passes 0 instead. On the UI
     * thread, shown entries equal to loaded ones are removed before the page is prepended, so a
     * message appears once.
     */
    private void doRetrieveMessagesAndRender(String targetMeetupId, final boolean reset) {
        long before;
        if (!reset && messages.size() > 0) {
            before = messages.get(0).getTimestamp();
        } else {
            before = 0L;
        }
        final ArrayList loaded = MeetupDataHelper.getMeetupHistory(getCallSession(), targetMeetupId, false, before, 10);
        LOG.debug("doRetrieveMessagesAndRender " + before + " " + targetMeetupId + " " + loaded.size() + " " + reset);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                LOG.debug("doRetrieveMessagesAndRender ui start");
                if (reset) {
                    messages.clear();
                }
                Iterator<ChatEntry> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    ChatEntry existing = iterator.next();
                    for (ChatEntry entry : (ArrayList<ChatEntry>) loaded) {
                        if (existing.getPayload() instanceof Message2 && entry.getPayload() instanceof Message2) {
                            Message2 existingMessage = (Message2) existing.getPayload();
                            Message2 loadedMessage = (Message2) entry.getPayload();
                            LOG.debug("doRetrieveMessagesAndRender duplicate message? " + existingMessage + " " + loadedMessage);
                            if (existingMessage.equals(loadedMessage)) {
                                iterator.remove();
                                LOG.debug("doRetrieveMessagesAndRender remove");
                            }
                        }
                    }
                }
                // After prepending, selecting the last loaded entry keeps the view near the
                // entries seen before; ten loaded entries select index 9.
                messages.addAll(0, loaded);
                messageAdapter.notifyDataSetChanged();
                messageList.setSelection(loaded.size() - 1);
                LOG.debug("doRetrieveMessagesAndRender rendering");
                refreshWrapper.finishRefreshing();
            }
        });
    }

    /**
     * While starting or joining (state 2), a blank meetup shows the intent's members and a known
     * meetup reloads only messages; otherwise members, meetup and messages load in that order. It
     * then reconciles with the active call, and when there is no active call but a session to
     * join, asks for confirmation unless a phone call is running.
     */
    private void loadMeetupAndCall(ArrayList<Follower> list, String newMeetupId) {
        if (callState == 2) {
            if (PhoneUtils.isBlank(meetupId)) {
                doMergeMembers(null, list);
            } else {
                sendWorkerMessage(10005, meetupId);
            }
        } else {
            sendWorkerMessage(10000, meetupId);
            sendWorkerMessage(10006, meetupId);
            sendWorkerMessage(10005, meetupId);
        }
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        if (activeCall != null) {
            if (!PhoneUtils.isBlank(newMeetupId)) {
                LOG.debug("enter into a new meetup " + meetupId);
                if (session != null) {
                    // Another call is running: the confirmation dialog carries "leave_and_join" so
                    // handleAction leaves that call and then joins this page's session.
                    if (!PhoneUtils.equalsNullSafe(activeCall.getSessionId(), session.getSessionId())) {
                        Bundle args = new Bundle();
                        args.putBoolean("leave_and_join", true);
                        args.putString("current_session", activeCall.getSessionId());
                        args.putString("current_meetup", activeCall.getMeetupId());
                        presentDialog("confirm_switch_call", null, getString(R.string.confirm_switch_start), false,
                                false, args);
                    } else {
                        // The active call is this page's session, so the page takes it over as if
                        // the join had just succeeded.
                        getBkInterface().setOnline(false);
                        onActionSuccess(new Object[]{session});
                    }
                }
            } else if (session != null && PhoneUtils.equalsNullSafe(activeCall.getSessionId(), session.getSessionId())) {
                getBkInterface().setOnline(false);
                onActionSuccess(new Object[]{session});
            }
        } else if (callState == 2 && session != null) {
            if (isInCall()) {
                presentDialog("show_system_call_on_box", getString(R.string.msg_can_not_start_alnerex_call));
            } else {
                presentDialog("confirm_join_call", getString(R.string.msg_confirm_join_call),
                        R.string.label_join, null);
            }
        }
        // Runs even without an active call, in which case it clears any old timer once the backend
        // is bound.
        startSessionTimerIfNeeded(activeCall);
    }

    /**
     * Reason 3, 2 or 4 picks the tip text; any other reason keeps the previous text but still
     * shows the red bar. The bar hides after ten seconds, unless a newer tip cancels that timer
     * first.
     */
    private void showCallPeerTip(boolean show, int reason) {
        Future running = this.tipFuture;
        if (running != null && !running.isDone() && !this.tipFuture.isCancelled()) {
            this.tipFuture.cancel(true);
        }
        final View indicator = findViewById(R.id.serious_info_indicator);
        final View shadow = findViewById(R.id.header_shadow);
        if (show) {
            TextView tip = (TextView) indicator.findViewById(R.id.serious_info_tip);
            View line = indicator.findViewById(R.id.network_line);
            int tipRes = 0;
            indicator.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            if (reason == 3) {
                tipRes = R.string.msg_call_peer_may_offline;
            } else if (reason == 2) {
                tipRes = R.string.msg_call_peer_no_ringing;
            } else if (reason == 4) {
                tipRes = R.string.msg_call_peer_not_joined;
            }
            if (tipRes != 0) {
                tip.setText(tipRes);
            }
            tip.setTextColor(getColorRes(R.color.new_theme_red));
            line.setBackgroundResource(R.color.new_theme_red);
            this.tipFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            indicator.setVisibility(View.GONE);
                            shadow.setVisibility(View.GONE);
                        }
                    });
                }
            }, 10L, TimeUnit.SECONDS);
        } else {
            indicator.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the telephone and alnerex-out buttons. The alnerex-out button shows only with
     * a positive rate, and the peer tip follows that same choice, with the code used as its
     * reason. Hidden buttons become INVISIBLE, so they keep their layout space.
     */
    private void showCallingTipActionUI(boolean show, int code, Bundle data) {
        LOG.debug("showCallingTipActionUI " + show + " " + code + " " + data);
        if (useTelephoneButton == null) {
            useTelephoneButton = (TextView) ((ViewStub) findViewById(R.id.fab_use_telephone)).inflate();
        }
        if (show) {
            useTelephoneButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.btn_telephone), null, null);
            useTelephoneButton.setText(R.string.label_use_telephone);
            useTelephoneButton.setOnClickListener(new SwitchToTelephoneClickListener(this, rootView));
            bounce(useTelephoneButton);
        }
        useTelephoneButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (useAlnerexOutButton == null) {
            useAlnerexOutButton = (TextView) ((ViewStub) findViewById(R.id.fab_use_alnerex_out)).inflate();
        }
        boolean showAlnerexOut = show && RateTable.getRate() > 0.0;
        if (showAlnerexOut) {
            useAlnerexOutButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.btn_alnerex_out_s), null, null);
            useAlnerexOutButton.setText(R.string.label_use_alnerex_out);
            useAlnerexOutButton.setOnClickListener(new SwitchToAlnerexOutClickListener(this, rootView, data));
            bounce(useAlnerexOutButton);
        }
        useAlnerexOutButton.setVisibility(showAlnerexOut ? View.VISIBLE : View.INVISIBLE);
        showCallPeerTip(showAlnerexOut, code);
    }

    /**
     * large picks the full-size or small icon; with a rate of 0 or below, the icon and label
     * change to the out-of-balance versions.
     */
    private void setupAlnerexOutButton(boolean large, BKTextView label, ImageView icon) {
        int textRes;
        if (RateTable.getRate() <= 0.0) {
            icon.setImageResource(large ? R.drawable.btn_alnerex_out_no : R.drawable.btn_alnerex_out_no_s);
            textRes = R.string.label_use_alnerex_out_but_out_of_balance;
        } else {
            icon.setImageResource(large ? R.drawable.btn_alnerex_out : R.drawable.btn_alnerex_out_s);
            textRes = R.string.label_use_alnerex_out;
        }
        label.setText(textRes);
    }

    /**
     * Receives either two values (network icon and traffic) or five (adding the time-left icon,
     * time left and balance), as built by core event 37. The panel and the list header are each
     * created once and reused.
     */
    private void showCallTraffic(Integer... values) {
        if (trafficPanel == null) {
            trafficPanel = (CallTrafficPanel) ((ViewStub) findViewById(R.id.call_traffic_ui)).inflate();
            trafficPanel.setPanelVisible(true);
        }
        trafficPanel.updateTraffic(values);
        if (listHeader == null) {
            listHeader = getLayoutInflater().inflate(R.layout.chat_msg_list_header, null);
            messageList.addHeaderView(listHeader);
        }
    }

    /**
     * eventData[0] is the started or joined Session. The meetup focus count rises only when the
     * page had no meetup, since serializeInitData already counted a known one. A new meetup then
     * loads members, meetup and messages (10000, 10006, 10005); a known one reloads members and
     * meetup only (10000, 10006).
     */
    private void onActionSuccess(Object... eventData) {
        boolean hadMeetup = !PhoneUtils.isBlank(meetupId);
        Session started = (Session) eventData[0];
        meetupId = started.getMeetupId();
        if (!hadMeetup) {
            getAppThread().updateFocusCount(meetupId, true);
        }
        getAppThread().updateFocusCount(started.getSessionId(), true);
        switchUIToActive(eventData);
        LOG.info("onActionSuccess " + callState + " " + meetupId + " " + hadMeetup);
        if (!PhoneUtils.isBlank(meetupId)) {
            getBkInterface().subscribeMeetup(getEventTypeId(), meetupId);
            int lastAction = 10006;
            if (!hadMeetup) {
                sendWorkerMessage(10000, meetupId);
                sendWorkerMessage(10006, meetupId);
                lastAction = 10005;
            } else {
                sendWorkerMessage(10000, meetupId);
            }
            sendWorkerMessage(lastAction, meetupId);
        }
    }

    /**
     * Returns false when no call is starting or running, so onClickFab can go on to start one.
     * Invited and pending uids are joined into one array and asked to leave; for example invited
     * {7, 9} and pending {12} give [7, 9, 12].
     */
    private boolean stopCurrentCall(cc.alnerex.core.Session activeCall, int pageId, boolean switching) {
        int state = callState;
        if (state != 2 && state != 1) {
            return false;
        }
        if (activeCall != null) {
            // cancel the invitations that are still pending
            int[] inviting = IntArrays.toPrimitive(activeCall.getInvitedMap().keySet().toArray(new Integer[0]));
            int[] pending = IntArrays.toPrimitive(activeCall.getPending().toArray(new Integer[0]));
            int[] uids = new int[inviting.length + pending.length];
            System.arraycopy(inviting, 0, uids, 0, inviting.length);
            System.arraycopy(pending, 0, uids, inviting.length, pending.length);
            if (uids.length > 0) {
                getAppThread().askPstnUsersToLeave(-99, activeCall.getSessionId(), uids);
            }
        }
        // Without a page session the meetup's session is marked ended by time and the page closes.
        if (session == null) {
            try {
                getBkInterface().getSessionService().markSessionEnded(System.currentTimeMillis(), meetupId);
            } catch (RemoteException e) {
                LOG.warn(Log.getStackTraceString(e));
            }
            closePage();
            return true;
        }
        getAppThread().leaveSession(pageId, session.getSessionId(), switching);
        // When you created a one-to-one call that never reported isNew, the session is stored with
        // flag 5.
        if (session.getCreator() == getCallSession().getUid() && isOneToOne() && activeCall != null && !activeCall.isNew()) {
            MeetupDataHelper.updateSessionFlag(session.getSessionId(), 5);
        }
        return true;
    }

    /**
     * Also true for an empty list, which onClickFab then treats as the group-call case.
     */
    private boolean noMemberRegistered(ArrayList<? extends Follower> list) {
        for (Follower follower : list) {
            if (follower.getRegStatus() == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Index 1 is the first member after yourself, given the order set in serializeInitData and
     * doRetrieveMembersAndRender.
     */
    private Participant firstCallee() {
        Participant callee = members.get(1);
        LOG.debug("firstCallee " + callee);
        return callee;
    }

    /**
     * Removes yourself by equality, so only the first entry equal to getCallSession() is dropped.
     */
    private ArrayList<? extends Follower> getOtherMembers() {
        // Works on a copy, so the dock list itself keeps your entry.
        ArrayList list = new ArrayList<>();
        list.addAll(members.getItems());
        list.remove(getCallSession());
        return list;
    }

    private int getMemberCount() {
        return members.size();
    }

    /**
     * Clears every member's call state and redraws the dock; used when a call ends.
     */
    private void resetMemberStates() {
        for (Participant participant : members.getItems()) {
            participant.reset();
        }
        memberAdapter.notifyDataSetChanged();
    }

    private void bounceMeetupName() {
        bounce(findViewById(R.id.meetup_name));
    }

    /**
     * Returns true when it opened the rating screen. The other members and the duration are read
     * before session is cleared and clearSessionTimer empties the map. Rating needs a duration
     * above 60 s (60,000 ms gives none, 61,000 ms gives one), no readiness check pending, a base
     * activity other than ActivityReadinessCheck, and pageClosing.
     */
    private boolean endSessionUI() {
        Session ended = session;
        boolean showRating = false;
        if (ended == null) {
            return false;
        }
        boolean bound = ready;
        boolean rate = true;
        // serviceGone is true only when the backend is unbound and there is no app thread; focus
        // counts and the home notice are then skipped.
        boolean serviceGone = !bound && getAppThread() == null;
        if (!serviceGone) {
            getAppThread().updateFocusCount(session.getMeetupId(), false);
            getAppThread().updateFocusCount(session.getSessionId(), false);
        }
        String endedSessionId = session.getSessionId();
        ArrayList memberList;
        if (members != null) {
            memberList = getOtherMembers();
        } else {
            memberList = null;
        }
        // session and callState are reset before updateCallStateUI so the idle controls are drawn.
        session = null;
        callState = 0;
        memberAdapter.setContactState(null);
        Map<String, Long> durations = this.sessionDurations;
        Long duration = durations == null ? null : durations.get(endedSessionId);
        if (duration == null) {
            LOG.warn("can not find this session in timer " + endedSessionId);
            rate = false;
        } else if (duration <= 60000L) {
            rate = false;
        }
        updateCallStateUI(endedSessionId);
        resetMemberStates();
        clearSessionTimer();
        if (ready && getAppThread().isReadinessCheckPending()) {
            rate = false;
        }
        if (PhoneUtils.equalsNullSafe(getBaseActivityName(), ActivityReadinessCheck.class.getName())) {
            rate = false;
        }
        if (pageClosing) {
            showRating = rate;
        }
        if (showRating) {
            Intent intent = new Intent(this, ActivityRatingCall.class);
            intent.putExtra("session_id", endedSessionId);
            intent.putExtra("meetup_id", meetupId);
            intent.putExtra("bk_balance", balance);
            intent.putExtra("call_type", callType);
            intent.putExtra("call_traffic", callTraffic);
            intent.putExtra("call_duration", duration);
            intent.putExtra("network_type", networkType);
            if (memberList != null) {
                intent.putExtra("meetup_members", memberList);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
        }
        if (!serviceGone) {
            getAppThread().notifyUiWithPayload(UiConstants.HomeActivityTag.TAG, 100, null);
        }
        return showRating;
    }

    /**
     * Each control gets color feedback while it is touched: grey for the header controls, deep
     * grey for send.
     */
    private void setupTouchFeedback() {
        View backAndName = findViewById(R.id.back_and_name);
        backAndName.setOnTouchListener(new ColorTouchListener(backAndName, getColorRes(R.color.grey)));
        View editName = findViewById(R.id.edit_name);
        editName.setOnTouchListener(new ColorTouchListener(editName, getColorRes(R.color.grey)));
        View send = findViewById(R.id.message_input_send);
        send.setOnTouchListener(new ColorTouchListener(send, getColorRes(R.color.deep_grey)));
    }

    /**
     * The result returns to onActivityResult under REQUEST_CODE_PROFILE_ADDING_MEMBER.
     */
    private void prepareAddCallMember() {
        Intent intent = new Intent(this, ActivityContact.class);
        intent.putExtra("existed_members", getExistingMembers());
        startActivityForResult(intent, REQUEST_CODE_PROFILE_ADDING_MEMBER);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
    }

    /**
     * Same red bar and ten-second hide as showCallPeerTip, with the bad-quality text.
     */
    private void showNetworkQualityBad() {
        Future running = this.tipFuture;
        if (running != null && !running.isDone() && !this.tipFuture.isCancelled()) {
            this.tipFuture.cancel(true);
        }
        final View indicator = findViewById(R.id.serious_info_indicator);
        TextView tip = (TextView) indicator.findViewById(R.id.serious_info_tip);
        View line = indicator.findViewById(R.id.network_line);
        final View shadow = findViewById(R.id.header_shadow);
        indicator.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);
        tip.setText(R.string.msg_network_quality_bad);
        tip.setTextColor(getColorRes(R.color.new_theme_red));
        line.setBackgroundResource(R.color.new_theme_red);
        this.tipFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indicator.setVisibility(View.GONE);
                        shadow.setVisibility(View.GONE);
                    }
                });
            }
        }, 10L, TimeUnit.SECONDS);
    }

    /**
     * The spring maps 0..1 to a scale of 1..0.5: moving to 1 shrinks the view, and after 40 ms
     * moving back to 0 restores it. For example a spring value of 0.5 gives a scale of 0.75. The
     * wait runs on a new thread so the caller is not blocked.
     */
    private void bounce(final View target) {
        final Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(new SpringConfig(800.0, 20.0));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring updated) {
                float scale = (float) SpringUtil.mapValueFromRangeToRange(updated.getCurrentValue(), 0.0, 1.0, 1.0, 0.5);
                target.setScaleX(scale);
                target.setScaleY(scale);
            }
        });
        spring.setEndValue(1.0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(40L);
                } catch (Exception e) {}
                spring.setEndValue(0.0);
            }
        }).start();
    }

    /**
     * Needs an active call with at least one user; it hands the call to the dock adapter and sets
     * the mute icon from your own entry.
     */
    private void updateCallUI(cc.alnerex.core.Session activeCall) {
        if (activeCall != null && activeCall.getUsers(true).size() != 0) {
            memberAdapter.setContactState(activeCall);
            Participant self = activeCall.getCurrentUser();
            ((ImageView) findViewById(R.id.action_mute))
                    .setImageDrawable(getResources().getDrawable(self.isMuted() ? R.drawable.btn_meetuppage_mute_blue
                    : R.drawable.btn_meetuppage_mute));
            return;
        }
        LOG.warn("call session stopped, ignore updating ui");
    }

    /**
     * Worker message 10002. Each matched uid is removed from the change list too, so every uid
     * removes at most one member and later members are compared only against uids not yet matched.
     */
    private void doRemoveMembersAndRender(final KeyedList<String, Integer> change) {
        LOG.debug("doRemoveMembersAndRender start");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Iterator<Participant> iterator = members.iterator();
                while (iterator.hasNext()) {
                    int uid = iterator.next().getUid();
                    Iterator<Integer> removed = change.getValues().iterator();
                    while (removed.hasNext()) {
                        if (uid == removed.next().intValue()) {
                            removed.remove();
                            iterator.remove();
                            break;
                        }
                    }
                }
                memberAdapter.notifyDataSetChanged();
                memberRefresher.trigger();
                LOG.debug("doRemoveMembersAndRender rendering");
            }
        });
    }

    /**
     * With another call active, the user must confirm the switch, and handleAction then leaves
     * that call or stops the echo test. Otherwise a session is created for this meetup with the
     * pending contacts and the given PSTN uids.
     */
    private void startCall(ArrayList<Integer> pstnUids) {
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        if (activeCall != null) {
            // Comparing the active meetup with Constants.logTag picks the confirmation text for
            // stopping an echo test.
            boolean echo = PhoneUtils.equalsNullSafe(activeCall.getMeetupId(), Constants.logTag);
            Bundle args = new Bundle();
            args.putString("current_session", activeCall.getSessionId());
            args.putString("current_meetup", activeCall.getMeetupId());
            presentDialog("confirm_switch_call", null,
                    getString(echo ? R.string.confirm_switch_stop_echo_start : R.string.confirm_switch_start),
                    false, false, args);
        } else {
            callState = 2;
            getAppThread().createSessionWithMeetup(getEventTypeId(), meetupId, (ArrayList) pendingContacts, pstnUids);
            updateCallStateUI(null);
        }
    }

    /**
     * Does nothing until the backend is bound; onStateChanged calls it again then. A starting call
     * (state 2) is not subscribed here because onActionSuccess subscribes once the call starts.
     * Message 10008 then checks for unread messages to pull.
     */
    private void subscribeMeetup(ArrayList<Follower> members, String lastMeetupId) {
        if (ready) {
            loadMeetupAndCall(members, lastMeetupId);
            if (callState != 2 && meetupId != null) {
                LOG.warn("subscribeMeetup " + callState + " " + meetupId);
                getBkInterface().subscribeMeetup(getEventTypeId(), meetupId);
            }
            sendEmptyWorkerMessage(10008);
        }
    }

    /**
     * Called from the scheduler thread, so the update hops to the UI thread. When no call is
     * running, the timer is stopped there; its duration stays for endSessionUI, which clears it.
     */
    private void postDurationUpdate(final Map<String, Long> durations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getBkInterface() != null && getBkInterface().getAccount() != null) {
                    updateDurationTimer(durations);
                } else if (timerFuture != null) {
                    timerFuture.cancel(true);
                }
            }
        });
    }

    /**
     * Starts the worker thread first, since the loads posted later need it. Builds the message
     * list and adapter, and the dock backed by members.getItems(), so a dock redraw after any
     * change to members shows it. Finally it draws the call state from serializeInitData and
     * registers for events.
     */
    private void initializeUI(boolean oneToOne) {
        startWorkerThread("ChatThread");
        messageList = (BKExpandableListView) findViewById(R.id.chat_message_list);
        LayoutInflater inflater = getLayoutInflater();
        String noSessionId = null;
        View footer = inflater.inflate(R.layout.footer_placeholder, null);
        messageList.addFooterView(footer);
        messages = new ArrayList<>();
        messageAdapter = new ChatAdapter(this, messageList, messages, oneToOne);
        fab = (ImageView) findViewById(R.id.fab);
        messageInput = (EditText) findViewById(R.id.message_input);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        // Both limits at Integer.MAX_VALUE, so the member list has no practical size limit.
        members = new PagedList<>(Integer.MAX_VALUE, Integer.MAX_VALUE);
        memberRefresher = new Debouncer();
        memberRefresher.setCallback(new Callback() {
            @Override
            public void onTrigger() {
                checkAndShowCallStatus(findViewById(R.id.call_action_bar));
            }
        });
        ChatDockAdapter.DockItemListener dockListener = new ChatDockAdapter.DockItemListener() {
            @Override
            public void onAddClicked() {
                prepareAddCallMember();
            }

            @Override
            public void onItemClicked(int position) {
                LOG.debug("BKACT onMemberClicked " + position);
                Participant user = members.get(position);
                int uid = user.getUid();
                cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
                // A member counts as left when the active call is in this meetup and its invited
                // map holds 1 for that uid; the profile then hides the call actions.
                boolean left = activeCall != null && PhoneUtils.equalsNullSafe(activeCall.getMeetupId(), meetupId)
                        && activeCall.getInvitedMap().containsKey(uid)
                        && ((Integer) activeCall.getInvitedMap().get(Integer.valueOf(uid))).intValue() == 1;
                showContactPanel(user, left);
            }
        };
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(0, 0, 0, 0, 0);
        list.addItemDecoration(decoration);
        memberAdapter = new ChatDockAdapter(this, members.getItems(), decoration, dockListener);
        list.setAdapter(memberAdapter);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        memberAdapter.notifyDataSetChanged();
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // When scrolling stops, voice and volume updates are passed on only for the
                // visible dock positions, clamped to the list end. For example, positions 2 to 5
                // give four uids.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // filter the updates to the visible members
                    LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                    int min = layoutManager.findFirstVisibleItemPosition();
                    int max = Math.min(layoutManager.findLastVisibleItemPosition(), members.size() - 1);
                    LOG.debug("onScrollStateChanged " + min + " " + max + " " + members.size());
                    // An empty dock sends no update; min and max from the layout manager assume at
                    // least one item.
                    if (members.size() > 0) {
                        int[] ids = new int[max - min + 1];
                        for (int i = min; i <= max; i++) {
                            ids[i - min] = members.get(i).getUid();
                        }
                        getAppThread().setActiveObject(ids);
                    }
                }
            }
        });
        Session current = session;
        // noSessionId is always null, so updateCallStateUI gets null when no session was found.
        updateCallStateUI(current != null ? current.getSessionId() : noSessionId);
        watchKeyboard();
        registerEventCallback2(CHAT_EVENTS);
        initMessageList();
        setupTouchFeedback();
    }

    /**
     * The join or start succeeded: the page becomes the active call, draws it, and starts the
     * duration timer if the call reports isNew.
     */
    private void switchUIToActive(Object... eventData) {
        LOG.debug("switchUIToActive " + eventData);
        session = (Session) eventData[0];
        sessionEnded = false;
        callState = 1;
        updateCallStateUI(session.getSessionId());
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        updateCallUI(activeCall);
        startSessionTimerIfNeeded(activeCall);
    }

    /**
     * Worker message 10009. Each invitee is tagged with this meetup before wrapping, and the new
     * members go after the existing ones.
     */
    private void insertNewInvitee(List<Follower> invitees) {
        final List<Participant> participants = new ArrayList<>(invitees.size());
        for (Follower invitee : invitees) {
            invitee.setMeetupId(meetupId);
            participants.add(new Participant(getAccountId(), invitee));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                members.insertAll(participants);
                memberAdapter.notifyDataSetChanged();
                memberRefresher.trigger();
                LOG.debug("doInsertNewInvitee render");
            }
        });
    }

    /**
     * Worker message 10007 with "messageIds" and an optional "sessionIds". On the UI thread,
     * sessions and loose messages are placed by time: before the first later entry when they are
     * older than the last entry, otherwise appended. A message whose open session group is found
     * goes into that group's children if it is expanded, or queues the session for a 10004 reload
     * if collapsed.
     */
    private void doRetrieveNewMessagesAndRender(Map<String, String> ids) {
        String messageIds = ids.get("messageIds");
        String sessionIds = ids.get("sessionIds");
        final List<String> sessionsToReload = new ArrayList<>();
        final List sessionEntries = PhoneUtils.isBlank(sessionIds) ? null
                : MeetupDataHelper.getSessionsAsHistory(getCallSession(), meetupId, sessionIds);
        final List messageEntries = MessageDao.queryChatItems(meetupId, messageIds);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                int last = messages.isEmpty() ? -1 : messages.size() - 1;
                if (sessionEntries != null) {
                    for (ChatEntry entry : (List<ChatEntry>) sessionEntries) {
                        long time = entry.getTimestamp();
                        try {
                            // last is -1 only for an empty list, so the entry becomes the first
                            // item.
                            if (last == -1) {
                                messages.add(0, entry);
                            } else if (time < messages.get(last).getTimestamp()) {
                                // insert before the first later entry, keeping the list sorted by time
                                for (int i = last; i >= 0; i--) {
                                    // Walks back to the slot whose earlier neighbour is not later;
                                    // for example timestamps [100, 200, 300] and a new 250 stop at
                                    // i = 2 and give [100, 200, 250, 300].
                                    if (time < messages.get(i).getTimestamp()
                                            && (i == 0 || time >= messages.get(i - 1).getTimestamp())) {
                                        messages.add(i, entry);
                                        last = i;
                                        break;
                                    }
                                }
                                continue;
                            } else {
                                messages.add(entry);
                            }
                            last = messages.size() - 1;
                        } finally {
                            // The finally block expands the group just placed, also on the
                            // continue path that inserted it in the middle.
                            messageList.expandGroup(last);
                        }
                    }
                    // Inserts can move last, so it is reset to the end before the messages are
                    // placed.
                    last = messages.isEmpty() ? -1 : messages.size() - 1;
                }
                for (ChatEntry entry : (List<ChatEntry>) messageEntries) {
                    Message2 message = (Message2) entry.getPayload();
                    long time = message.getServerTime();
                    String messageSessionId = message.getSessionId();
                    Session messageSession;
                    // A session with status 1 counts as closed, and its messages go into the
                    // top-level list.
                    boolean closedSession = !PhoneUtils.isBlank(messageSessionId)
                            && (messageSession = MeetupDataHelper.getSessionById(messageSessionId)) != null
                            && messageSession.getStatus() == 1;
                    if (!PhoneUtils.isBlank(messageSessionId) && !closedSession) {
                        // the message belongs to a session group
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (messages.get(i) instanceof ChatEntryGroup && messages.get(i).getPayload() instanceof Session) {
                                ChatEntryGroup group = (ChatEntryGroup) messages.get(i);
                                if (((Session) group.getPayload()).getSessionId().equals(messageSessionId)) {
                                    if (messageList.isGroupExpanded(i)) {
                                        List<ChatEntry> children = group.children;
                                        if (children.size() > 1) {
                                            boolean append = false;
                                            // For example children at [10, 20, 30] and a message
                                            // at 25: j = 2 gives 25 < 30 and 25 >= 20, so it is
                                            // inserted at 2; a message at 35 sets append and goes
                                            // to the end.
                                            for (int j = children.size() - 1; j >= 0; j--) {
                                                long childTime = children.get(j).getTimestamp();
                                                long previousTime = j != 0 ? children.get(j - 1).getTimestamp() : 0L;
                                                if (time >= childTime) {
                                                    append = true;
                                                    break;
                                                }
                                                if (time < childTime && time >= previousTime) {
                                                    children.add(j, entry);
                                                    break;
                                                }
                                            }
                                            if (append) {
                                                children.add(entry);
                                            }
                                        } else if (children.size() == 1 && time < children.get(0).getTimestamp()) {
                                            children.add(0, entry);
                                        } else {
                                            children.add(entry);
                                        }
                                    } else if (!sessionsToReload.contains(messageSessionId)) {
                                        sessionsToReload.add(messageSessionId);
                                    }
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    if (last == -1) {
                        messages.add(0, entry);
                    } else if (time < messages.get(last).getTimestamp()) {
                        for (int i = last; i >= 0; i--) {
                            if (time < messages.get(i).getTimestamp()
                                    && (i == 0 || time >= messages.get(i - 1).getTimestamp())) {
                                messages.add(i, entry);
                                last = i;
                                break;
                            }
                        }
                        continue;
                    } else {
                        messages.add(entry);
                    }
                    last = messages.size() - 1;
                }
                // Headers are recomputed from the end only when messages arrived. Groups relink
                // their children; every other entry compares with the one before it, and index 0
                // always shows its header.
                if (!messageEntries.isEmpty()) {
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ChatEntry entry = messages.get(i);
                        if (entry.getType() == 0) {
                            linkChildren(((ChatEntryGroup) entry).children);
                        } else {
                            if (i == 0) {
                                entry.setShowHeader(true);
                                break;
                            }
                            entry.updateHeader(messages.get(i - 1));
                        }
                    }
                }
                messageAdapter.notifyDataSetChanged();
                messageList.setSelection(messages.size() - 1);
                // Collapsed groups that received messages reload here, after the list is redrawn.
                for (String reloadId : sessionsToReload) {
                    sendWorkerMessage(10004, reloadId);
                }
            }
        });
    }

    /**
     * Hiding acts only when the overlay currently holds the hold view, so a profile or calling
     * menu stays open.
     */
    private void showCallOnHoldUIIfNeed(boolean show) {
        if (show) {
            if (rootView == null) {
                rootView = (ViewGroup) ((ViewStub) findViewById(R.id.blurred_dialog)).inflate();
            }
            if (rootView.getTag() != KIND_THREE) {
                rootView.setVisibility(View.GONE);
                rootView.removeAllViews();
                rootView.setTag(KIND_THREE);
            }
            if (rootView.getChildCount() == 0) {
                getLayoutInflater().inflate(R.layout.call_holding_ui, rootView);
            }
            if (rootView.getVisibility() != View.VISIBLE) {
                blurBackground();
            }
            rootView.setVisibility(View.VISIBLE);
        } else if (rootView != null && rootView.getTag() == KIND_THREE) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * When either network is the data network, the other one gets the wifi prefix; for example
     * "Home" to data reads "<prefix> Home" to data. It uses the same ten-second bar as the other
     * tips, in blue.
     */
    private void showNetworkSwitchTip(String from, String to) {
        String dataNetwork = getString(R.string.data_network_name);
        if (PhoneUtils.equalsNullSafe(from, dataNetwork) || PhoneUtils.equalsNullSafe(to, dataNetwork)) {
            if (!PhoneUtils.equalsNullSafe(from, dataNetwork)) {
                from = getString(R.string.wifi_network_prefix) + " " + from;
            }
            if (!PhoneUtils.equalsNullSafe(to, dataNetwork)) {
                to = getString(R.string.wifi_network_prefix) + " " + to;
            }
        }
        String text = getString(R.string.network_switch_tip, from, to);
        Future running = this.tipFuture;
        if (running != null && !running.isDone() && !this.tipFuture.isCancelled()) {
            this.tipFuture.cancel(true);
        }
        final View indicator = findViewById(R.id.serious_info_indicator);
        TextView tip = (TextView) indicator.findViewById(R.id.serious_info_tip);
        View line = indicator.findViewById(R.id.network_line);
        final View shadow = findViewById(R.id.header_shadow);
        indicator.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);
        tip.setText(text);
        tip.setTextColor(getColorRes(R.color.new_theme_blue_b));
        line.setBackgroundResource(R.color.new_theme_blue_b);
        this.tipFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indicator.setVisibility(View.GONE);
                        shadow.setVisibility(View.GONE);
                    }
                });
            }
        }, 10L, TimeUnit.SECONDS);
    }

    /**
     * Walks backwards so each child compares with the one before it; the first child always shows
     * its header. A session group among children throws, since groups do not nest.
     */
    private void linkChildren(List<ChatEntry> children) {
        for (int i = children.size() - 1; i >= 0; i--) {
            ChatEntry entry = children.get(i);
            if (entry.getType() == 0) {
                throw new RuntimeException("should not contain session summary in children list");
            }
            if (i == 0) {
                entry.setShowHeader(true);
                break;
            }
            entry.updateHeader(children.get(i - 1));
        }
    }

    /**
     * A show request while the keypad is already shown falls to the hide branch, so onActionInput
     * toggles the keypad.
     */
    private void showOrHideKeypadUIIfNeed(boolean on) {
        if (on && !keypadShown) {
            if (keypad == null) {
                keypad = (KeypadUI) ((ViewStub) findViewById(R.id.keypad_ui)).inflate();
            }
            keypad.setKeypadShown(true, this);
            keypadShown = true;
        } else {
            if (keypad != null) {
                keypad.setKeypadShown(false);
            }
            keypadShown = false;
        }
    }

    /**
     * State 1 shows the call action bar, state 0 shows the input box unless this is a system
     * meetup, and other states (2 and -1) show only the end-call fab. The currentSessionId
     * argument does not affect what is drawn.
     */
    private void updateCallStateUI(String currentSessionId) {
        if (callState == 1) {
            fab.setImageResource(R.drawable.btn_endcall);
            findViewById(R.id.call_action_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.input_container).setVisibility(View.GONE);
            memberRefresher.trigger();
        } else if (callState == 0) {
            fab.setImageResource(R.drawable.btn_call);
            findViewById(R.id.call_action_bar).setVisibility(View.GONE);
            findViewById(R.id.input_container).setVisibility(isSystemMeetup() ? View.GONE : View.VISIBLE);
        } else {
            fab.setImageResource(R.drawable.btn_endcall);
            findViewById(R.id.call_action_bar).setVisibility(View.GONE);
            findViewById(R.id.input_container).setVisibility(View.GONE);
        }
        memberAdapter.notifyDataSetChanged();
        if (callState == 2) {
            keepScreenOn();
        } else if (callState == 0) {
            clearScreenFlags();
        }
    }

    /**
     * Worker message 10000: loads followers with status at or above -12, puts yourself at index 0
     * and hands the list to doMergeMembers.
     */
    private void doRetrieveMembersAndRender(String targetMeetupId) {
        LOG.debug("doRetrieveMembersAndRender start");
        ArrayList list = MeetupDataHelper.getFollowersByStatus(targetMeetupId, ">=", -12);
        list.add(0, getCallSession());
        doMergeMembers(targetMeetupId, list);
        LOG.debug("doRetrieveMembersAndRender end " + list.size());
    }

    /**
     * Worker message 10004: loads up to 100 messages of one session from the start and finds its
     * group index before moving to the UI thread. When no group matches, nothing changes.
     */
    private void doRetrieveSessionAndRender(String targetSessionId) {
        final List loaded = MeetupDataHelper.getMessagesHistory(targetSessionId, 0L, 100, false);
        ChatEntryGroup found = null;
        int index = 0;
        for (; index < messages.size(); index++) {
            ChatEntry entry = messages.get(index);
            if (entry instanceof ChatEntryGroup && entry.getPayload() instanceof Session
                    && ((Session) entry.getPayload()).getSessionId().equals(targetSessionId)) {
                found = (ChatEntryGroup) entry;
                break;
            }
        }
        LOG.debug("doRetrieveSessionAndRender " + index + " " + targetSessionId + " " + loaded.size());
        final ChatEntryGroup group = found;
        final int groupIndex = index;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (group != null) {
                    group.children.clear();
                    group.children.addAll(loaded);
                    // The group id becomes the child count, which the group click handler checks
                    // before loading a session.
                    group.setGroupId(loaded.size());
                    // Collapsing and expanding makes the list redraw the new children.
                    messageList.collapseGroup(groupIndex);
                    messageList.expandGroup(groupIndex);
                    if (!loaded.isEmpty()) {
                        messageList.setSelectedChild(groupIndex, group.children.size() - 1, false);
                    } else {
                        messageList.setSelectedGroup(groupIndex);
                    }
                    messageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Worker message 10006: sets the title and favorite icon. The dock adapter is expanded only
     * when the meetup is neither a system meetup nor one whose members carry a uid, as checked by
     * AvatarUtils.hasUid.
     */
    private void doRetrieveMeetupAndRender(String targetMeetupId) {
        final Meetup meetup = MeetupDataHelper.getMeetupById(targetMeetupId);
        LOG.debug("doRetrieveMeetupAndRender " + targetMeetupId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                String name = MeetupDataHelper.getMeetupDisplayName(getAccountId(), meetup, members.getItems());
                ((TextView) findViewById(R.id.meetup_name)).setText(name);
                ImageView favorite = (ImageView) findViewById(R.id.favorite);
                int favoriteIcon;
                if (meetup.getFavourite() == 1) {
                    favoriteIcon = R.drawable.btn_meetup_favorites_yellow;
                } else {
                    favoriteIcon = R.drawable.btn_meetup_favorites_gray;
                }
                favorite.setImageDrawable(getResources().getDrawable(favoriteIcon));
                boolean addable = isSystemMeetup() || AvatarUtils.hasUid(members.getItems());
                memberAdapter.setExpanded(!addable);
            }
        });
    }

    /**
     * State 0 hides the indicator, 1 spins it without end, and 2 shows the alarm icon after a
     * failed pull.
     */
    private void showPullingState(int state) {
        ImageView indicator = (ImageView) findViewById(R.id.pulling_rotate);
        switch (state) {
            case 0:
                indicator.clearAnimation();
                indicator.setVisibility(View.GONE);
                break;
            case 1: {
                indicator.setImageResource(R.drawable.loading_blue);
                indicator.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
                animation.setRepeatCount(Animation.INFINITE);
                indicator.startAnimation(animation);
                break;
            }
            case 2:
                indicator.clearAnimation();
                indicator.setImageResource(R.drawable.ic_ac_alarm);
                indicator.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The keypad's collapse request hides it through the same path as other hides.
     */
    @Override
    public void onCollapse() {
        showOrHideKeypadUIIfNeed(false);
    }

    /**
     * Sends the key as DTMF to the first callee only, in the current session.
     */
    @Override
    public void onDigit(char key) {
        int[] uids = {firstCallee().getUid()};
        getAppThread().sendDtmf(session.getSessionId(), uids, String.valueOf(key));
    }

    /**
     * Code 1 is ignored. A failed bind closes the page only if a call was starting or running. A
     * successful bind either runs a normal subscribe or replays the intent saved in pendingJoin.
     */
    @Override
    public void onStateChanged(int code, boolean success) {
        super.onStateChanged(code, success);
        if (code == 1) {
            LOG.info("do not handle bound from process " + code);
            return;
        }
        if (isFinishing()) {
            LOG.warn(ActivityChat.class.getSimpleName() + " is finishing, stop updating ui...");
            return;
        }
        if (!success) {
            if (callState != 0) {
                closePage();
                goHomeIfNeeded();
            }
            return;
        }
        PendingJoin pending = pendingJoin;
        if (pending == null) {
            subscribeMeetup(null, null);
        } else {
            handleNewIntent(pending.meetupId, pendingJoin.sessionId, pendingJoin.members);
        }
    }

    /**
     * Resend deletes the stored copy, by row id when it is positive and otherwise by server time,
     * status and body; it refreshes the group or removes the top-level entry, then sends a new
     * message with the current server time and status 0. The dialog is committed allowing state
     * loss, so a long press just before the page saves state does not throw.
     */
    @Override
    public void onMessageLongClick(final ChatEntry group, ChatEntry item) {
        final Message2 message = (Message2) item.getPayload();
        MessageOptionDialog dialog = MessageOptionDialog.newInstance(this, new MessageOptionDialog.MessageOptionListener() {
            @Override
            public void onResend() {
                if (message.getRowId() > 0L) {
                    MessageDao.deleteMessageById(message.getRowId(), MessageDao.isInRange(message.getType()));
                } else {
                    MessageDao.deleteMessage(message.getServerTime(), message.getStatus(), message.getBody());
                }
                if (group instanceof ChatEntryGroup) {
                    Session groupSession = (Session) group.getPayload();
                    sendWorkerMessage(10004, groupSession.getSessionId());
                } else {
                    messages.remove(group);
                    messageAdapter.notifyDataSetChanged();
                }
                Message2 resent = new Message2(session == null ? null : session.getSessionId(), message.getMeetupId(),
                        getBkInterface().getServerTime(), getAccountId(), message.getType(), message.getBody(), 0);
                getAppThread().sendMessage(getEventTypeId(), resent);
            }

            @Override
            public void onCopy() {
                ((ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(UiConstants.MESSAGE_CONTENT_ACTION, message.getBody()));
            }

            @Override
            public void onDelete() {
                if (message.getRowId() > 0L) {
                    MessageDao.deleteMessageById(message.getRowId(), MessageDao.isInRange(message.getType()));
                } else {
                    MessageDao.deleteMessage(message.getServerTime(), message.getStatus(), message.getBody());
                }
                if (group instanceof ChatEntryGroup) {
                    Session groupSession = (Session) group.getPayload();
                    sendWorkerMessage(10004, groupSession.getSessionId());
                } else {
                    messages.remove(group);
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }, message.getStatus());
        dialog.setCancelable(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "show_message_option_dialog");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onEditCancel(String tag) {
        LOG.debug("onDialogCancelled " + tag);
    }

    /**
     * Positive dialog answers. A plain switch leaves the other call or stops the echo test, then
     * creates this meetup's call. A "leave_and_join" switch leaves the other call, first
     * signalling its meetup with type 3 when it has more than one follower at status -11 or above,
     * and then falls through to join this page's session at the end.
     */
    @Override
    public void handleAction(String tag, Bundle args) {
        super.handleAction(tag, args);
        LOG.debug("BKACT onPositiveClick " + tag + " " + args);
        if ("confirm_switch_call".equals(tag)) {
            if (checkConnectionAndNotify()) {
                return;
            }
            String currentSession = args.getString("current_session");
            String currentMeetup = args.getString("current_meetup");
            boolean echo = PhoneUtils.equalsNullSafe(currentMeetup, Constants.logTag);
            if (!args.getBoolean("leave_and_join")) {
                if (echo) {
                    getAppThread().stopEchoTest(getEventTypeId());
                } else {
                    getAppThread().leaveSession(getEventTypeId(), currentSession, true);
                }
                callState = 2;
                getAppThread().createSessionWithMeetup(getEventTypeId(), meetupId, (ArrayList) pendingContacts, null);
                updateCallStateUI(null);
                return;
            }
            if (echo) {
                getAppThread().stopEchoTest(getEventTypeId());
            } else {
                if (MeetupDataHelper.getFollowersByStatus(currentMeetup, ">=", -11).size() > 1) {
                    SignalPayload payload = new SignalPayload(3);
                    getAppThread().notifyMeetup(getEventTypeId(), currentMeetup, JsonUtils.toJson(payload), currentSession);
                }
                getAppThread().leaveSession(-99, currentSession, true);
                LOG.debug("need switch to a new session " + session);
            }
        } else if ("confirm_join_call".equals(tag)) {
            // A join confirmation with args returns without joining; with null args it falls
            // through to the join below.
            if (checkConnectionAndNotify()) {
                closePage();
                return;
            }
            if (args != null) {
                return;
            }
        } else {
            if ("show_fatal_issue_box".equals(tag) || "show_system_call_on_box".equals(tag)) {
                closePage();
                return;
            }
            if ("confirm_out_of_balance".equals(tag)) {
                openBalance();
                return;
            }
            // Both confirmations call startCall again, which starts the call after the balance or
            // group-size question.
            if ("confirm_start_big_group_call".equals(tag) || "confirm_low_balance".equals(tag)) {
                startCall(null);
            }
            return;
        }
        getAppThread().joinSessionWithId(getEventTypeId(), session.getSessionId(), String.valueOf(session.getChannel()));
    }

    /**
     * With a meetup the new name goes to the server; without one it is only shown.
     */
    @Override
    public void onEditConfirm(String tag, String oldText, String text) {
        LOG.debug("onDialogSingleLineTextUpdated " + tag + " " + text);
        if (!PhoneUtils.isBlank(meetupId)) {
            getAppThread().updateMeetupName(getEventTypeId(), meetupId, text);
        } else {
            ((TextView) findViewById(R.id.meetup_name)).setText(text);
        }
    }

    /**
     * Negative dialog answers close the page for a join confirmation or a "leave_and_join" switch;
     * a plain switch and any other tag leave the page as it is.
     */
    @Override
    public void handleSettingsAction(String tag, boolean cancelled, Bundle args) {
        super.handleSettingsAction(tag, cancelled, args);
        LOG.debug("BKACT onNegativeClick " + tag + " " + args);
        if ("confirm_switch_call".equals(tag)) {
            if (!args.getBoolean("leave_and_join")) {
                return;
            }
        } else if (!"confirm_join_call".equals(tag)) {
            return;
        }
        closePage();
    }

    /**
     * Updates the traffic panel and the visible hold panel only when the page session has a
     * duration entry and is also the active call; otherwise nothing is drawn.
     */
    public void updateDurationTimer(Map<String, Long> durations) {
        if (!isFinishing()) {
            Session current = session;
            if (current != null) {
                if (durations.containsKey(current.getSessionId())) {
                    String text = TimeUtils.formatDuration(durations.get(session.getSessionId()).longValue());
                    if (getBkInterface() != null) {
                        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
                        if (activeCall != null && activeCall.getSessionId().equals(session.getSessionId())) {
                            CallTrafficPanel panel = trafficPanel;
                            if (panel != null) {
                                panel.setDurationLabel(text);
                            }
                            CallOnHoldPanel holdPanel = (CallOnHoldPanel) findViewById(R.id.call_on_hold_ui);
                            if (holdPanel != null && holdPanel.getVisibility() == View.VISIBLE) {
                                holdPanel.setDurationText(text);
                            }
                        }
                    }
                }
                return;
            }
        }
        LOG.warn("session has already ended, do not need to update duration timer");
    }

    /**
     * The page closes whether or not the permission was granted; a denial also shows a toast.
     */
    @Override
    protected void onCallPermissionChanged(boolean granted) {
        if (!granted) {
            showShortToast(getString(R.string.label_making_call_privilege_denied_tips_title));
        }
        closePage();
    }

    /**
     * Returns true for every event; a true result from super marks the event as addressed to
     * another page. Most cases turn an event into a worker message or a small UI change for this
     * meetup.
     */
    @Override
    public boolean dispatchEvent(int target, int eventType, Object... obj) {
        if (super.dispatchEvent(target, eventType, obj)) {
            LOG.warn("not for this page " + target + " " + getEventTypeId());
            return true;
        }
        switch (eventType) {
            case 1: {
                // Event 1 is a new chat entry. Session summaries (type 0) are ignored here; they
                // arrive through event 1024.
                ChatEntry entry = (ChatEntry) obj[0];
                if (entry.getType() == 0) {
                    LOG.warn("session data " + entry);
                    return true;
                }
                String entrySessionId = ((Message2) entry.getPayload()).getSessionId();
                if (sessionEnded && !PhoneUtils.isBlank(entrySessionId)) {
                    LOG.warn("session has already ended, do not receiver messages for session " + entrySessionId);
                    return true;
                }
                appendMessageItem(entry);
                return true;
            }
            case 8:
                // Event 8 carries a member change for the meetup: obj[1] equal to 1 removes the
                // listed uids (10002), anything else adds them (10001).
                sendWorkerMessage(((Integer) obj[1]).intValue() == 1 ? 10002 : 10001, obj[0]);
                return true;
            case 16:
                if (((cc.alnerex.core.Message2) obj[0]).code == 104) {
                    closePage();
                }
                return true;
            case 64:
                // Event 64 reports a send result. It finds your own pending message (status 0)
                // with the same server time among entry types 1 to 89; code 200 with a returned
                // message replaces the payload, anything else marks it failed with status -1.
                if (PhoneUtils.equalsNullSafe((String) obj[0], this.meetupId)) {
                    long timestamp = (Long) obj[1];
                    for (ChatEntry entry : messages) {
                        if (entry.getType() > 0 && entry.getType() < 90) {
                            Message2 message = (Message2) entry.getPayload();
                            if (message.getSender() == getAccountId() && message.getStatus() == 0
                                    && message.getServerTime() == timestamp) {
                                int code = (Integer) obj[2];
                                Message2 sent = (Message2) obj[3];
                                if (code == 200 && sent != null) {
                                    entry.withPayload(sent);
                                } else {
                                    message.setStatus(-1);
                                }
                                messageAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 128:
                // Event 128 is the create-session reply: code 200 with the Session, or an error
                // code handled as a failed create.
                LOG.debug("onEvent create session resp " + obj[0].toString() + " " + obj[1]);
                if (!isFinishing()) {
                    if (((Integer) obj[0]).intValue() == 200) {
                        onActionSuccess(new Object[]{obj[1]});
                        return true;
                    }
                    onActionFailed(((Integer) obj[0]).intValue(), false, (Session) obj[1]);
                }
                return true;
            case 1024: {
                // Event 1024 is the ended-session summary. When it matches pendingSessionId, the
                // call ended on purpose and the deferred switch runs instead. For this meetup,
                // loose messages of the ended session are removed and the summary appended, so its
                // messages sit in the group.
                ChatEntry entry = (ChatEntry) obj[0];
                Session endedSession = (Session) entry.getPayload();
                String endedId = endedSession.getSessionId();
                String endedMeetupId = endedSession.getMeetupId();
                String ending = this.pendingSessionId;
                if (ending != null && PhoneUtils.equalsNullSafe(ending, endedId)) {
                    // the call was ended to switch to another way of calling
                    Debouncer gate = this.switchGate;
                    if (gate != null && !gate.isDone()) {
                        this.switchGate.trigger();
                    }
                    return true;
                }
                getAppThread().updateFocusCount(endedMeetupId, false);
                getAppThread().updateFocusCount(endedId, false);
                if (PhoneUtils.equalsNullSafe(endedMeetupId, this.meetupId)) {
                    sessionEnded = true;
                    this.pendingSessionId = null;
                    Iterator<ChatEntry> iterator = messages.iterator();
                    while (iterator.hasNext()) {
                        ChatEntry existing = iterator.next();
                        if (existing.getPayload() instanceof Message2) {
                            Message2 message = (Message2) existing.getPayload();
                            if (!PhoneUtils.isBlank(message.getSessionId()) && endedId.equals(message.getSessionId())) {
                                iterator.remove();
                            }
                        }
                    }
                    messages.add(entry);
                    messageAdapter.notifyDataSetChanged();
                    resetMemberStates();
                    if (finishWhenCallEnds) {
                        closePage();
                        goHomeIfNeeded();
                    }
                }
                return true;
            }
            case 4096: {
                // Event 4096 updates member states. Yourself at index 0 and members in states 3, 4
                // and 6 go back to their index; others move to the end. For example [self, A, B,
                // C] with A in state 2 gives [self, B, C, A], while state 3 keeps A at index 1.
                int[] uids = (int[]) obj[0];
                int state = (Integer) obj[1];
                cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
                if (activeCall != null && PhoneUtils.equalsNullSafe(this.meetupId, activeCall.getMeetupId())) {
                    for (int uid : uids) {
                        Participant updated = activeCall.findUser(uid);
                        Iterator<Participant> iterator = members.iterator();
                        int position = 0;
                        Participant found = null;
                        while (iterator.hasNext()) {
                            Participant candidate = iterator.next();
                            // position ends as the found member's index, taken before it is
                            // removed.
                            position = members.getItems().indexOf(candidate);
                            if (candidate.getUid() != uid) {
                                continue;
                            }
                            if (updated != null) {
                                candidate.copyFrom(updated);
                            } else {
                                candidate.reset();
                                candidate.setStatus(3);
                            }
                            iterator.remove();
                            found = candidate;
                            break;
                        }
                        // yourself (index 0) and members in states 3, 4 and 6 keep their place, the
                        // others move to the end
                        boolean append = position != 0 && state != 3 && state != 4 && state != 6;
                        if (found != null) {
                            if (append) {
                                members.append(found);
                            } else {
                                members.insert(position, found);
                            }
                        }
                    }
                } else {
                    Iterator<Participant> iterator = members.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().reset();
                    }
                }
                updateCallUI(activeCall);
                memberAdapter.notifyDataSetChanged();
                return true;
            }
            case 8192: {
                // Event 8192 is the result of inviting people to the call: success reloads
                // members, failure names the invitees with the error text and code.
                if (((Integer) obj[0]).intValue() == 200) {
                    sendWorkerMessage(10000, this.meetupId);
                    return true;
                }
                String names = MeetupConverter.joinUserNames((List) obj[2], false);
                showShortToast(getString(R.string.inviting_contact_to_call_failed, names, obj[1] + " " + obj[0]));
                return true;
            }
            case 16384:
                // Event 16384 is the join reply: a Session on success, otherwise an error code.
                LOG.debug("onEvent join session resp " + obj[0].toString());
                if (obj[0] instanceof Session) {
                    onActionSuccess(obj);
                    return true;
                }
                onActionFailed(((Integer) obj[0]).intValue(), true, (Session) null);
                return true;
            case 32768: {
                // Event 32768 carries the id of an ended session. For this page's session,
                // pageClosing is set first so endSessionUI may open the rating screen, and the
                // home page opens only when it did not.
                String endedId = (String) obj[0];
                Session current = session;
                if (current != null && PhoneUtils.equalsNullSafe(current.getSessionId(), endedId)) {
                    if (finishWhenCallEnds) {
                        pageClosing = true;
                    }
                    boolean ratingShown = endSessionUI();
                    if (finishWhenCallEnds) {
                        closePage();
                        if (!ratingShown) {
                            goHomeIfNeeded();
                        }
                    }
                    return true;
                }
                LOG.warn("not for current session, ignore it... " + endedId + " " + session);
                return true;
            }
            case 65536:
                // Event 65536 is a meetup update. Its own meetup reloads the title. A one-to-one
                // page whose callee is the single follower of the updated meetup moves to that
                // meetup, shifts the focus counts, and reloads meetup, messages with reset, and
                // members.
                if (obj[0] instanceof MeetupCacheItem) {
                    MeetupCacheItem entry = (MeetupCacheItem) obj[0];
                    LOG.debug("onEvent UI_EVENT_MEETUP_UPDATED " + entry + " " + this.meetupId);
                    String updatedId = entry.getMeetup().getMeetupId();
                    if (PhoneUtils.equalsNullSafe(this.meetupId, updatedId)) {
                        sendWorkerMessage(10006, this.meetupId);
                        return true;
                    }
                    if (entry.getFollowers().size() == 1 && isOneToOne()
                            && ((User) entry.getFollowers().get(0)).getUid() == firstCallee().getUid()) {
                        getAppThread().updateFocusCount(this.meetupId, false);
                        getAppThread().updateFocusCount(updatedId, true);
                        this.meetupId = updatedId;
                        sendWorkerMessage(10006, this.meetupId);
                        sendWorkerMessage(10005, 1, 0, this.meetupId);
                        sendWorkerMessage(10000, this.meetupId);
                        return true;
                    }
                }
                return true;
            case 1048576: {
                // Event 1048576 is the result of inviting people to the meetup, handled like event
                // 8192 with the meetup text.
                if (((Integer) obj[0]).intValue() == 200) {
                    sendWorkerMessage(10000, this.meetupId);
                    return true;
                }
                String names = MeetupConverter.joinUserNames((List) obj[2], false);
                showShortToast(getString(R.string.inviting_contact_to_meetup_failed, names, obj[1] + " " + obj[0]));
                return true;
            }
            case 268435456:
                return handleCoreEvent((cc.alnerex.core.Message2) obj[0]);
            case 536870912:
                sendEmptyWorkerMessage(10008);
                return true;
            case 1073741824: {
                // Event 1073741824 reports one pull. On success, message ids post 10007, with any
                // session ids in the same map; session ids alone post nothing. A finished key
                // leaves the map, and an empty map stops the spinner and clears notifications. A
                // failure marks the key 2, which shows the alarm icon.
                String key = (String) obj[0];
                if (pullingStates.containsKey(key)) {
                    if ((Boolean) obj[2]) {
                        Boolean finished = (Boolean) obj[3];
                        String sessionIds = (String) obj[4];
                        String messageIds = (String) obj[5];
                        Map<String, String> ids = new HashMap<>();
                        if (!PhoneUtils.isBlank(sessionIds)) {
                            ids.put("sessionIds", sessionIds);
                        }
                        if (!PhoneUtils.isBlank(messageIds)) {
                            ids.put("messageIds", messageIds);
                            sendWorkerMessage(10007, ids);
                        }
                        if (finished) {
                            pullingStates.remove(key);
                            if (pullingStates.isEmpty()) {
                                showPullingState(0);
                                int from = getIntent().getIntExtra("active_call_launch_way", -99);
                                getAppThread().clearMessageNotifications(this.meetupId, from == 4);
                            }
                        }
                    } else {
                        pullingStates.put(key, 2);
                    }
                    if (!pullingStates.isEmpty() && pullingStates.containsValue(2)) {
                        showPullingState(2);
                    }
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Core events from the call service. Each handled code returns true, and unknown codes are
     * also consumed.
     */
    private boolean handleCoreEvent(cc.alnerex.core.Message2 event) {
        // Code 5 lists meetups with missed calls; this page reloads messages with reset and
        // members, and clears its missed-call notice.
        if (event.code == 5) {
            if (((List) event.extra).contains(this.meetupId)) {
                sendWorkerMessage(10005, 1, 0, this.meetupId);
                sendWorkerMessage(10000, this.meetupId);
                getAppThread().clearMissCallNotifications(this.meetupId, false);
            }
            return true;
        }
        // Code 35 moves the page to a replacement meetup id; with two ids the second is used.
        if (event.code == 35) {
            List ids = (List) event.extra;
            String newMeetupId = (String) ids.get(0);
            if (ids.size() == 2) {
                // point to correct result
                newMeetupId = (String) ids.get(1);
            }
            getAppThread().updateFocusCount(this.meetupId, false);
            getAppThread().updateFocusCount(newMeetupId, true);
            this.meetupId = newMeetupId;
            sendWorkerMessage(10006, this.meetupId);
            sendWorkerMessage(10005, 1, 0, this.meetupId);
            sendWorkerMessage(10000, this.meetupId);
            return true;
        }
        if (event.code == 4) {
            return true;
        }
        if (event.code == 16) {
            notifyUserNetworkIssue();
            return true;
        }
        // Code 7 starts the duration timer once the running call reports its start.
        if (event.code == 7 && callState == 1) {
            startSessionTimerIfNeeded(getBkInterface().getAccount());
            return true;
        }
        if (event.code == 13) {
            showLongToast(getString(R.string.msg_get_audio_focus_failed));
            return true;
        }
        // Codes 14 and 30 put the call on hold and take it off; hold also hides the keypad.
        if (event.code == 14) {
            showOrHideKeypadUIIfNeed(false);
            showCallOnHoldUIIfNeed(true);
            showShortToast(getResources().getString(R.string.call_on_hold));
            return true;
        }
        if (event.code == 30) {
            showCallOnHoldUIIfNeed(false);
            return true;
        }
        // Codes 17 and 18 show or hide a notification icon with a value; onKeyDown hides both when
        // the volume changes.
        if (event.code == 17 || event.code == 18) {
            ArrayList state = (ArrayList) event.extra;
            boolean on = (Boolean) state.get(0);
            int value = (Integer) state.get(1);
            if (on) {
                int icon = event.code == 17 ? R.drawable.ic_call : R.drawable.ic_bt;
                toggleNotification(event.code, on, new Object[]{icon, value, true});
                return true;
            }
            toggleNotification(event.code, false, new Object[0]);
            return true;
        }
        if (event.code == 19) {
            ((ImageView) findViewById(R.id.action_speaker)).setImageResource(R.drawable.btn_meetuppage_speaker_inactive);
            return true;
        }
        if (event.code == 21) {
            if ((Boolean) event.extra) {
                ((ImageView) findViewById(R.id.action_recap)).setImageResource(R.drawable.btn_meetuppage_playback);
            } else {
                ((ImageView) findViewById(R.id.action_recap)).setImageResource(R.drawable.btn_meetuppage_playback_blue);
            }
            return true;
        }
        if (event.code == 22) {
            Message2 message = (Message2) event.extra;
            appendMessageItem(new ChatEntry(message.getType(), message, null));
            return true;
        }
        // Codes 23 and 47 reload members when any listed uid or phone number belongs to the dock,
        // at most once per event.
        if (event.code == 23) {
            ArrayList uids = (ArrayList) event.extra;
            for (User user : members.getItems()) {
                if (uids.contains(user.getUid())) {
                    String id = this.meetupId;
                    if (id != null) {
                        sendWorkerMessage(10000, id);
                        return true;
                    }
                }
            }
            return true;
        }
        if (event.code == 47) {
            if (!PhoneUtils.isBlank(this.meetupId)) {
                ArrayList phones = (ArrayList) event.extra;
                for (Participant participant : members.getItems()) {
                    if (phones.contains(participant.getPhoneNumber())) {
                        sendWorkerMessage(10000, this.meetupId);
                        return true;
                    }
                }
            }
            return true;
        }
        if (event.code == 27) {
            showShortToast(getString(R.string.join_media_failed, (Integer) event.extra));
            return true;
        }
        // Code 29 reports a failed one-to-one call for this meetup, except action 7. The page then
        // stays open and shows the calling menu with a reason title; an unknown action logs a
        // warning and gives a null title.
        if (event.code == 29) {
            Integer action = (Integer) event.extra;
            String failedMeetupId = ((String[]) event.extra2)[1];
            if (action.intValue() != 7 && PhoneUtils.equalsNullSafe(failedMeetupId, this.meetupId) && isOneToOne()) {
                finishWhenCallEnds = false;
                int titleRes = 0;
                if (action.intValue() == 5 || action.intValue() == 6) {
                    titleRes = R.string.msg_peer_rejected;
                } else if (action.intValue() == 4) {
                    titleRes = R.string.msg_peer_no_answer;
                } else if (action.intValue() == 2) {
                    titleRes = R.string.msg_peer_not_available;
                } else if (action.intValue() == 3) {
                    titleRes = R.string.fake_message_peer_no_answer;
                } else if (action.intValue() == 10) {
                    titleRes = R.string.msg_phone_number_issue;
                } else if (action.intValue() == 11) {
                    titleRes = R.string.msg_phone_number_unreachable;
                } else if (action.intValue() == 9) {
                    titleRes = R.string.msg_service_unavailable;
                }
                String avatarKey;
                String title;
                if (titleRes != 0) {
                    avatarKey = getDisplayName(firstCallee());
                    title = getString(titleRes);
                } else {
                    LOG.warn("not expected action " + action);
                    avatarKey = null;
                    title = null;
                }
                showOrHideKeypadUIIfNeed(false);
                showCallingTipActionUI(false, 0, null);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", firstCallee());
                showCallingMenu(title, avatarKey, bundle);
            }
            return true;
        }
        if (event.code == 37) {
            if (callState != 1) {
                return true;
            }
            // Code 37 is the traffic update: msg holds the network type, where 1 picks the wifi
            // icon. extra holds the traffic values, where [0] is shown and [1] kept for the rating
            // screen. A positive time left in extra2 adds the paid-call row and sets callType to
            // 1.
            Integer type = Integer.valueOf(event.msg);
            networkType = type;
            int networkIcon;
            if (type.intValue() == 1) {
                networkIcon = R.drawable.icon_meetuppage_number_wifi_white;
            } else {
                networkIcon = R.drawable.icon_meetuppage_number_celluar_white;
            }
            Integer[] traffic = (Integer[]) event.extra;
            callTraffic = traffic[1];
            int timeLeft = (Integer) event.extra2;
            if (timeLeft > 0) {
                balance = RateTable.getRate();
                showCallTraffic(new Integer[]{Integer.valueOf(networkIcon), traffic[0],
                        Integer.valueOf(R.drawable.icon_meetuppage_timeleft_white),
                        Integer.valueOf(timeLeft), Integer.valueOf((int) balance)});
                callType = 1;
                return true;
            }
            showCallTraffic(new Integer[]{Integer.valueOf(networkIcon), traffic[0]});
            callType = 0;
            return true;
        }
        if (event.code == 38) {
            showPermissionDeniedTips(((Integer) event.extra).intValue());
            return true;
        }
        if (event.code == 43) {
            showNetworkQualityBad();
            return true;
        }
        if (event.code == 46) {
            showNetworkSwitchTip((String) event.extra, (String) event.extra2);
            return true;
        }
        // Code 50 shows or hides the fallback buttons; extra2 is the reason passed to the peer
        // tip.
        if (event.code == 50) {
            if ((Boolean) event.extra) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", firstCallee());
                showCallingTipActionUI(true, ((Integer) event.extra2).intValue(), bundle);
                return true;
            }
            showCallingTipActionUI(false, -1, null);
            return true;
        }
        if (event.code == 51) {
            closePage();
            return true;
        }
        return true;
    }

    /**
     * Dispatches the numbered worker messages posted elsewhere on this page to their loaders;
     * unknown codes go to the base class. Each loader does its UI work through runOnUiThread.
     */
    @Override
    protected boolean handleWorkerMessage(Message message) {
        switch (message.what) {
            case 10000:
                doRetrieveMembersAndRender((String) message.obj);
                break;
            case 10001:
                doAddMembersAndRender((KeyedList) message.obj);
                break;
            case 10002:
                doRemoveMembersAndRender((KeyedList) message.obj);
                break;
            case 10004:
                doRetrieveSessionAndRender((String) message.obj);
                break;
            case 10005:
                doRetrieveMessagesAndRender((String) message.obj, message.arg1 == 1);
                break;
            case 10006:
                doRetrieveMeetupAndRender((String) message.obj);
                break;
            case 10007:
                doRetrieveNewMessagesAndRender((Map) message.obj);
                break;
            case 10008:
                checkPullingMessages();
                break;
            case 10009:
                insertNewInvitee((ArrayList) message.obj);
                break;
            default:
                return super.handleWorkerMessage(message);
        }
        return true;
    }

    /**
     * Does nothing for a blank meetup; otherwise asks the app thread to mark it as a favorite.
     */
    public void favoriteOnClick(View view) {
        LOG.debug("BKACT favoriteOnClick " + meetupId);
        AnalyticsBridge.getInstance().trackEvent("call_fav");
        if (PhoneUtils.isBlank(meetupId)) {
            return;
        }
        getAppThread().markMeetupFavorite(meetupId);
    }

    /**
     * Only during a call: PSTN-only calls toggle the keypad, other calls swap the action bar for
     * the message input and open the keyboard.
     */
    public void onActionInput(View v) {
        if (callState == 1) {
            if (isPstnOnlyCall()) {
                AnalyticsBridge.getInstance().trackEvent("call_dtmf");
                showOrHideKeypadUIIfNeed(true);
            } else {
                AnalyticsBridge.getInstance().trackEvent("call_msg");
                findViewById(R.id.call_action_bar).setVisibility(View.GONE);
                findViewById(R.id.input_container).setVisibility(View.VISIBLE);
                memberAdapter.notifyDataSetChanged();
                showKeyboard(messageInput);
            }
        }
    }

    /**
     * Flips your own mute flag, only once the active call reports isNew.
     */
    public void onActionMute(View v) {
        AnalyticsBridge.getInstance().trackEvent("call_mute");
        if (getBkInterface().getAccount() != null) {
            cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
            if (callState == 1 && activeCall != null && activeCall.isNew()) {
                Participant self = activeCall.findUser(getCallSession().getUid());
                getAppThread().switchParticipant(getEventTypeId(), session.getSessionId(), self.getUid(), !self.isMuted());
            }
        }
    }

    public void onActionRecap(View v) {
        AnalyticsBridge.getInstance().trackEvent("call_recap");
        try {
            getBkInterface().getMessageService().stopEngine();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current route and switches to the other one: route 1 goes to sink 0 and anything
     * else to sink 1, with the icon set to match. A RemoteException counts as route 0.
     */
    public void onActionSpeaker(View v) {
        AnalyticsBridge.getInstance().trackEvent("call_speaker");
        int speakerMode = 0;
        int audioRoute;
        try {
            audioRoute = getBkInterface().getMessageService().getVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
            audioRoute = 0;
        }
        ImageView iconV = (ImageView) v.findViewById(R.id.action_speaker);
        if (audioRoute == 1) {
            iconV.setImageResource(R.drawable.btn_meetuppage_speaker_inactive);
        } else {
            iconV.setImageResource(R.drawable.btn_meetuppage_speaker_blue);
            speakerMode = 1;
        }
        getAppThread().switchSink(speakerMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug("BKACT onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Each picked row is matched to a member by national-number suffix. For example,
        // "+861234567" matches national number 1234567, and the match supplies uid, nick and
        // region. Each row is saved, then all numbers are invited. setMeetupActive(1, …) gets false when
        // a uri came back and true otherwise.
        if (requestCode == REQUEST_CODE_INVITING_OTHERS_PHONE_CONTACTS) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Cursor query = ContactsQuery.queryContactPhones(this, uri);
                    if (query != null) {
                        try {
                            ArrayList<String> numbers = new ArrayList<>();
                            while (query.moveToNext()) {
                                // The row id is read with getInt and widened to long.
                                long id = query.getInt(query.getColumnIndex("_id"));
                                String sortKey = query.getString(query.getColumnIndex("sort_key"));
                                String phone = PhoneUtils.removeNonPhoneChars(query.getString(query.getColumnIndex("data1")));
                                String display = query.getString(query.getColumnIndex("display_name"));
                                String imageUri = query.getString(query.getColumnIndex("photo_thumb_uri"));
                                String lookup = ContactsContract.Contacts.getLookupUri(
                                        query.getLong(query.getColumnIndex("contact_id")),
                                        query.getString(query.getColumnIndex("lookup"))).toString();
                                PhoneNumberUtil phoneHelper = PhoneNumberUtil.getInstance();
                                // One PhoneNumber object is reused, since each parse overwrites
                                // its fields.
                                Phonenumber.PhoneNumber systemNumberObject = new Phonenumber.PhoneNumber();
                                String number = phone;
                                String isoCode = null;
                                String nick = null;
                                String userPhotoUri = null;
                                int uid = -99;
                                int regStatus = 0;
                                // take the details of the member with the same number, if any
                                for (Follower member : this.members.getItems()) {
                                    try {
                                        phoneHelper.parse(member.getPhoneNumber(), null, systemNumberObject);
                                    } catch (NumberParseException e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    // Suffix matching lets a locally written picked number match a
                                    // member stored in international form.
                                    if (!phone.endsWith(Long.toString(systemNumberObject.getNationalNumber()))) {
                                        continue;
                                    }
                                    uid = member.getUid();
                                    regStatus = member.getRegStatus();
                                    nick = member.getNickname();
                                    userPhotoUri = member.getUserPhotoUri();
                                    isoCode = phoneHelper.getRegionCodeForCountryCode(systemNumberObject.getCountryCode());
                                    number = member.getPhoneNumber();
                                    break;
                                }
                                numbers.add(number);
                                Bundle phoneContact = new Bundle();
                                phoneContact.putInt("uid", uid);
                                phoneContact.putInt("regStatus", regStatus);
                                phoneContact.putLong("sysId", id);
                                phoneContact.putString("phone", phone);
                                phoneContact.putString("lookup", lookup);
                                phoneContact.putString("name", display);
                                phoneContact.putString("systemPhotoUri", imageUri);
                                phoneContact.putString("phoneticName", sortKey);
                                phoneContact.putString("isoCode", isoCode);
                                phoneContact.putString("nick", nick);
                                phoneContact.putString("userPhotoUri", userPhotoUri);
                                ContactStore.addPhoneContact(phoneContact);
                                // The member's region, when found, replaces the account's first
                                // entry before the contact info is updated.
                                String[] localeAndOwner = AvatarUtils.getAccountNames();
                                if (!PhoneUtils.isBlank(isoCode)) {
                                    localeAndOwner[0] = isoCode;
                                }
                                ContentValues values = new ContentValues(4);
                                values.put("contact_lookup_uri", lookup);
                                values.put("contact_name", display);
                                values.put("contact_photo_uri", imageUri);
                                values.put("uid", Integer.valueOf(uid));
                                ArrayList<String> observers = MeetupDataHelper.updateUserContactInfo(uid, phone, localeAndOwner,
                                        phoneHelper, systemNumberObject, getAppThread().getAccountUser().getUid(),
                                        getAppThread().getAccountUser().getPhoneNumber(), values);
                                // Users whose profile now shows this contact info are notified in
                                // one call.
                                if (!observers.isEmpty()) {
                                    getAppThread().notifyUserProfileUpdated(0, observers);
                                }
                            }
                            getAppThread().uploadContacts(getEventTypeId(), numbers, true);
                        } finally {
                            query.close();
                        }
                    }
                }
                getBkInterface().setMeetupActive(1, false);
            } else {
                getBkInterface().setMeetupActive(1, true);
            }
        } else if (requestCode == REQUEST_CODE_PROFILE_ADDING_MEMBER && resultCode == RESULT_OK && data != null) {
            // Chosen members join the dock through 10009, are invited at once during a call, and
            // are otherwise kept for when the call starts.
            ArrayList invitees = (ArrayList) data.getSerializableExtra("contacts_chosen");
            sendWorkerMessage(10009, invitees);
            if (callState != 0 && session != null) {
                getAppThread().inviteUsers(getEventTypeId(), meetupId, session.getSessionId(), invitees, null);
            } else {
                pendingContacts = invitees;
            }
        }
    }

    public void onBackButtonClicked(View v) {
        AnalyticsBridge.getInstance().trackEvent("call_back");
        onBackPressed();
    }

    /**
     * An open overlay other than the hold view closes first, and also closes the page when
     * finishWhenCallEnds is false. Otherwise, with a call running, the call is marked online so it
     * continues while the home page shows.
     */
    @Override
    public void onBackPressed() {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE
                && rootView.getTag() != KIND_THREE) {
            rootView.setVisibility(View.GONE);
            if (!finishWhenCallEnds) {
                closePage();
            }
            return;
        }
        if (callState == 1) {
            getBkInterface().setOnline(true);
        }
        startActivity(new Intent(this, ActivityHome.class));
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_enter);
        finish();
    }

    /**
     * While a phone call runs and the hold panel is showing, the panel explains why the call
     * cannot resume; otherwise the app thread brings the session back.
     */
    public void onBackToCallClicked(View v) {
        if (!isFinishing() && session != null) {
            if (isInCall()) {
                CallOnHoldPanel hold = (CallOnHoldPanel) findViewById(R.id.call_on_hold_ui);
                if (hold != null && hold.getVisibility() == View.VISIBLE) {
                    hold.showMessage(R.string.msg_can_not_start_alnerex_call);
                    return;
                }
            }
            getAppThread().backToCall(session.getSessionId());
            return;
        }
        LOG.debug("session has already been cleaned before this back to call clicked");
    }

    /**
     * Ends the current call if one is starting or running. Otherwise it refuses during a phone
     * call or without a connection, blocks emergency numbers and unregistered members whose number
     * the rate table does not match, then asks for confirmation: a group with nobody registered,
     * no balance, or a rate below 2.0 when an unregistered member needs alnerex out. For example a
     * rate of 1.5 gives the low-balance dialog, and confirming it calls startCall.
     */
    public void onClickFab(View v) {
        cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
        LOG.info("BKACT " + activeCall + " onAlnerexClicked " + session);
        if (isFinishing()) {
            return;
        }
        finishWhenCallEnds = true;
        if (stopCurrentCall(activeCall, getEventTypeId(), false)) {
            return;
        }
        if (isInCall()) {
            showShortToast(getString(R.string.msg_can_not_start_alnerex_call));
            return;
        }
        if (checkConnectionAndNotify()) {
            return;
        }
        boolean needsAlnerexOut = false;
        for (Follower member : getOtherMembers()) {
            String phone = member.getPhoneNumber();
            if (EmergencyNumbers.matchesNumberPattern(phone)) {
                showShortToast(getString(R.string.msg_outgoing_call_prohibited, phone));
                return;
            }
            if (!member.isRegistered() && !RateTable.matches(phone, AvatarUtils.getAccountNames()[0])) {
                presentDialog("confirm_can_not_alnerex_out", null, getString(R.string.can_not_alnerex_out_tip, phone),
                        true, true, null);
                return;
            }
            if (!member.isRegistered()) {
                needsAlnerexOut = true;
            }
        }
        // The count in this message comes from getMemberCount, which includes yourself.
        if (noMemberRegistered(getOtherMembers())) {
            presentDialog("confirm_start_big_group_call", null,
                    getString(R.string.msg_confirm_start_big_group_call, Integer.valueOf(getMemberCount())),
                    R.string.label_cancel, R.string.label_yes, true, null);
        } else {
            if (needsAlnerexOut && RateTable.getRate() <= 0.0) {
                presentDialog("confirm_out_of_balance", null, getString(R.string.msg_no_balance),
                        R.string.label_ok, R.string.label_share_for_free_points, true, null);
                return;
            }
            if (needsAlnerexOut && RateTable.getRate() < 2.0) {
                presentDialog("confirm_low_balance", null, getString(R.string.msg_low_balance),
                        R.string.label_cancel, R.string.label_call, true, null);
                return;
            }
            startCall(null);
        }
    }

    /**
     * Sends the text as type 1 with status 0; event 64 later matches it by server time to mark it
     * sent or failed.
     */
    public void onClickInputRightButton(View v) {
        TextView input = (TextView) findViewById(R.id.message_input);
        String content = input.getText().toString();
        if (PhoneUtils.isBlank(content)) {
            return;
        }
        Session current = session;
        Message2 message = new Message2(current == null ? null : current.getSessionId(), meetupId,
                getBkInterface().getServerTime(), getAccountId(), 1, content, 0);
        getAppThread().sendMessage(getEventTypeId(), message);
        input.setText("");
    }

    /**
     * Builds the page only with a valid ticket and an app thread; onDestroy checks the same
     * condition, so nothing is torn down that was never built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTicketValid() && getAppThread() != null) {
            setContentView(R.layout.activity_chat);
            ArrayList<Follower> members = serializeInitData();
            initializeUI(members.size() == 2);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            subscribeMeetup(members, null);
            return;
        }
        LOG.warn("onCreate " + !isTicketValid() + " " + getAppThread());
    }

    /**
     * Shutting the scheduler down first stops the duration ticks and tip timers. The meetup stays
     * subscribed when a noUI call still uses it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduler.shutdownNow();
        if (isTicketValid() && getAppThread() != null) {
            getAppThread().setActiveObject(null);
            if (ready) {
                cc.alnerex.core.Session activeCall = getBkInterface().getAccount();
                if ((activeCall == null || !activeCall.isNoUI() || !PhoneUtils.equalsNullSafe(activeCall.getMeetupId(), meetupId))
                        && !PhoneUtils.isBlank(meetupId)) {
                    getBkInterface().unsubscribeMeetup(getEventTypeId(), meetupId);
                }
            }
            pendingJoin = null;
            deinitUIAndEvent();
            stopWorkerThread();
            return;
        }
        LOG.warn("onDestroy " + !isTicketValid() + " " + getAppThread());
    }

    /**
     * Ignored while the rename dialog is open; a page without a meetup starts from an empty name.
     */
    public void onEditNameClicked(View v) {
        AnalyticsBridge.getInstance().trackEvent("call_rename");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("update_group_name") != null) {
            return;
        }
        String originalName = PhoneUtils.isBlank(meetupId) ? "" : MeetupDataHelper.getMeetupById(meetupId).getName();
        String hint = getResources().getString(R.string.update_meetup_name_hint);
        SingleLineEditDialogFragment dialog = SingleLineEditDialogFragment.newInstance(
                getString(R.string.update_meetup_name_title), originalName, hint, R.string.label_ok);
        dialog.show(fragmentManager, "update_group_name");
        trackDialog(dialog);
    }

    /**
     * Without a session, the meetup's session is marked ended by time and the page closes. With
     * one, the page leaves it, and event 32768 then closes the page.
     */
    public void onEndCallClicked(View v) {
        LOG.info("BKACT onEndCallClicked " + session);
        if (isFinishing()) {
            LOG.debug("activity is finishing before end call clicked");
            return;
        }
        if (session == null) {
            LOG.debug("session already cleaned before end call clicked");
            try {
                getBkInterface().getSessionService().markSessionEnded(System.currentTimeMillis(), meetupId);
            } catch (RemoteException e) {
                LOG.warn(Log.getStackTraceString(e));
            }
            closePage();
            return;
        }
        finishWhenCallEnds = true;
        getAppThread().leaveSession(getEventTypeId(), session.getSessionId());
    }

    /**
     * During a call, volume keys hide both notification icons and pass the step to the message
     * service on a new thread; the key still goes to super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && callState == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleNotification(17, false, new Object[0]);
                    toggleNotification(18, false, new Object[0]);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getBkInterface().getMessageService().setParameter(
                                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "bk.volume.up" : "bk.volume.down");
                    } catch (RemoteException e) {}
                }
            }).start();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the focus on the old meetup and session, re-reads the intent, and clears the
     * message and member lists before handleNewIntent decides whether the old meetup stays
     * subscribed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOG.trace("onNewIntent: " + intent.toString());
        setIntent(intent);
        String meetupIdBefore = meetupId;
        Session current = session;
        String currentRunningSessionId;
        if (current != null) {
            currentRunningSessionId = current.getSessionId();
        } else {
            currentRunningSessionId = null;
        }
        ChannelRewardViews.hideMessageInput(this);
        if (!PhoneUtils.isBlank(meetupIdBefore)) {
            getAppThread().updateFocusCount(meetupIdBefore, false);
        }
        if (!PhoneUtils.isBlank(currentRunningSessionId)) {
            getAppThread().updateFocusCount(currentRunningSessionId, false);
        }
        ArrayList<Follower> newMembers = serializeInitData();
        finishWhenCallEnds = true;
        messages.clear();
        messageAdapter.notifyDataSetChanged();
        members.clear();
        memberAdapter.setContactState(null);
        memberAdapter.notifyDataSetChanged();
        handleNewIntent(meetupIdBefore, currentRunningSessionId, newMembers);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an idle page pauses its meetup: it releases the focus and tells the server how far
        // it was read; the user stays a member.
        if (getAppThread() != null && callState == 0) {
            if (!PhoneUtils.isBlank(meetupId)) {
                getAppThread().updateFocusCount(meetupId, false);
                getAppThread().setReadId(meetupId);
            } else {
                LOG.error("meetup id is null onPause " + callState + " " + meetupId);
            }
        }
    }

    /**
     * Tells the home page, with code 103, that this page is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAppThread().notifyUiSimple(UiConstants.HomeActivityTag.TAG, 103);
    }

    @Override
    protected void onStop() {
        super.onStop();
        showOrHideKeypadUIIfNeed(false);
    }

    /**
     * Derived from the class name, so every instance uses the same id for its requests and
     * replies.
     */
    @Override
    protected int getEventTypeId() {
        return ActivityChat.class.getSimpleName().hashCode();
    }

    // ends the current call first, then starts the alnerex out call
    private static class SwitchToAlnerexOutClickListener extends AlnerexOutClickListener {
        private SwitchToAlnerexOutClickListener(ActivityChat chat, ViewGroup group, Bundle bundle) {
            super(chat, group, bundle);
        }

        @Override
        public void onClick(View view) {
            // Keeps the page open across the end of the current call, so the new call can start
            // from it.
            activity.finishWhenCallEnds = false;
            activity.showCallingTipActionUI(false, 0, null);
            cc.alnerex.core.Session activeCall = activity.getBkInterface().getAccount();
            if (activeCall != null) {
                // Event 1024 for this session triggers switchGate instead of closing the page.
                activity.pendingSessionId = activeCall.getSessionId();
            }
            activity.stopCurrentCall(activeCall, -1, true);
            if (activity.switchGate != null) {
                activity.switchGate.cancel();
            } else {
                activity.switchGate = new Debouncer();
            }
            // The stored view is replayed into the parent click once the old session has ended.
            activity.switchGate.setCallback(new Callback(new ArgHolder(view)) {
                @Override
                public void onTrigger() {
                    View target = (View) ((ArgHolder) getArg()).value;
                    SwitchToAlnerexOutClickListener.super.onClick(target);
                }
            });
        }
    }

    // ends the current call first, then calls with the telephone
    private static class SwitchToTelephoneClickListener extends TelephoneClickListener {
        private SwitchToTelephoneClickListener(ActivityChat chat, ViewGroup group) {
            super(chat, group);
        }

        @Override
        public void onClick(View view) {
            // Same sequence as the alnerex-out switch, ending with a telephone call to the first
            // other member.
            activity.finishWhenCallEnds = false;
            activity.showCallingTipActionUI(false, 0, null);
            cc.alnerex.core.Session activeCall = activity.getBkInterface().getAccount();
            if (activeCall != null) {
                activity.pendingSessionId = activeCall.getSessionId();
            }
            activity.stopCurrentCall(activeCall, -1, true);
            if (activity.switchGate != null) {
                activity.switchGate.cancel();
            } else {
                activity.switchGate = new Debouncer();
            }
            activity.switchGate.setCallback(new Callback(new ArgHolder(view)) {
                @Override
                public void onTrigger() {
                    View target = (View) ((ArgHolder) getArg()).value;
                    SwitchToTelephoneClickListener.super.onClick(target);
                }
            });
        }
    }

    /**
     * Arguments of a handleNewIntent that arrived before the backend was bound, replayed in
     * onStateChanged.
     */
    private class PendingJoin {

        String meetupId;
        String sessionId;
        ArrayList<Follower> members;

        PendingJoin(String meetupId, String sessionId, ArrayList<Follower> members) {
            this.meetupId = meetupId;
            this.sessionId = sessionId;
            this.members = members;
        }
    }

    /**
     * Hides the overlay if one was given and dials the first other member's phone number.
     */
    private static class TelephoneClickListener implements View.OnClickListener {
        protected final ActivityChat activity;
        private final ViewGroup dialog;

        private TelephoneClickListener(ActivityChat activity, ViewGroup dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            ViewGroup shown = dialog;
            if (shown != null) {
                shown.setVisibility(View.GONE);
            }
            ActivityChat chat = activity;
            chat.callPhoneNumber(chat.getOtherMembers().get(0).getPhoneNumber());
        }
    }

    /**
     * With no balance, opens the balance page. Otherwise, after a connection check, it hides the
     * overlay and starts a call with the "user" extra's uid as the PSTN list, or null when that
     * uid is 0 or below.
     */
    private static class AlnerexOutClickListener implements View.OnClickListener {
        protected final ActivityChat activity;
        private final ViewGroup dialog;
        private final Bundle args;

        private AlnerexOutClickListener(ActivityChat activity, ViewGroup dialog, Bundle args) {
            this.activity = activity;
            this.dialog = dialog;
            this.args = args;
        }

        @Override
        public void onClick(View view) {
            if (RateTable.getRate() <= 0.0) {
                ViewGroup shown = dialog;
                if (shown != null) {
                    shown.setVisibility(View.GONE);
                }
                activity.openBalance();
                return;
            }
            if (activity.checkConnectionAndNotify()) {
                return;
            }
            ViewGroup shown = dialog;
            if (shown != null) {
                shown.setVisibility(View.GONE);
            }
            activity.finishWhenCallEnds = true;
            Follower user = (Follower) args.getSerializable("user");
            new ArrayList<>(1).add(user);
            ArrayList<Integer> pstnUids = user.getUid() > 0
                    ? new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(user.getUid())})) : null;
            activity.startCall(pstnUids);
        }
    }
}
