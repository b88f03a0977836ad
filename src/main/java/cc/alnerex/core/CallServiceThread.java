package cc.alnerex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.connectivity.NetworkConnectivityManager;
import cc.alnerex.connectivity.NetworkStates;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.core.contacts.ContactsQuery;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.debug.WatchDog;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.stats.MessageStats;
import cc.alnerex.notice.CallTonePlayer;
import cc.alnerex.notice.LauncherNotifier;
import cc.alnerex.notice.MessageNotifier;
import cc.alnerex.notice.NewFriendNotifier;
import cc.alnerex.notice.RingtonePlayer;
import cc.alnerex.notice.call.MissedCallNotifier;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.push.LinkService;
import cc.alnerex.service.BKService;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.ui.EventDispatcher;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.ui.chat.ChatEntryGroup;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.ui.rc.ActivityReadinessCheck;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.IntArrays;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.UploadCallback;

import com.remotelog.client.RemoteLog;
import com.chat.protocol.packet.MessageResp;
import com.chat.protocol.packet.Response;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.PNumStamp;
import com.app.meetup.api.model.UidStamp;
import com.app.meetup.api.model.UserOnlineState;
import com.norravo.signal.notify.ContactBuddyRegisteredNotification;
import com.norravo.signal.notify.SessionUserDeclinedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;
import com.norravo.signal.notify.SessionUserMutedNotification;
import com.norravo.signal.notify.SessionUserPostponedNotification;
import com.chat.protocol.packet.command.AskPstnUsersToLeave;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.CreateSessionByMeetupId;
import com.chat.protocol.packet.command.DeclineToJoinSession;
import com.chat.protocol.packet.command.GetMeetupSessions;
import com.chat.protocol.packet.command.GetMessages;
import com.chat.protocol.packet.command.GetSessionInfo;
import com.chat.protocol.packet.command.GetUserOnlineStates2;
import com.chat.protocol.packet.command.GetUserOnlineStatesByPNums;
import com.chat.protocol.packet.command.InviteUsersToMeetup;
import com.chat.protocol.packet.command.InviteUsersToSession;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.LeaveMeetup;
import com.chat.protocol.packet.command.LeaveSession;
import com.chat.protocol.packet.command.MuteSessionUser;
import com.chat.protocol.packet.command.PostponeJoiningSession;
import com.chat.protocol.packet.command.SendDtmfMsg;
import com.chat.protocol.packet.command.SetInboxReadId;
import com.chat.protocol.packet.command.UpdateMeetup;
import com.chat.protocol.packet.command.UpdateProfile;
import com.chat.protocol.packet.command.UploadContactHashes2;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns a Looper and acts as the app's work thread. Nearly every public method first checks whether
 * it is running on this thread. If it is not, it packs its arguments into a Message whose what
 * code is matched in CallHandler.handleMessage(), which calls the same method again on this
 * thread. A new method or argument has to be added on both sides with the same code and the same
 * arg1/arg2/obj/Bundle layout.
 */
public class CallServiceThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(CallServiceThread.class);

    private Runnable finishTask;
    private Runnable promptTask;

    private Context context;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture scheduledTask;

    public IWXAPI wxApi;
    /** WeChat share in flight: 1 timeline, 2 friend, 0 none (ShareHelper sets it, WXEntryActivity reads and clears it). */
    public int wechatShareType;
    /** Set by WXPayEntryActivity on a pay response; ActivityProducts queries wxOrderId on resume and clears both. */
    public boolean wxPayPending;
    public String wxOrderId;

    private CallHandler uiHandler;

    public int meetupFlags;

    private RingtonePlayer callNotifier;
    private LauncherNotifier forcedLogoutNotifier;
    public boolean ready;
    public String currentMeetupId;

    public ScheduledFuture timeoutTask;

    /**
     * Reference counts per meetup or session id, guarded by focusLock; an id is present only while
     * its count is above zero.
     */
    private HashMap<String,Integer> focusCounts;

    /**
     * logUploading is set on this thread when an upload starts and cleared inside the upload
     * thread; debugUploading is set and cleared inside its thread. Both are checked on this thread
     * before a new upload is started.
     */
    private volatile boolean logUploading;
    private volatile boolean debugUploading;

    private MessageNotifier messageNotifier;
    private MissedCallNotifier missedCallNotifier;

    public int sessionState;
    public int callType;

    // incoming call related
    private volatile int incomingFlags;
    /**
     * Guarded by lock. Null means no readiness thread is working through incoming calls;
     * incomingCall() allocates it and resetState() sets it back to null.
     */
    private List<Session> pendingCalls;
    private ReadinessCheckThread readinessThread;
    /**
     * Session id currently held by the readiness check. It is volatile because the readiness
     * thread writes it while the app thread reads it in rcUserJoined() and rcUserLeft().
     */
    private volatile String lockedRcSessionId;

    private CallTonePlayer soundController;
    private MediaPlayer welcomeTonePlayer;
    private MediaPlayer promptPlayer;
    private MediaPlayer finishTonePlayer;

    private Object activeSpeaker;

    private final Object lock = new Object();

    private static final Object focusLock = new Object();

    /**
     * Volatile so waitForStart() on other threads sees the write from run().
     */
    private volatile boolean threadReady;
    private AppCallback appCallback;
    private WatchDog watchDog = WatchDog.getInstance();
    private Follower accountUser;
    private UserInfo accountInfo;

    @Override
    public void run() {
        LOG.trace("start to run");
        // Looper.prepare() must run before CallHandler is built, because a Handler binds to the
        // looper of the thread that creates it. Building it in the constructor would bind it to
        // the caller's thread.
        Looper.prepare();
        appCallback = new AppCallback(context, this);
        // uiHandler only exists from here on. A call from another thread before this point would
        // fail in uiHandler.sendMessage(), which is why callers use waitForStart() first.
        uiHandler = new CallHandler(this);

        // Called directly because this is already the app thread. soundController, callNotifier
        // and accountInfo have to be ready before threadReady is set.
        initComponents();

        if (watchDog != null) {
            watchDog.checkEnabled();
        }

        loadAccountInfo();

        // Set just before loop() so that waiting callers proceed only once every component is
        // built.
        threadReady = true;
        Looper.loop();
    }

    public CallServiceThread(Context context) {
        setName(CallServiceThread.class.getSimpleName() + "-" + getId());
        this.context = context;
        this.focusCounts = new HashMap<>();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(30007);
    }

    /**
     * Delivers an event to every listener registered for eventId, each on its own activity's UI
     * thread. Listeners must be Activities or Fragments, since anything else fails the cast. group
     * is handed to the listener unchanged; callers use it to pass the transId, and notifyUi()
     * passes 0.
     */
    private void notifyUiListeners(final int group, final int eventId, final Object... eventArgs) {
        Map<Integer, List<EventDispatcher>> eventCallbacks = AppProcContext.getInstance()
                .getEventCallbacks();

        if (eventCallbacks == null) {
            LOG.debug("no event callbacks need to be handled! " + eventId);
            return;
        }

        List<EventDispatcher> callbackList = eventCallbacks.get(eventId);
        if (callbackList == null) {
            LOG.warn("no callback registered on this event(" + eventId + "), ignore it.");
            return;
        }

        // Each listener gets its own posted Runnable. Delivery follows list order but happens
        // after this method has returned.
        for (final EventDispatcher listener : callbackList) {
            Activity activity;
            if (listener instanceof Fragment) {
                activity = ((Fragment) listener).getActivity();
            } else {
                activity = (Activity) listener;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is looked up again when the Runnable runs, because a fragment's
                    // activity can change between posting and running.
                    Activity activity;
                    if (listener instanceof Fragment) {
                        activity = ((Fragment) listener).getActivity();
                    } else {
                        activity = (Activity) listener;
                    }

                    // Finishing activities are skipped so no screen is updated during teardown.
                    if (activity.isFinishing()) {
                        LOG.warn("UI " + listener + " is finishing, ignore update it.. " + eventId);
                        return;
                    }

                    LOG.debug("notify " + listener + " " + eventId);
                    listener.dispatchEvent(group, eventId, eventArgs);
                }
            });
        }
    }

    private void notifyUi(final int eventId, final Object... args) {
        notifyUiListeners(0, eventId, args);
    }

    /**
     * Acts only for the session of the current call, or when there is no call at all. Both tones
     * stop at once. An index from 0 to 8 is replayed after a 1 s pause on a short-lived thread, so
     * this thread is not blocked. Any other index, such as the -99 from volumeStatusChanged(),
     * just stops the tones.
     */
    private void scheduleAudioRetry(final String sessionId, final int soundIndex,
                                    final boolean route) {
        BoundServiceManager bkService = getBKInterface2();
        final cc.alnerex.core.Session account = bkService.getAccount();
        if (account != null && !account.getSessionId().equals(sessionId)) {
            return;
        }

        soundController.stop(0);
        soundController.stop(1);

        if (soundIndex >= 0 && soundIndex < 9) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    soundController.play(soundIndex, false, route);
                }
            }).start();
        }
    }

    /**
     * Returns one entry per invitee, in the same order. Each entry is the plain phone number, or a
     * PNumStamp with stamp 1 when the invitee's uid is in pstnStamps. A null list gives null and
     * an empty list gives an empty array. Example: uids [5, 9] with pstnStamps [9] give [phone of
     * 5, PNumStamp(phone of 9, 1)].
     */
    private static Object[] buildStampedPhones(List<? extends Follower> newInvitees,
                                               List<Integer> pstnStamps) {
        Object[] phones = null;
        if (newInvitees != null) {
            phones = new Object[newInvitees.size()];
            for (int i = 0; i < newInvitees.size(); i++) {
                Follower invitee = newInvitees.get(i);
                String phoneNumber = invitee.getPhoneNumber();
                int uid = invitee.getUid();
                if (pstnStamps != null && pstnStamps.contains(uid)) {
                    phones[i] = new PNumStamp(phoneNumber, (short) 1);
                } else {
                    phones[i] = phoneNumber;
                }
            }
        }

        return phones;
    }

    /**
     * One phone number per user, in order; null in gives null out.
     */
    private static String[] toPhoneNumbers(List<? extends Follower> users) {
        String[] phones = null;

        if (users != null) {
            phones = new String[users.size()];
            for (int i = 0; i < phones.length; i++) {
                Follower user = users.get(i);
                phones[i] = user.getPhoneNumber();
            }
        }

        return phones;
    }

    /**
     * Messages without a session return true. A session message returns true only when its session
     * is the one in the current call account. A session message of type 109 always returns false.
     */
    private boolean shouldNotify(Message2 msg) {
        if (PhoneUtils.isBlank(msg.getSessionId())) {
            return true;
        }

        cc.alnerex.core.Session account;
        // getAccount() throwing IllegalStateException is treated as having no call.
        try {
            account = getBKInterface2().getAccount();
        } catch (IllegalStateException e) {
            account = null;
        }

        boolean ignoreIt = false;
        if (account != null && account.getSessionId().equals(msg.getSessionId())) {
            ignoreIt = true;
        }

        if (msg.getType() == 109) {
            ignoreIt = false;
        }

        return !ignoreIt;
    }

    /**
     * Same layout as buildStampedPhones() but keyed by uid: a plain Integer, or a UidStamp with
     * stamp 1 for uids listed in pstnStamps.
     */
    private Object[] buildStampedUids(List<Follower> newInvitees, List<Integer> pstnStamps) {
        Object[] stampedUids = null;
        if (newInvitees != null) {
            stampedUids = new Object[newInvitees.size()];
            for (int i = 0; i < newInvitees.size(); i++) {
                Follower invitee = newInvitees.get(i);
                int uid = invitee.getUid();
                if (pstnStamps != null && pstnStamps.contains(uid)) {
                    stampedUids[i] = new UidStamp(uid, (short) 1);
                } else {
                    stampedUids[i] = uid;
                }
            }
        }

        return stampedUids;
    }

    private void inviteNewUsersToMeetup(int transId, String meetupId, ArrayList<Follower> newInvitees,
                                        ArrayList<Integer> pstnInvitees) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously invite new users " + newInvitees + " to meetup " +
                    meetupId);
            Message msg = Message.obtain();
            msg.what = 12292;
            msg.arg1 = transId;

            ArrayList<?>[] args = new ArrayList[2];
            args[0] = newInvitees;
            args[1] = pstnInvitees;
            msg.obj = args;

            Bundle bundle = new Bundle();
            bundle.putString("meetupId", meetupId);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        Object[] stampedPhones = buildStampedPhones(newInvitees, pstnInvitees);
        InviteUsersToMeetup payload = new InviteUsersToMeetup(meetupId, stampedPhones);
        ActionRequest req = new ActionRequest(transId, 10, payload);
        // inviteToMeetupByPhonesResult() reads this list back from the response under
        // "new_invitees".
        req.putSerializable("new_invitees", newInvitees);

        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // invoked by both incoming call and outgoing call flow
    private boolean isOngoingCall(String sessionId) {
        cc.alnerex.core.Session account;
        // getAccount() throwing IllegalStateException is treated as not being in a call.
        try {
            account = getBKInterface2().getAccount();
        } catch (IllegalStateException e) {
            account = null;
        }

        // if we are in a call with this session, ignore push notification
        if (account != null && PhoneUtils.equalsNullSafe(account.getSessionId(), sessionId)) {
            LOG.info("call " + account.getSessionId() + " " + account.getMeetupId() + " is " +
                    "ongoing," +
                    " " +
                    "skip " +
                    "the notification");
            return true;
        }

        return false;
    }

    private BoundServiceManager getBKInterface2() {
        return AppProcContext.getInstance().getBKInterface();
    }

    /**
     * True while this app holds a call account or the phone's own call state is not idle.
     * startRingtone() then vibrates instead of ringing.
     */
    private boolean isPhoneCallActive() {
        cc.alnerex.core.Session account;
        try {
            account = getBKInterface2().getAccount();
        } catch (IllegalStateException e) {
            account = null;
        }

        return account != null || ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getCallState() !=
                TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Also removes the posted prompt and finish tasks, so a stopped echo test cannot start a
     * released player.
     */
    private void releaseMediaPlayers() {
        if (welcomeTonePlayer != null) {
            welcomeTonePlayer.release();
            welcomeTonePlayer = null;
        }

        if (finishTonePlayer != null) {
            finishTonePlayer.release();
            finishTonePlayer = null;
        }

        if (promptPlayer != null) {
            promptPlayer.release();
            promptPlayer = null;
        }

        if (promptTask != null) {
            uiHandler.removeCallbacks(promptTask);
            promptTask = null;
        }

        if (finishTask != null) {
            uiHandler.removeCallbacks(finishTask);
            finishTask = null;
        }
    }

    /**
     * cancel(true) interrupts a timeout that is already running, and shutdown() accepts no new
     * tasks. The next readiness round builds a new scheduler.
     */
    private void cancelScheduledTasks() {
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }

        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    public AppCallback getCallSession() {
        return appCallback;
    }

    public void leaveMeetupResult(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("leave meetup result " + transId);
            Message msg = Message.obtain();
            msg.what = 24582;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 2048);
    }

    public final void notifyUiSimple(final int transId, final int code) {
        notifyUiWithPayload(transId, code, null);
    }

    public final void notifyUiWithPayload(final int transId, final int code,
                                          Serializable payload) {
        notifyUiWithCode(transId, code, null, payload);
    }

    public void updateMeetupResult(int transId, int code, String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("update meetup result " + transId + " " + code + " " + meetupId);
            Message msg = Message.obtain();
            msg.what = 24585;
            msg.arg1 = transId;
            msg.obj = meetupId;
            msg.arg2 = code;
            uiHandler.sendMessage(msg);
            return;
        }

        // Listeners of 65536 get the cached MeetupCacheItem, or only the id when it isn't cached.
        MeetupCacheItem meetup = MeetupDataHelper.getHomeMeetup(meetupId);

        notifyUi(65536,
                meetup != null ? meetup : meetupId);
    }

    /**
     * Wraps code, message and payload in a cc.alnerex.core.Message2 delivered as event 16, with transId as
     * the group. Across threads the payload travels as Message.obj and code and message travel in
     * the Bundle.
     */
    public final void notifyUiWithCode(final int transId, final int code, final String message,
                                       final Serializable payload) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = 12313;
            msg.arg1 = transId;
            msg.obj = payload;
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("message", message);
            msg.setData(bundle);
            boolean sent = uiHandler.sendMessage(msg);
            LOG.debug("notifyUI() - notify ui components asynchronously " + code + " " +
                            message + " " + payload + " " + sent);
            return;
        }

        LOG.debug("notifyUI() - notify ui components " + code + " " + message);
        notifyUiListeners(transId, 16, new cc.alnerex.core.Message2(code, message, payload));
    }

    public void onSendMessageResult(int transId, ActionResult result) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously send message result " + result);
            Message msg = Message.obtain();
            msg.what = 24577;
            msg.arg1 = transId;
            msg.obj = result;
            uiHandler.sendMessage(msg);
            return;
        }

        MessageStats stats = null;
        int type = 3;
        MessageResp resp =
                (MessageResp) result.getResp();
        final Message2 msg;
        // The stats type is 1 for code 200, 2 for 999 and 3 for any other code.
        switch (resp.getCode()) {
            case 200:
                type = 1;
                msg = MessageDao.queryMessage(Long.valueOf(resp.getMessageId()), false);
                // Only meetup-level messages, those with no session, refresh the meetup list, and
                // only on success.
                if (msg != null && PhoneUtils.isBlank(msg.getSessionId())) {
                    MeetupCacheItem meetup = MeetupDataHelper.getHomeMeetup(msg.getMeetupId());
                    notifyUi(65536,
                            meetup != null ? meetup : msg.getMeetupId());
                }
                break;

            case 999:
                type = 2;
                msg = null;
                break;

            default:
                msg = null;
        }

        String meetupId = result.getExtras().getString("meetupId");
        long sendTime = result.getExtras().getLong("sendTime");
        int code = resp.getCode();

        notifyUiListeners(transId, 64, meetupId, sendTime, code, msg);

        // save() runs in finally, so a count already taken is written even if something later
        // fails. If the constructor throws, stats stays null and nothing is saved.
        try {
            stats = new MessageStats(context);
            stats.increment((short) type);
        } finally {
            if (stats != null) {
                stats.save();
            }
        }

        LOG.debug("sendMessageResult " + result);
    }

    public void sendMessage(final int transId, final Message2 msg) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously send message " + msg);
            Message evt = Message.obtain();
            evt.what = 12289;
            evt.arg1 = transId;
            evt.obj = msg;
            uiHandler.sendMessage(evt);
            return;
        }

        // Local echo: the UI sees the message before the request is sent. The message also travels
        // on the request as "message" for the result path.
        notifyUiListeners(transId, 1,
                new ChatEntry(msg.getType(), msg,
                        accountUser));

        int proto = msg.getType();
        String meetupId = msg.getMeetupId();
        String sessionId = msg.getSessionId();
        String body = msg.getBody();
        com.chat.protocol.packet.Message2 message =
                new com.chat.protocol.packet.Message2(meetupId, sessionId, proto, body);

        try {
            ActionRequest req = new ActionRequest(transId, 1, message);
            req.putSerializable("message", msg);
            req.putString("meetupId", meetupId);
            req.putLong("sendTime", msg.getServerTime());
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createSessionByPhonesResult(int transId, CreateSession.CreateSessionResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously create session by phones result " + transId + " " +
                    resp);
            final Message msg = Message.obtain();
            msg.what = 24578;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        com.app.meetup.api.model.Session session = resp.getSession();

        // appSession is null when the response carries no session. The 200 branch dereferences it
        // and getMeetup(), so a successful response has to carry both.
        Session appSession = (session == null) ? null : new
                Session(
                session.getId(),
                session.getMeetupId(),
                session.getCreatorUid(),
                MeetupConverter.toAppMembers(accountUser, session),
                session.getStatus(),
                session.getCreated().getTime(),
                session.getStarted().getTime(),
                session.getChannelId()
        );

        if (resp.getCode() == 200) {
            notifyUiListeners(transId, 128, resp.getCode(),
                    appSession);
            Meetup meetup = resp.getMeetup();
            notifyUi(4,
                    appSession.getMeetupId());
            ApiClient.Stats.reportDetailed(meetup.getId(), appSession.getSessionId(),
                    1,
                    getBKInterface2().getServerTime(), resp.getCode());
            HashMap<String,String> params = new HashMap<String,String>(1);
            params.put("type", "byPhone");
            AnalyticsBridge.getInstance().trackEventWithParams("start_call_success", params);
        } else {
            // Stops the outgoing tone started when the session was requested.
            soundController.stop(0);
            LOG.warn("create session by phones failed. " + resp);
            notifyUiListeners(transId, 128, resp.getCode(),
                    appSession);
            ApiClient.Stats.reportDetailed("unknown", "unknown", 1,
                    getBKInterface2().getServerTime(), resp.getCode());
        }
    }

    public void createSessionByMeetupResult(int transId, CreateSessionByMeetupId.CreateSessionByMeetupIdResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously create session by meetup result " + transId + " " +
                    resp);
            final Message msg = Message.obtain();
            msg.what = 24579;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        com.app.meetup.api.model.Session session = resp.getSession();

        Session appSession = (session == null) ? null : new
                Session(
                session.getId(),
                session.getMeetupId(),
                session.getCreatorUid(),
                MeetupConverter.toAppMembers(accountUser, session),
                session.getStatus(),
                session.getCreated().getTime(),
                session.getStarted().getTime(),
                session.getChannelId()
        );

        if (resp.getCode() == 200) {
            notifyUiListeners(transId, 128, resp.getCode(),
                    appSession);
            Meetup meetup = resp.getMeetup();
            // The check runs after listeners have already received event 128 for this result.
            if (PhoneUtils.isBlank(meetup.getId())) {
                throw new IllegalStateException("createSessionByMeetupResult meetup id should not be empty or null");
            }
            notifyUi(4,
                    appSession.getMeetupId());
            ApiClient.Stats.reportDetailed(meetup.getId(), appSession.getSessionId(),
                    2,
                    getBKInterface2().getServerTime(), resp.getCode());
            HashMap<String,String> params = new HashMap<String,String>(1);
            params.put("type", "byMeetup");
            AnalyticsBridge.getInstance().trackEventWithParams("start_call_success", params);
        } else {
            soundController.stop(0);
            LOG.warn("create session by meetup failed. " + resp);
            notifyUiListeners(transId, 128, resp.getCode(),
                    appSession);
            ApiClient.Stats.reportDetailed((String) resp.getValue("meetupId"), "unknown",
                    2,
                    getBKInterface2().getServerTime(), resp.getCode());
        }
    }

    public void syncSessionResult(int transId, GetSessionInfo.GetSessionInfoResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("sync session result " + resp);
            Message msg = Message.obtain();
            msg.what = 24589;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 16777216,
                resp.getCode() == 200 ? resp.getSession() : null);
    }

    public void inviteToMeetupByPhonesResult(int transId, InviteUsersToMeetup.InviteUsersToMeetupResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously invite to meetup by phones result " + " " +
                    transId + " " + resp);
            Message msg = Message.obtain();
            msg.what = 24580;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        // new invitees are put on the request in inviteNewUsersToMeetup
        List newInvitees = (List) resp.getValue("new_invitees");

        notifyUiListeners(transId, 1048576, resp.getCode(),
                resp.getError(), newInvitees);
        // The meetup list is refreshed only when the server accepted at least one invitee.
        if (resp.getCode() == 200 && resp.getInvitees().length > 0) {
            String meetupId = (String) resp.getValue("meetupId");
            MeetupCacheItem meetup = MeetupDataHelper.getHomeMeetup(meetupId);
            notifyUi(65536,
                    meetup != null ? meetup : meetupId);
        }
    }

    public void inviteToSessionResult(int transId, InviteUsersToSession.InviteUsersToSessionResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously invite to session by uids result " + transId + " " +
                    resp);
            Message msg = Message.obtain();
            msg.what = 24581;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        // inviteNewUsersToSession puts the invitees on the request under "invitees".
        List followers = (List) resp.getValue("invitees");

        notifyUiListeners(transId, 8192,
                resp.getCode(), resp.getError(), followers);
    }

    public void joinSessionResult(int transId, JoinSession.JoinSessionResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("join session result " + transId + " " + resp);
            Message msg = Message.obtain();
            msg.what = 24583;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        String sessionId = null;
        String meetupId = null;

        Session session = null;
        com.app.meetup.api.model.Session joinedSession;

        if (resp.getCode() == 200) {
            joinedSession = resp.getSession();

            LOG.debug("joinSessionResult " + joinedSession);

            sessionId = joinedSession.getId();
            meetupId = joinedSession.getMeetupId();

            session = new Session(
                    joinedSession.getId(),
                    joinedSession.getMeetupId(),
                    joinedSession.getCreatorUid(),
                    MeetupConverter.toAppMembers(accountUser, joinedSession),
                    joinedSession.getStatus(),
                    joinedSession.getCreated().getTime(),
                    joinedSession.getStarted().getTime(),
                    joinedSession.getChannelId());
        }

        // On 200 listeners get the new Session, otherwise only the response code, each wrapped in
        // an Object[]. Stats report null ids on failure.
        notifyUiListeners(transId, 16384,
                (session != null) ? new Object[]{session} : new Object[]{resp.getCode()});

        ApiClient.Stats.reportTimed(meetupId, sessionId, getBKInterface2().getServerTime(),
                resp.getCode());
    }

    public void muteParticipantResult(int transId, MuteSessionUser.MuteSessionUserResp resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("mute participant result " + transId + " " + resp);
            Message msg = Message.obtain();
            msg.what = 24586;
            msg.arg1 = transId;
            msg.obj = resp;
            uiHandler.sendMessage(msg);
            return;
        }

        if (resp.getCode() == 200) {
            notifyUiListeners(transId, 4096,
                    new int[]{(Integer) resp.getValue("mutee")},
                    5);
        }
    }

    public void getOnlineStatusResult(int transId, Response resp) {
        if (Thread.currentThread() != this) {
            LOG.debug("getOnlineStatusResult asynchronously");
            Message msg = Message.obtain();
            msg.what = 24592;
            msg.obj = resp;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        // Only the phone-number lookup result is handled here; other Response types produce no
        // event.
        if (resp instanceof GetUserOnlineStatesByPNums.GetUserOnlineStatesByPNumsResp) {
            UserOnlineState[] userOnlineStates =
                    ((GetUserOnlineStatesByPNums.GetUserOnlineStatesByPNumsResp) resp).getStates();
            Map<String, Bundle> phoneMap = new HashMap<String, Bundle>();

            for (UserOnlineState state : userOnlineStates) {
                Bundle data = new Bundle();
                data.putInt("uid", state.getUid());
                data.putString("fullNumber", state.getPNum());

                // The account's own entry uses the loaded account user; others use the stored
                // friend, and get no nick or photo when none is found.
                if (state.getUid() == accountUser.getUid()) {
                    data.putString("nick", accountUser.getNickname());
                    data.putString("userPhotoUri", accountUser.getUserPhotoUri());
                } else {
                    User friend =
                            MeetupDataHelper.getFollowerByPhone(state.getPNum());
                    if (friend != null) {
                        data.putString("nick", friend.getNickname());
                        data.putString("userPhotoUri", friend.getUserPhotoUri());
                    }
                }

                // save state in two formats just in case the length number does not match for user to get online state
                String[] queryPhones = (String[]) resp.getValue("queryPhones");
                // Only the first queried number that ends the full number gets the extra entry.
                for (String query : queryPhones) {
                    if (state.getPNum().endsWith(query)) {
                        phoneMap.put(query, data);
                        break;
                    }
                }

                phoneMap.put(state.getPNum(), data);
            }

            // No event is sent when no states came back.
            if (!phoneMap.isEmpty()) {
                notifyUiListeners(transId, 134217728, false, phoneMap);
            }
        }
    }

    public void leaveMeetup(int transId, String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("leave meetup " + meetupId);
            Message msg = Message.obtain();
            msg.what = 12294;
            msg.arg1 = transId;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 5, new LeaveMeetup
                (meetupId));
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void postponeSession(int transId, String sessionId, int callType) {
        if (Thread.currentThread() != this) {
            LOG.debug("postpone this session " + sessionId);
            Message msg = Message.obtain();
            msg.what = 12300;
            msg.arg1 = transId;
            msg.obj = sessionId;
            msg.arg2 = callType;
            uiHandler.sendMessage(msg);
            return;
        }

        // Stored as 3 before sending and kept even if sending fails.
        MeetupDataHelper.updateSessionFlag(sessionId, 3);

        ActionRequest req = new ActionRequest(transId, 12, new PostponeJoiningSession
                (sessionId, callType));
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void switchParticipant(int transId, String sessionId, int uid, boolean muted) {
        if (Thread.currentThread() != this) {
            LOG.debug("switch participant " + uid + " mute status " + muted);
            Message msg = Message.obtain();
            msg.what = 12298;
            msg.arg1 = transId;
            msg.obj = sessionId;
            Bundle bundle = new Bundle();
            bundle.putInt("mutee", uid);
            bundle.putBoolean("isMuted", muted);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req;
        // Muting oneself uses action 15; muting anyone else uses 9.
        if (uid == accountInfo.userId) {
            req = new ActionRequest(transId, 15, new MuteSessionUser(sessionId, uid, muted));
        } else {
            req = new ActionRequest(transId, 9, new MuteSessionUser(sessionId, uid, muted));
        }

        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void syncActiveSessionResult(int transId, String sessionId, long startTime) {
        if (Thread.currentThread() != this) {
            LOG.debug("sync active session result " + sessionId + " " + startTime);
            Message msg = Message.obtain();
            msg.what = 24595;
            msg.arg1 = transId;
            msg.obj = sessionId;
            Bundle bundle = new Bundle();
            bundle.putLong("channel", startTime);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 131072, sessionId,
                startTime);
    }

    public final void notifyUiWithMessage(int code, String message,
                                          Serializable payload) {
        notifyUiWithCode(0,
                code, message, payload);
    }

    public void joinSessionWithId(int transId, String sessionId, String channel) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously join session with session id " + sessionId + " " + channel);
            Message msg = Message.obtain();
            msg.what = 12295;
            msg.arg1 = transId;
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);
            data.putString("channel", channel);
            msg.setData(data);
            uiHandler.sendMessage(msg);
            return;
        }

        try {
            long timestamp = System.currentTimeMillis();
            getBKInterface2().getBkService().recordTimestamp("call_estb".hashCode(), timestamp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Local state is set before the request. A RemoteException is only printed, so the state
        // stays 0 either way.
        MeetupDataHelper.updateSessionFlag(sessionId, 0);

        ActionRequest req = new ActionRequest(transId, 6, new JoinSession(sessionId));
        req.putString("channel", channel);
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        notifyUiCode(105, sessionId);
        // Joining ends the incoming-call phase: the ringtone stops and the readiness timeout is
        // cancelled.
        stopAllTasks();
    }

    public void pullMessage(int transId, String meetupId, String repId, long readId, long headId) {
        if (Thread.currentThread() != this) {
            LOG.debug("pullMessage asynchronously");
            Message msg = Message.obtain();
            msg.what = 12307;
            msg.obj = meetupId;
            msg.arg1 = transId;
            Bundle bundle = new Bundle();
            bundle.putString("repId", repId);
            bundle.putLong("readId", readId);
            bundle.putLong("headId", headId);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        // Pages hold 50 messages. pullType 1 and the extras let pullMessageResult() route the
        // reply and read meetup_id and rep_id back.
        final GetMessages message = new GetMessages(meetupId, readId, headId, 50);
        ActionRequest req = new ActionRequest(transId, 21, message);
        req.putInt("pullType", 1);
        req.putString("rep_id", repId);
        req.putLong("readId", readId);
        req.putLong("headId", headId);
        req.putInt("size", 50);
        req.putString("meetup_id", meetupId);

        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyMeetup(int transId, String meetupId, String action, String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously notify meetup " + meetupId + " " + action + " " +
                    sessionId);
            Message msg = Message.obtain();
            msg.what = 12312;
            msg.arg1 = transId;
            msg.obj = meetupId;
            Bundle data = new Bundle();
            data.putString("action", action);
            data.putString("sessionId", sessionId);
            msg.setData(data);
            uiHandler.sendMessage(msg);
            return;
        }

        com.chat.protocol.packet.Message2 message = new com.chat.protocol.packet.Message2(meetupId, sessionId, 2, action);
        try {
            getBKInterface2().getSessionService().send(new ActionRequest(transId, 24, message));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits invitees by whether their number ends a known meetup member's number. Matches get
     * that member's uid written onto the invitee object and go to inviteNewUsersToSession(). The
     * rest go to inviteNewUsersToMeetup(). Both requests share transId.
     */
    public void inviteUsers(int transId, String meetupId, String sessionId, List<Follower>
            invitees, ArrayList<Integer> pstnStamps) {
        if (meetupId == null && sessionId == null) {
            new IllegalArgumentException("meetup(" + meetupId + ") and session" + sessionId +
                    " both null");
        }

        List<Follower> existingUsers = MeetupDataHelper.getFollowersByStatus(meetupId, ">=", -11);

        final ArrayList<Follower> newUsers =
                new ArrayList<>(invitees.size());
        final ArrayList<Follower> oldMembers =
                new ArrayList<>(invitees.size());

        boolean foundInMemberList;

        for (Follower invitee : invitees) {
            foundInMemberList = false;

            for (Follower member : existingUsers) {
                // Suffix match: a member stored with the full number matches an invitee entered
                // without the prefix, not the other way round.
                if (member.getPhoneNumber().endsWith(invitee.getPhoneNumber())) {
                    invitee.setUid(member.getUid());
                    foundInMemberList = true;
                    LOG.debug("found in member list");
                    break;
                }
            }

            if (foundInMemberList) {
                oldMembers.add(invitee);
            } else {
                newUsers.add(invitee);
            }
        }

        LOG.debug("inviteUsers newUsers " + newUsers.size() + " oldMember " + oldMembers.size());

        if (newUsers.size() > 0) {
            inviteNewUsersToMeetup(transId, meetupId, newUsers, pstnStamps);
        }

        if (oldMembers.size() > 0) {
            inviteNewUsersToSession(transId, sessionId, oldMembers, pstnStamps);
        }
    }

    public void inviteNewUsersToSession(final int transId, String sessionId, ArrayList<Follower>
            newInvitees, ArrayList<Integer> pstnInvitees) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously invite new users " + newInvitees + " to session " +
                    sessionId);
            Message msg = Message.obtain();
            msg.what = 12293;
            msg.arg1 = transId;

            ArrayList<?>[] args = new ArrayList[2];
            args[0] = newInvitees;
            args[1] = pstnInvitees;
            msg.obj = args;

            Bundle bundle = new Bundle();
            bundle.putString("sessionId", sessionId);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        Object[] stampedUids = buildStampedUids(newInvitees, pstnInvitees);
        InviteUsersToSession payload = new InviteUsersToSession(sessionId, stampedUids);
        ActionRequest req = new ActionRequest(transId, 4, payload);
        req.putSerializable("invitees", newInvitees);

        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void leaveSession(int transId, String sessionId, boolean quietly) {
        if (Thread.currentThread() != this) {
            LOG.debug("leave session " + sessionId);
            Message msg = Message.obtain();
            msg.what = 12296;
            msg.arg1 = transId;
            msg.obj = sessionId;
            msg.arg2 = quietly ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 7, new LeaveSession(sessionId));
        if (quietly) {
            req.putBoolean("__quietly", true);
        }

        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void askPstnUsersToLeave(int transId, String sessionId, int[] uids) {
        if (Thread.currentThread() != this) {
            LOG.debug("askPstnUsersToLeave " + sessionId + " " + Arrays.toString(uids));
            Message msg = Message.obtain();
            msg.what = 12342;
            msg.arg1 = transId;
            msg.obj = sessionId;
            Bundle bundle = new Bundle();
            bundle.putIntArray("uids", uids);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 36,
                new AskPstnUsersToLeave(sessionId,
                uids));
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyUserProfileUpdated(int transId, ArrayList<String> phones) {
        if (Thread.currentThread() != this) {
            LOG.debug("notifyUiUserProfileUpdated asynchronously " + transId + " " +
                    phones);
            Message msg = Message.obtain();
            msg.what = 24599;
            msg.arg1 = transId;
            msg.obj = phones;
            uiHandler.sendMessage(msg);
            return;
        }

        // The account is reloaded only when its own number is among the updated phones.
        if (phones.contains(accountUser.getPhoneNumber())) {
            loadAccountInfo();
        }

        notifyUi(268435456,
                new cc.alnerex.core.Message2(47, phones));
    }

    public void createSessionWithUser(int transId, ArrayList<? extends Follower> members,
                                      List<Integer> pstnStamps) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously create session with user " + members);
            Message msg = Message.obtain();
            msg.what = 12290;
            msg.arg1 = transId;

            List<?>[] args = new List[2];
            args[0] = members;
            args[1] = pstnStamps;
            msg.obj = args;

            uiHandler.sendMessage(msg);
            return;
        }

        // Tone 0 loops until a result handler or a later system message stops it; the failure
        // branches of both create results stop it.
        soundController.play(0, true, false);

        try {
            long timestamp = System.currentTimeMillis();
            // Both timestamps get the same start time, while joinSessionWithId() records only
            // call_estb.
            getBKInterface2().getBkService().recordTimestamp("call_dlvy".hashCode(), timestamp);
            getBKInterface2().getBkService().recordTimestamp("call_estb".hashCode(), timestamp);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Object[] stampedPhones = buildStampedPhones(members, pstnStamps);
        CreateSession payload = new CreateSession(stampedPhones);
        ActionRequest req = new ActionRequest(transId, 2, payload);
        req.putSerializable("members", members);
        HashMap<String,String> params = new HashMap<String,String>(2);
        params.put("type", "byPhone");
        params.put("count", Integer.toString(members.size()));
        AnalyticsBridge.getInstance().trackEventWithParams("start_call", params);

        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void uploadContacts(int transId, ArrayList<String> phones, boolean append) {
        if (Thread.currentThread() != this) {
            LOG.debug("uploadContacts " + phones + " " + append);
            Message msg = Message.obtain();
            msg.what = 24600;
            msg.obj = phones;
            msg.arg1 = transId;
            msg.arg2 = append ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        UploadContactHashes2 req = new UploadContactHashes2(phones, append);
        req.putValue("countryInfo", AvatarUtils.getAccountNames());
        ActionRequest actionReq = new ActionRequest(transId, 17, req);

        try {
            getBKInterface2().getSessionService().send(actionReq);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries online states, sending at most 200 uids or phone numbers per request.
     */
    public void getOnlineStatus(int transId, List<User> users, String isoForParse) {
        // The request is also re-posted while the service is unbound, even from this thread. It
        // keeps cycling through the queue until binding completes.
        if (Thread.currentThread() != this || !getBKInterface2().isBound()) {
            LOG.debug("getOnlineStatus asynchronously " + users + " " + isoForParse);
            Message msg = Message.obtain();
            msg.what = 12306;
            msg.obj = users;
            msg.arg1 = transId;
            Bundle bundle = new Bundle();
            bundle.putString("isoForParse", isoForParse);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        // Nothing is sent when checkStatus() fails or while sessionState is 0.
        if (!getBKInterface2().checkStatus()) {
            return;
        }

        if (sessionState == 0) {
            return;
        }

        List<Integer> uidList = new ArrayList<Integer>();
        List<String> phoneList = new ArrayList<String>();

        // Skips the account's own uid and any uid that AvatarUtils.isUserUid() accepts. Users with
        // a positive uid are queried by uid, the rest by phone number.
        for (User user : users) {
            int uid = user.getUid();
            if (uid == accountInfo.userId || AvatarUtils.isUserUid(uid)) {
                continue;
            }

            if (user.getUid() > 0) {
                uidList.add(user.getUid());
            } else {
                phoneList.add(user.getPhoneNumber());
            }
        }

        if (!uidList.isEmpty()) {
            Integer[] uids = uidList.toArray(new Integer[uidList.size()]);
            // Each request holds at most 200 entries. Example: 450 uids need ceil(450 / 200) = 3
            // requests of 200, 200 and 50; the last length is 450 − 2 × 200 = 50.
            int totalMessageCount = (int) Math.ceil((float) uids.length / 200);
            LOG.debug("getOnlineStatus uid count: " + uids.length + " segments: " + totalMessageCount);

            for (int i = 0; i < totalMessageCount; i++) {
                int messageLen = (i == totalMessageCount - 1) ? (int) (uids.length - i * 200.0f) : 200;
                int[] userPsList = new int[messageLen];
                for (int k = 0; k < userPsList.length; k++) {
                    userPsList[k] = uids[i * 200 + k];
                }

                GetUserOnlineStates2 states = new GetUserOnlineStates2(userPsList);
                ActionRequest actionReq = new ActionRequest(transId, 18, states);

                try {
                    getBKInterface2().getSessionService().send(actionReq);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Phone numbers are batched the same way, and each request carries isoForParse in its
        // extras.
        if (!phoneList.isEmpty()) {
            String[] phones = phoneList.toArray(new String[phoneList.size()]);
            int totalMessageCount = (int) Math.ceil((float) phones.length / 200);
            LOG.debug("getOnlineStatus phone count: " + phones.length + " segments: " + totalMessageCount);

            for (int i = 0; i < totalMessageCount; i++) {
                int messageLen = (i == totalMessageCount - 1) ? (int) (phones.length - i * 200.0f) : 200;
                String[] userPsList = new String[messageLen];
                for (int k = 0; k < userPsList.length; k++) {
                    userPsList[k] = phones[i * 200 + k];
                }

                GetUserOnlineStatesByPNums req = new GetUserOnlineStatesByPNums(userPsList);
                ActionRequest actionReq = new ActionRequest(transId, 19, req);
                actionReq.putString("isoForParse", isoForParse);
                try {
                    getBKInterface2().getSessionService().send(actionReq);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void onServiceBound(int transId, boolean bound) {
        if (Thread.currentThread() != this) {
            LOG.debug("onServiceBound asynchronously " + transId + " " + bound);
            Message msg = Message.obtain();
            msg.what = 12302;
            msg.arg1 = transId;
            msg.obj = bound;
            uiHandler.sendMessage(msg);
            return;
        }

        // Losing the service stops the echo test locally: players are released, a pending
        // stop-echo message is removed and tone 0 stops.
        if (!bound) {
            releaseMediaPlayers();

            removeMessages(12328);

            if (soundController != null) {
                soundController.stop(0);
            }
        }
    }

    public void getUnreadBriefResult(ActionResult result) {
        if (Thread.currentThread() != this) {
            LOG.debug("getUnreadBriefResult asynchronously " + result);
            Message msg = Message.obtain();
            msg.what = 24594;
            msg.obj = result;
            uiHandler.sendMessage(msg);
            return;
        }

        if (((Response) result.getResp())
                .getCode() == 200) {
            ArrayList<String> meetups = result.getExtras().getStringArrayList("meetupIds");
            if (meetups != null && !meetups.isEmpty()) {
                notifyUi(536870912, meetups);

                if (messageNotifier != null) {
                    Map<String, Integer> pendingCounts = MeetupDataHelper
                            .getRepUnreadCounts();

                    messageNotifier.setPendingCounts(pendingCounts);
                    // The notification is redrawn with the new counts only if it is already
                    // showing.
                    if (messageNotifier.isShowing()) {
                        messageNotifier.showMessage(null);
                    }
                }
            }
        }
    }

    public final void rcUserJoined(Participant user) {
        if (Thread.currentThread() != this) {
            LOG.debug("rcUserJoined() - handle user joined to rc asynchronously");
            Message msg = Message.obtain();
            msg.what = 32779;
            msg.obj = user;
            uiHandler.sendMessage(msg);
            return;
        }

        // Only participants of the session held by the readiness check are passed on. With nothing
        // locked, lockedRcSessionId is null and every event is dropped.
        if (!user.getSessionId().equals(lockedRcSessionId)) {
            LOG.warn("user joined is not for RC(" + lockedRcSessionId + "), ignore it");
            return;
        }

        synchronized (lock) {
            notifyUi(2097152, user);
        }
    }

    public final void messageArrived(final Message2 msg) {
        if (Thread.currentThread() != this) {
            LOG.debug("messageArrived() - handle new message thread asynchronously");
            Message rpcMessage = Message.obtain();
            rpcMessage.what = 32769;
            rpcMessage.obj = msg;
            uiHandler.sendMessage(rpcMessage);
            return;
        }

        ChatEntry entry;
        // Meetup messages look up the sender among meetup members and session messages among
        // session members. Sender uid 0 has no member entry.
        if (PhoneUtils.isBlank(msg.getSessionId())) {
            if (msg.getSender() == 0) {
                entry = new ChatEntry(msg.getType(), msg, null);
            } else {
                entry = new ChatEntry(msg.getType(), msg,
                        MeetupDataHelper.getFollowerByIdAndMeetup(msg.getSender(), msg.getMeetupId()));
            }
        } else {
            Session session = MeetupDataHelper.getSessionById(msg.getSessionId());
            if (session != null) {
                session.getStatus();
            }
            if (msg.getSender() == 0) {
                entry = new ChatEntry(msg.getType(), msg, null);
            } else {
                entry = new ChatEntry(msg.getType(), msg,
                        MeetupDataHelper.getFollowerBySession(msg.getSender(), msg.getSessionId()));
            }
        }

        LOG.debug("messageArrived " + msg + " " + entry + " " + focusCounts);

        notifyUi(1, entry);

        // Types 90 and above are only shown. They skip unread counters, notifications and the
        // meetup refresh.
        if (msg.getType() >= 90) {
            return;
        }

        String meetupId = msg.getMeetupId();
        if (meetupId == null) {
            return;
        }

        Bundle readInfo = MeetupDataHelper.getUnreadInfo(meetupId);
        if (readInfo != null) {
            long readId = readInfo.getLong("readId");
            long headId = readInfo.getLong("headId");
            // Taken before this message moves headId, so it means the reader was fully caught up.
            boolean sameId = (readId == headId);
            int unreadCount = readInfo.getInt("unread_count");
            ContentValues values = new ContentValues();
            // headId only grows; an older or repeated message id leaves it unchanged.
            if (msg.getMessageId() > headId) {
                values.put("headId", msg.getMessageId());
            }

            // a focused meetup or session is being read, so it is marked read instead of notified
            if (hasFocus(msg.getMeetupId()) || hasFocus(msg.getSessionId())) {
                // A focused, caught-up meetup follows the new message as read. Example: readId =
                // headId = 40 and message 41 arrives, giving readId 41, headId 41 and unread 0.
                // With readId 38, only headId moves to 41 and the unread count is kept.
                if (sameId) {
                    values.put("readId", msg.getMessageId());
                    values.put("unread_count", 0);
                }
                MeetupDataHelper.updateUnreadCount(meetupId, values);
            } else if (shouldNotify(msg)) {
                if (messageNotifier == null) {
                    Map<String, Integer> pendingCounts = MeetupDataHelper
                            .getRepUnreadCounts();
                    messageNotifier = new MessageNotifier(context, pendingCounts);
                }

                messageNotifier.showMessage(msg);
                callNotifier.play(1, false);
                values.put("unread_count", ++unreadCount);
                MeetupDataHelper.updateUnreadCount(meetupId, values);
            }

            // The refresh goes out whenever unread info exists, even when neither branch wrote
            // anything.
            MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(meetupId);
            notifyUi(65536,
                    item != null ? item : meetupId);
        }
    }

    public final void missCall(Session session) {
        if (Thread.currentThread() != this) {
            LOG.debug("missCall() - handle miss call asynchronously");
            Message msg = Message.obtain();
            msg.what = 12304;
            msg.obj = session;
            uiHandler.sendMessage(msg);
            return;
        }

        MeetupDataHelper.updateSessionFlag(session.getSessionId(), 1);
        // The first missed call creates the notifier and shows it without a meetup id. Later ones
        // pass the meetup id when it isn't blank. State 1 is stored first either way.
        if (missedCallNotifier == null) {
            missedCallNotifier = new MissedCallNotifier(context);
            missedCallNotifier.showMissedCall(null);
        } else if (!PhoneUtils.isBlank(session.getMeetupId())) {
            missedCallNotifier.showMissedCall(session.getMeetupId());
        }

        MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(session
                .getMeetupId());
        notifyUi(65536,
                item != null ? item : session.getMeetupId());
    }

    /** True when the service holds this session in the readiness-check (RC) state. */
    private boolean isInReadinessCheck(String sessionId) {
        try {
            return getBKInterface2().getBkService().isSupported(sessionId);
        } catch (RemoteException e) {
            return false;
        }
    }

    public final void incomingCall(Session session, int flags) {
        if (Thread.currentThread() != this) {
            LOG.debug("incomingCall() - handle incoming call asynchronously");
            Message msg = Message.obtain();
            msg.what = 32770;
            msg.obj = session;
            msg.arg1 = flags;
            uiHandler.sendMessage(msg);
            return;
        }

        LOG.debug("incomingCall " + session + " " + flags);

        if (session == null) {
            throw new IllegalArgumentException("session should not be null");
        }

        // Waits at most 500 × 20 ms = 10 s for the service to bind. The sleep runs on the app
        // thread, so all other queued work waits meanwhile. If binding still hasn't finished, the
        // call is dropped with no UI event.
        int retries = 0;

        // if service is not yet bound, give it more chance to finish binding
        while (!getBKInterface2().isBound() && retries < 500) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retries = retries + 1;
        }

        if (retries >= 500) {
            return;
        }

        String meetupId = session.getMeetupId();
        String sessionId = session.getSessionId();

        LOG.debug("incomingCall " + isInReadinessCheck(sessionId));

        // When the account isn't active for this session, the call is not queued and the UI only
        // gets the meetup refresh event.
        if (!isInReadinessCheck(sessionId)) {
            notifyUi(4,
                    meetupId);
            LOG.info("incoming call while not in RC state " + meetupId + " " + sessionId);
            return;
        }

        boolean scheduleThread = false;

        synchronized (lock) {
            // Checked under lock so it cannot interleave with the readiness thread taking a
            // session off the queue.
            if (isOngoingCall(sessionId)) {
                return;
            }

            // A null queue means no readiness thread is draining it, so whoever allocates the
            // queue also starts the thread; later calls are only appended. Example: three calls in
            // quick succession start one thread, which shows them in arrival order.
            if (pendingCalls == null) {
                pendingCalls = new ArrayList<Session>(3);
                scheduleThread = true;
                LOG.debug("allocate readiness check cache");
            }

            pendingCalls.add(session);
            // The latest call's flags replace earlier ones. The readiness thread, startRingtone()
            // and stopRingtone() all read this one shared value.
            incomingFlags = flags;

            if (scheduleThread) {
                // A previous thread that is still alive is only logged, not stopped, before the
                // new one starts.
                if (readinessThread != null && readinessThread.isAlive()) {
                    LOG.warn("incoming call thread is still running, status: " +
                            readinessThread);
                }

                readinessThread = new ReadinessCheckThread();
                readinessThread.start();

                LOG.debug("start readiness check thread " + readinessThread);
            }
        }

        // Bit 0x10 in the flags suppresses the meetup refresh event for this call.
        if ((incomingFlags & 0x10) == 0) {
            notifyUi(4,
                    meetupId);
        }
    }

    public final void sysMessage(cc.alnerex.core.Message2 message) {
        if (Thread.currentThread() != this) {
            LOG.debug("sysMessage() - handle message from system asynchronously " + message);
            Message msg = Message.obtain();
            msg.what = 28675;
            msg.obj = message;
            uiHandler.sendMessage(msg);
            return;
        }

        int code = message.code;
        switch (code) {
            case 7:
            case 29: {
                // For 7 and 29, extra is a String[] whose first element is parsed as the route
                // flag, data is the sound index and text is the session id.
                boolean route = (message.extra2 != null) ? Boolean.valueOf(((String[]) message.extra2)[0]) : false;
                scheduleAudioRetry(message.msg, (Integer) message.extra, route);
                break;
            }

            case 8:
            case 9: {
                if (missedCallNotifier != null) {
                    missedCallNotifier.cancel();
                }

                if (messageNotifier != null) {
                    messageNotifier.cancel();
                }

                // Sign-out: notifications are cancelled and stored user info cleared before the
                // service is unbound and both services are stopped.
                AppPrefs.getInstance().clearUserInfo();

                // The reason maps -4 to 2, -3 to 1 and any other value to 0. Without data the
                // stored reason is left untouched.
                if (message.extra != null) {
                    int offboardReason;
                    switch ((Integer) message.extra) {
                        case -4:
                            offboardReason = 2;
                            break;
                        case -3:
                            offboardReason = 1;
                            break;
                        default:
                            offboardReason = 0;
                    }

                    AppPrefs.getInstance().setOffBoardReason(offboardReason);
                }
                getBKInterface2().unbind();
                context.stopService(new Intent(context, BKService.class));
                context.stopService(new Intent(context, LinkService.class));
                break;
            }

            case 12:
                notifyUi(4096,
                        new int[]{(Integer) message.extra},
                        7);
                break;

            case 23: {
                ArrayList<Integer> uids = (ArrayList<Integer>) message.extra;
                for (Integer uid : uids) {
                    // Reloads the account once per occurrence of the account's own uid in the
                    // list.
                    if (uid == accountInfo.userId) {
                        loadAccountInfo();
                    }
                }
                notifyUi(268435456, message);
                break;
            }

            case 24: {
                int uid = (Integer) message.extra;
                notifyUi(4096,
                        new int[]{uid},
                        6);

                cc.alnerex.core.Session account = getBKInterface2().getAccount();

                // Only while nobody has joined yet: tone 0 stops, and tone 1 plays for a member in
                // state 0 or for a group call. extra must be a Boolean here.
                if (account != null && account.getUserList().size() == 0) {
                    soundController.stop(0);
                    if (account.getMemberState(uid) == 0 ||
                            account.isGroup()) {
                        soundController.play(1, true, (Boolean) message.extra2);
                    }

                    Session appSession = MeetupDataHelper.getSessionById(account.getSessionId());
                    if (appSession != null && appSession.getCreator() == accountUser.getUid()) {
                        AnalyticsBridge.getInstance().trackEvent("start_call_ringAck");
                    }
                }
                break;
            }

            case 34:
                stopAllTasks();
                break;

            case 40:
                soundController.stop(0);
                soundController.stop(1);
                break;

            case 44:
                notifyUi(4096,
                        new int[]{(Integer) message.extra},
                        6);
                break;

            case 45: {
                Integer soundIndex = (Integer) message.extra;
                Boolean route = (message.extra2 != null) ? (Boolean) message.extra2 : false;

                soundController.stop(0);
                soundController.stop(1);

                // A negative index only stops the tones. text is read as a boolean, so only
                // "true", in any case, gives true.
                if (soundIndex >= 0) {
                    soundController.play(soundIndex, route, Boolean.valueOf(message.msg));
                }
                break;
            }

            case 47:
                if (((ArrayList) message.extra).contains(accountUser.getPhoneNumber())) {
                    loadAccountInfo();
                }
                break;

            default:
                break;
        }

        // No case returns, so every message reaches listeners here, including types already
        // forwarded above.
        notifyUi(268435456, message);

        // A type 9 message with Integer data -3 also shows the forced-logout notification.
        if (message.code == 9 && message.extra != null &&
                (Integer) message.extra == -3) {
            if (forcedLogoutNotifier == null) {
                forcedLogoutNotifier = new LauncherNotifier(context);
            }

            forcedLogoutNotifier.showNotification(context.getString(R.string.label_forced_logout),
                    context.getString(R.string.msg_forced_logout));
        }

        // Always replaces any existing notifier with a new one.
        if (message.code == 28) {
            missedCallNotifier = new MissedCallNotifier(context);
            missedCallNotifier.showMissedCall(null);
        }
    }

    public final void meetupMembersJoined(KeyedList<String, Integer> meetupUsers) {
        if (Thread.currentThread() != this) {
            LOG.debug("meetupMembersJoined() - handle meetup members joined asynchronously");
            Message msg = Message.obtain();
            msg.what = 32776;
            msg.obj = meetupUsers;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUi(8, meetupUsers,
                0);
    }

    public final void contactRegistered(ContactBuddyRegisteredNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("contactRegistered() - handle contact registered asynchronously");
            Message msg = Message.obtain();
            msg.what = 32784;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
            return;
        }

        String phone = notification.getPhoneNumber();
        notification.getUid();

        String name = ContactsQuery
                .getContactName(context, phone);

        NewFriendNotifier newFriendNotifier = new NewFriendNotifier(context);
        newFriendNotifier.showNotification(name, phone);

        notifyUi(67108864);
    }

    public final void userDeclined(SessionUserDeclinedNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("userDeclined() - handle user declined session asynchronously");
            Message msg = Message.obtain();
            msg.what = 32778;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
            return;
        }

        final cc.alnerex.core.Session account = this.getBKInterface2().getAccount();
        if (account != null) {
            // Tone 1 keeps playing while any invitee is still in state 1.
            if (!account.getInvitedMap().values().contains(1)) {
                soundController.stop(1);
            }

            Session appSession = MeetupDataHelper.getSessionById(account.getSessionId());
            if (appSession != null && appSession.getCreator() == accountUser.getUid() && MeetupDataHelper.isSingleFollower(account.getMeetupId())) {
                MeetupDataHelper.updateSessionFlag(notification.getSessionId(), 7);
            }
        }

        notifyUi(524288,
                notification.getUid());

        notifyUi(4096,
                new int[]{notification.getUid()},
                7);
    }

    public final void userJoined(SessionUserJoinedNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("userJoined() - handle user joined to session asynchronously");
            Message msg = Message.obtain();
            msg.what = 32772;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
        }
    }

    public final void userLeft(SessionUserLeftNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("userLeft() - handle user leave session asynchronously");
            Message msg = Message.obtain();
            msg.what = 32773;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUi(4096,
                new int[]{notification.getUid()},
                2);
    }

    public final void userMuted(SessionUserMutedNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("userMuted() - handle user muted session asynchronously");
            Message msg = Message.obtain();
            msg.what = 32777;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
            return;
        }

        int muteeUid = notification.getMuteeUid();
        LOG.debug("switch participant" + muteeUid + " mute status" + notification.isMuted());

        notifyUi(4096,
                new int[]{muteeUid},
                5);
    }

    public final void userPostponed(SessionUserPostponedNotification notification) {
        if (Thread.currentThread() != this) {
            LOG.debug("userDeclined() - handle user postponed session asynchronously");
            Message msg = Message.obtain();
            msg.what = 32781;
            msg.obj = notification;
            uiHandler.sendMessage(msg);
            return;
        }

        cc.alnerex.core.Session account = this.getBKInterface2().getAccount();
        if (account != null) {
            if (!account.getInvitedMap().values().contains(1)) {
                soundController.stop(1);
            }
        }

        notifyUi(4194304, notification.getUid());

        notifyUi(4096,
                new int[]{notification.getUid()},
                7);
    }

    /**
     * Sets the uids whose speaking updates are passed on to the UI; null passes all of them.
     */
    public void setActiveObject(Object activeSpeaker) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = 12341;
            msg.obj = activeSpeaker;
            uiHandler.sendMessage(msg);
        } else {
            this.activeSpeaker = activeSpeaker;
        }
    }

    /**
     * Several screens can hold focus on the same id, which stays focused until each has released
     * it. Example: gain, gain, release leaves count 1 and hasFocus() true; a second release
     * removes the id. A release without a matching gain is ignored. This runs on the caller's
     * thread, so the map is guarded by focusLock.
     */
    public final void updateFocusCount(String id, boolean forGain) {
        if (focusCounts == null) {
            LOG.warn("app thread is not ready");
            return;
        }

        if (PhoneUtils.isBlank(id)) {
            LOG.warn("id is empty " + id);
            return;
        }

        synchronized (focusLock) {
            Integer count;
            if (forGain) {
                count = focusCounts.get(id);
                if (count == null) {
                    focusCounts.put(id, 1);
                } else {
                    focusCounts.put(id, count + 1);
                }
            } else {
                count = focusCounts.get(id);
                if (count == null || count == 0) {
                    LOG.warn("no focus, need not to remove " + id + " " + count);
                    return;
                }

                // The entry is removed rather than left at 0, because hasFocus() only checks
                // whether the key exists.
                if (count == 1) {
                    focusCounts.remove(id);
                } else {
                    focusCounts.put(id, count - 1);
                }
            }
        }
    }

    public void sendDtmf(String meetupId, int[] invitees, String dtmf) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = 12340;
            msg.obj = meetupId;
            Bundle bundle = new Bundle();
            bundle.putString("dtmf", dtmf);
            bundle.putIntArray("uids", invitees);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        // Dropped rather than queued while the service is unbound; -99 marks a request no UI
        // transaction waits for.
        if (!getBKInterface2().isBound()) {
            return;
        }

        ActionRequest req = new ActionRequest(-99, 35, new SendDtmfMsg(meetupId, invitees, dtmf));
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void voiceStatusChanged(HashMap<Integer, Integer> tracks) {
        if (Thread.currentThread() != this) {
            LOG.debug("voiceStatusChanged() - handle voice status changed asynchronously");
            Message msg = Message.obtain();
            msg.what = 28674;
            msg.obj = tracks;
            uiHandler.sendMessage(msg);
            return;
        }

        // Only the first key in iteration order is used. HashMap order is unspecified, so with
        // several tracks the uid reported is arbitrary. An empty map reports uid 0.
        boolean first = true;
        int uid = 0;
        for (Map.Entry<Integer, Integer> entry : tracks.entrySet()) {
            LOG.debug("voiceStatusChanged " + entry.getKey() + " " + entry.getValue());
            if (first) {
                uid = entry.getKey();
                first = false;
            }
        }

        // activeSpeaker is either null, meaning pass every uid, or an int[] filter; any other type
        // fails the cast.
        if (activeSpeaker == null) {
            notifyUi(4096,
                    new int[]{uid}, 4);

        } else if (IntArrays.contains((int[]) activeSpeaker, uid)) {
            notifyUi(4096,
                    new int[]{uid}, 4);
        }
    }

    public void notifyBackground(boolean yes) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = 24608;
            msg.obj = yes;
            uiHandler.sendMessage(msg);
            return;
        }

        // Like sendDtmf(), dropped while unbound instead of waiting.
        if (!getBKInterface2().isBound()) {
            return;
        }

        ActionRequest req = new ActionRequest(-99, 34, null);
        req.putBoolean("isBackground", yes);
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final boolean hasFocus(String id) {
        synchronized (focusLock) {
            return focusCounts.containsKey(id);
        }
    }

    public final void waitForStart() {
        // Polls every 20 ms with no timeout until run() sets threadReady. accountInfo is read
        // afterwards, so this relies on run() having loaded it first.
        while (!threadReady) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LOG.debug("wait for " + CallServiceThread.class.getSimpleName());
        }

        RemoteLog.setUserId(String.valueOf(accountInfo.userId));
    }

    public void declineJoinSessionResult(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("decline to join session result " + transId + " ");
            Message msg = Message.obtain();
            msg.what = 24587;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 262144);
    }

    /**
     * Works through pendingCalls one at a time. For each queued session it launches
     * ActivityReadinessCheck, starts the ringtone and arms a 50 second timeout, then parks in
     * lockReadinessCheck() until unlockReadinessCheck() interrupts it. It exits once the queue is
     * empty or its head is null.
     */
    private class ReadinessCheckThread extends Thread {
        @Override
        public void run() {
            while (true) {
                final Session lastSession;

                synchronized (lock) {
                    // pendingCalls is shared with incomingCall() on the app thread, so the queue
                    // is read and shrunk only while holding lock.
                    if (pendingCalls != null && pendingCalls.size() != 0) {
                        lastSession = pendingCalls.get(0);
                        pendingCalls.remove(0);

                        if (lastSession != null) {
                            // A session that has become the ongoing call in the meantime is
                            // dropped without a readiness screen. continue leaves the synchronized
                            // block and takes the next queued session.
                            if (isOngoingCall(lastSession.getSessionId())) {
                                continue;
                            }
                        } else {
                            resetState();
                            return;
                        }
                    } else {
                        resetState();
                        return;
                    }

                    Intent readiness = new Intent(context, ActivityReadinessCheck.class);
                    readiness.putExtra("session", lastSession);
                    // incomingFlags holds the flags of the most recently queued call, which need
                    // not be lastSession's own.
                    readiness.putExtra("incoming_call_flag", incomingFlags);
                    readiness.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(readiness);
                    } catch (Exception e) {
                        LOG.warn(Log.getStackTraceString(e));
                    }

                    LOG.debug("launch readiness check for " + lastSession);
                }

                // Ringing and the timeout are set up outside lock, so incomingCall() can keep
                // queueing calls meanwhile.
                startRingtone();
                cancelScheduledTasks();

                // A single-thread scheduler is made per round after the previous one has been
                // cancelled and shut down, so at most one timeout is pending at a time.
                scheduler = Executors.newScheduledThreadPool(1);
                scheduledTask = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the ringtone stops and the UI gets code 114. If
                        // ActivityReadinessCheck is not the top activity of this app, the
                        // readiness thread is then woken so the next queued call can be handled.
                        stopAllTasks();
                        // Cancelling its own future interrupts this thread; clear the flag so the
                        // delay below is kept.
                        Thread.interrupted();

                        String topClass = null;
                        ActivityManager manager = (ActivityManager) context.getSystemService(
                                Context.ACTIVITY_SERVICE);

                        try {
                            // getRunningTasks(5) looks only at the five most recent tasks. If
                            // several of them belong to this package, the last one examined
                            // decides topClass. Any failure leaves topClass null, which counts as
                            // not on top.
                            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(5);
                            for (ActivityManager.RunningTaskInfo task : tasks) {
                                String currentPkg = task.topActivity.getPackageName();
                                if (PhoneUtils.equalsNullSafe(currentPkg,
                                        context.getPackageName())) {
                                    topClass = task.topActivity.getClassName();
                                }
                            }
                        } catch (Exception e) {
                            LOG.warn(Log.getStackTraceString(e));
                        }

                        boolean notOnTop = !PhoneUtils.equalsNullSafe(topClass,
                                ActivityReadinessCheck.class.getName());

                        notifyUiWithInt(114);

                        if (notOnTop) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                LOG.error(Log.getStackTraceString(e));
                            }

                            unlockReadinessCheck();
                        }
                    }
                }, 50, TimeUnit.SECONDS);

                // blocks until unlockReadinessCheck() interrupts this thread
                lockReadinessCheck(lastSession.getSessionId());
            }
        }

        /**
         * Runs under lock together with the decision to quit. A null pendingCalls is what tells
         * incomingCall() to start a fresh readiness thread for the next call.
         */
        private void resetState() {
            lockedRcSessionId = null;
            pendingCalls = null;
            LOG.debug("no readiness check so far, quit thread");
        }
    }

    public void pullMessageResult(int transId, ActionResult result) {
        if (Thread.currentThread() != this) {
            LOG.debug("pullMessageResult asynchronously ");
            Message msg = Message.obtain();
            msg.what = 24593;
            msg.obj = result;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        boolean success = ((Response) result.getResp())
                .getCode() == 200;

        Bundle bundle = result.getExtras();

        int pullType = bundle.getInt("pullType");
        String meetupId = bundle.getString("meetup_id");

        // Type 1 is forwarded with its paging flags. Type 2 only refreshes the meetup, and only on
        // success. Other types are ignored.
        switch (pullType) {
            case 1:
                String repId = bundle.getString("rep_id");
                String sessionIds = bundle.getString("newSessionIds");
                String messageIds = bundle.getString("newIds");
                boolean finished = bundle.getBoolean("finish");

                notifyUi(1073741824, meetupId, repId, success, finished,
                        sessionIds, messageIds);

                break;

            case 2:
                if (success) {
                    MeetupCacheItem meetup = MeetupDataHelper.getHomeMeetup(meetupId);
                    notifyUi(65536,
                            meetup != null ? meetup : meetupId);
                }
                break;

            default:
                break;
        }
    }

    public void leaveSession(int transId, String sessionId) {
        leaveSession(transId, sessionId, false);
    }

    public void updateMeetupName(int transId, String meetupId, String newName) {
        if (Thread.currentThread() != this) {
            LOG.debug("update meetup " + meetupId + " new name " + newName);
            Message msg = Message.obtain();
            msg.what = 12297;
            msg.arg1 = transId;
            msg.obj = meetupId;
            Bundle bundle = new Bundle();
            bundle.putString("newName", newName);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 8, new UpdateMeetup(meetupId, newName));
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyMeetupResult(int transId, String meetupId, String action, String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously notify meetup result " + action);
            Message msg = Message.obtain();
            msg.what = 24597;
            msg.arg1 = transId;
            msg.obj = meetupId;
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("sessionId", sessionId);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 4096,
                new int[]{accountInfo.userId},
                7);
    }

    /**
     * Creates a session for a meetup; meetups that cannot take one directly fall back to
     * creating a session with its members.
     */
    public void createSessionWithMeetup(int transId, String meetupGuid,
                                        ArrayList<? extends Follower> extraMembers, ArrayList<Integer> pstnStamps) {
        if (Thread.currentThread() != this) {
            LOG.debug("asynchronously create session with meetup " + meetupGuid + " " +
                    extraMembers + " " + pstnStamps);
            Message msg = Message.obtain();
            msg.what = 12291;
            msg.arg1 = transId;

            ArrayList<?>[] args = new ArrayList[2];
            args[0] = extraMembers;
            args[1] = pstnStamps;
            msg.obj = args;

            Bundle bundle = new Bundle();
            bundle.putString("meetupId", meetupGuid);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        ArrayList<Follower>
                existingUsers = MeetupDataHelper.getFollowersByStatus(meetupGuid, ">=", -12);
        // A meetup whose only stored member has uid 0 is treated like the prefixed ids below.
        boolean recommendOrInviteMessage = (existingUsers.size() == 1 &&
                existingUsers.get(0).getUid() == 0);

        // These meetups get their session from the members' phone numbers, plus extraMembers, via
        // createSessionWithUser(). The return matters: createSessionWithUser() plays the call tone
        // and records the timestamps itself, so going on would do both twice.
        if (meetupGuid.startsWith("inviter::") ||
                meetupGuid.startsWith("recommend::") ||
                meetupGuid.startsWith("pstn::") || recommendOrInviteMessage) {
            if (extraMembers != null) {
                existingUsers.addAll(extraMembers);
            }

            createSessionWithUser(transId, existingUsers, pstnStamps);
            return;
        }

        soundController.play(0, true, false);

        try {
            long timestamp = System.currentTimeMillis();
            getBKInterface2().getBkService().recordTimestamp("call_dlvy".hashCode(), timestamp);
            getBKInterface2().getBkService().recordTimestamp("call_estb".hashCode(), timestamp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Only the extra members travel as phone numbers. pstnStamps goes as a plain uid array, or
        // null when absent.
        String[] memberPhones = toPhoneNumbers(extraMembers);

        int[] ids = null;
        if (pstnStamps != null) {
            ids = new int[pstnStamps.size()];
            for (int i = 0; i < pstnStamps.size(); i++) {
                ids[i] = pstnStamps.get(i);
            }
        }

        CreateSessionByMeetupId createSession = new CreateSessionByMeetupId
                (meetupGuid, memberPhones, ids);

        ActionRequest req = new ActionRequest(transId, 3, createSession);
        // new_invitees is attached only when there are extra members.
        if (memberPhones != null) {
            req.putSerializable("new_invitees", extraMembers);
        }

        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        HashMap<String,String> params = new HashMap<String,String>(1);
        params.put("type", "byMeetup");
        AnalyticsBridge.getInstance().trackEventWithParams("start_call", params);
    }

    public void updateProfile(int transId, String nickname, boolean notifyServer) {
        if (Thread.currentThread() != this) {
            LOG.debug("updateProfile asynchronously " + nickname);
            Message msg = Message.obtain();
            msg.what = 12320;
            msg.obj = nickname;
            msg.arg1 = transId;
            msg.arg2 = notifyServer ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        if (notifyServer) {
            ActionRequest req = new ActionRequest(transId, 25, new UpdateProfile(nickname));
            try {
                this.getBKInterface2().getSessionService().send(req);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Integer> uids = new ArrayList<>();
        uids.add(accountInfo.userId);
        // The reload happens whether or not the server is told. Listeners then get type 23
        // carrying the account's own uid.
        loadAccountInfo();

        notifyUi(268435456,
                new cc.alnerex.core.Message2(23, uids));
    }

    public void updateProfileResult(int transId, boolean success) {
        if (Thread.currentThread() != this) {
            LOG.debug("updateProfileResult asynchronously");
            Message msg = Message.obtain();
            msg.what = 24596;
            msg.arg1 = transId;
            msg.arg2 = success ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUi(256, success);
    }

    public final void rcUserLeft(Participant user) {
        if (Thread.currentThread() != this) {
            LOG.debug("rcUserLeft() - handle user left from rc asynchronously");
            Message msg = Message.obtain();
            msg.what = 32780;
            msg.obj = user;
            uiHandler.sendMessage(msg);
            return;
        }

        // Same filter as rcUserJoined(): events for any session other than the locked one are
        // dropped.
        if (!user.getSessionId().equals(lockedRcSessionId)) {
            LOG.warn("user is not for RC(" + lockedRcSessionId + "), ignore it");
            return;
        }

        notifyUi(2097152, user);
    }

    public final void meetupMembersLeft(KeyedList<String, Integer> meetupUsers) {
        if (Thread.currentThread() != this) {
            LOG.debug("meetupMembersLeft() - handle meetup members left asynchronously");
            Message msg = Message.obtain();
            msg.what = 32783;
            msg.obj = meetupUsers;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUi(8, meetupUsers,
                1);
    }

    public final void meetupUpdated2(String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("meetupUpdated() - handle meetup updated asynchronously");
            Message msg = Message.obtain();
            msg.what = 32782;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(meetupId);

        notifyUi(65536,
                item != null ? item : meetupId);
    }

    public void clearMissCallNotifications(String meetupId, boolean sync) {
        if (Thread.currentThread() != this) {
            LOG.debug("clear miss call notifications asynchronously " + meetupId + " " + sync +
                    " " + missedCallNotifier);
            Message msg = Message.obtain();
            msg.what = 24591;
            msg.obj = meetupId;
            msg.arg1 = sync ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        if (missedCallNotifier == null) {
            missedCallNotifier = new MissedCallNotifier(context);
        }

        ArrayList<String> notifiers = new ArrayList<String>();
        // For a meetup with a single member, notifications under that user's linked ids (entry 4
        // of getUserLinks()) are cleared too. A null meetupId passes an empty list and skips the
        // store updates.
        if (meetupId != null) {
            notifiers.add(meetupId);
            List<Follower> followers = MeetupDataHelper.getFollowersByStatus(meetupId, ">=", -11);
            if (followers.size() == 1) {
                notifiers.addAll((ArrayList) MeetupDataHelper.getSingledMeetupByUid(followers.get(0).getUid()).get(4));
            }
        }

        missedCallNotifier.clearNotifications(notifiers, sync);

        if (meetupId != null) {
            MeetupDataHelper.markMissCallsConsumed(meetupId);
            MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(meetupId);
            notifyUi(65536,
                    item != null ? item : meetupId);
        }
    }

    public final void volumeStatusChanged(HashMap<String, Object> params) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = 32786;
            msg.obj = params;
            uiHandler.sendMessage(msg);
            return;
        }

        // params must hold volumeMap and, whenever a call account exists, a non-null justJoined
        // list.
        HashMap<Integer, Integer> tracks = (HashMap<Integer, Integer>) params.get("volumeMap");
        List<Integer> justJoined = (ArrayList<Integer>) params.get("justJoined");

        if (tracks.size() > 0) {
            Integer[] uids = new Integer[tracks.size()];
            tracks.keySet().toArray(uids);

            // The first uid alone decides whether the whole set of uids goes to listeners.
            if (activeSpeaker == null || IntArrays.contains((int[]) activeSpeaker, uids[0])) {
                notifyUi(4096, IntArrays.toPrimitive(uids),
                        3);
            }
        }

        cc.alnerex.core.Session account;
        try {
            account = getBKInterface2().getAccount();
        } catch (IllegalStateException e) {
            account = null;
        }

        if (account != null) {
            notifyUi(4096,
                    IntArrays.toPrimitive(justJoined.toArray(new Integer[justJoined.size()])),
                    1);

            if (justJoined.size() > 0) {
                // -99 is outside 0..8, so this only stops both tones once someone has joined.
                scheduleAudioRetry(account.getSessionId(), -99,
                        false);
                LOG.debug("volumeStatusChanged volumeMap " + tracks + ", justJoined " + justJoined);
                Session appSession = MeetupDataHelper.getSessionById(account.getSessionId());
                if (appSession != null && appSession.getCreator() == accountUser.getUid()) {
                    AnalyticsBridge.getInstance().trackEvent("start_call_heard");
                }
            }
        }
    }

    public final void loadAccountInfo() {
        if (Thread.currentThread() != this) {
            LOG.debug("loadAccountInfo() - load account info asynchronously");
            Message msg = Message.obtain();
            msg.what = 12339;
            uiHandler.sendMessage(msg);
            return;
        }

        accountInfo = new UserInfo(context);

        // accountUser is replaced only for an account with a ticket and a nonzero user id;
        // otherwise the previous one stays.
        if (accountInfo.hasTicket() && accountInfo.userId != 0) {
            accountUser = AccountStore.getMyself(accountInfo);
            LOG.debug("loadAccountInfo " + accountUser);
        }
    }

    /**
     * Notify UI that the postpone request has been processed
     *
     * @param transId trace UI request
     */
    public void postponeSessionResult(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("postpone session result");
            Message msg = Message.obtain();
            msg.what = 24588;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 8388608);
    }

    /**
     * Notify UI that leaving this session call has been processed
     *
     * @param transId   trace UI request
     * @param sessionId id of session that he wants to leave
     */
    public void leaveSessionResult(int transId, String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("leave session result " + sessionId);
            Message msg = Message.obtain();
            msg.what = 24584;
            msg.arg1 = transId;
            msg.obj = sessionId;
            uiHandler.sendMessage(msg);
            return;
        }

        notifyUiListeners(transId, 32768, sessionId);

        // A transId of 0 leaves the tones playing.
        if (transId != 0) {
            soundController.stop(0);
            soundController.stop(1);
        }
    }

    public final void sessionEnd(String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("session end " + sessionId);
            Message msg = Message.obtain();
            msg.what = 32774;
            msg.obj = sessionId;
            uiHandler.sendMessage(msg);
            return;
        }

        Session session = MeetupDataHelper.getSessionBySessionId(accountUser, sessionId);
        if (session == null) {
            LOG.error("sessionEnd session not found in local database " + sessionId);
        } else {
            String meetupId = session.getMeetupId();
            int messageCount = MessageDao.countBySession(sessionId);
            List<Follower>
                    sessionUsers = new ArrayList<Follower>
                    (session.getMembers().length);

            // The account's own slot uses accountUser; other members are looked up in the meetup.
            for (Participant participant : session.getMembers()) {
                if (participant.getUid() == accountInfo.userId) {
                    sessionUsers.add(accountUser);
                } else {
                    sessionUsers.add(MeetupDataHelper.getFollowerByIdAndMeetup(participant.getUid(), meetupId));
                }
            }

            notifyUi(1024,
                    new ChatEntryGroup(0,
                            session, sessionUsers,
                            messageCount));

            stopRingtone();
        }
    }

    public void clearMessageNotifications(String meetupId, boolean sync) {
        if (Thread.currentThread() != this) {
            LOG.debug("clear messages notifications asynchronously " + meetupId + " " + sync +
                    " " + messageNotifier);
            Message msg = Message.obtain();
            msg.what = 12308;
            msg.obj = meetupId;
            msg.arg1 = sync ? 1 : 0;
            uiHandler.sendMessage(msg);
            return;
        }

        if (messageNotifier == null) {
            Map<String, Integer> pendingCounts = MeetupDataHelper
                    .getRepUnreadCounts();

            messageNotifier = new MessageNotifier(context, pendingCounts);
        }

        ArrayList<String> notifiers = new ArrayList<String>();
        // Same rules as clearMissCallNotifications(), applied to message notifications and unread
        // counts.
        if (meetupId != null) {
            notifiers.add(meetupId);
            ArrayList<Follower> followers = MeetupDataHelper.getFollowersByStatus(meetupId,
                    ">=", -11);
            if (followers.size() == 1) {
                notifiers.addAll((ArrayList) MeetupDataHelper.getSingledMeetupByUid(followers.get(0).getUid()).get(4));
            }
        }

        messageNotifier.clear(notifiers, sync);

        if (meetupId != null) {
            MeetupDataHelper.clearUnreadCount(meetupId);
            MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(meetupId);
            notifyUi(65536,
                    item != null ? item : meetupId);
        }
    }

    public UserInfo getAccountInfo() {
        return accountInfo;
    }

    public void syncRegisteredContact(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("syncRegisteredContact with server");
            Message msg = Message.obtain();
            msg.what = 12305;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 16, null);
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void syncSession(int transId, String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("syncSession() - sync session(" + sessionId + ") asynchronously");
            Message msg = Message.obtain();
            msg.what = 12301;
            msg.arg1 = transId;
            msg.obj = sessionId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 13, new GetSessionInfo(sessionId));
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setReadId(String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("setReadId asynchronously " + meetupId);
            Message msg = Message.obtain();
            msg.what = 12309;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        Bundle readInfo = MeetupDataHelper.getUnreadInfo(meetupId);
        if (readInfo != null) {
            long readId = readInfo.getLong("readId");
            // A readId of 0 sends nothing.
            if (readId == 0) {
                return;
            }

            ActionRequest req = new ActionRequest(-99, 22, new SetInboxReadId(meetupId, readId));
            try {
                this.getBKInterface2().getSessionService().send(req);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LOG.warn("setReadId but getUnreadInfo is null for " + meetupId);
        }
    }

    public Follower getAccountUser() {
        return accountUser;
    }

    public final void switchSink(int sink) {
        if (Thread.currentThread() != this) {
            LOG.debug("switchSink() - switch sink asynchronously");
            Message msg = Message.obtain();
            msg.what = 4106;
            msg.arg1 = sink;
            uiHandler.sendMessage(msg);
            return;
        }

        try {
            this.getBKInterface2().getMessageService().mix(sink);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void syncActiveSession(int transId, String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("syncActiveSession() - sync active session(" + meetupId +
                    ") asynchronously");
            Message msg = Message.obtain();
            msg.what = 12310;
            msg.arg1 = transId;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 23, new GetMeetupSessions(meetupId));
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Use this method to mark particular meetup as a favorite or not
     *
     * @param meetupId id of meetup
     */
    public void markMeetupFavorite(String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("markMeetupfavorite asynchronously");
            Message msg = Message.obtain();
            msg.what = 24598;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        final int isFavorite = MeetupDataHelper.getMeetupById(meetupId).getFavourite();
        // A stored 1 becomes 0 and any other value becomes 1.
        MeetupDataHelper.markFavorite(meetupId, isFavorite == 1 ? 0 : 1);
        LOG.debug("markMeetupFavorite " + isFavorite);

        MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(meetupId);
        notifyUi(65536,
                item != null ? item : meetupId);
    }

    /**
     * Use this API to remove you from the online status subscription list
     */
    public void unSubscribeOnlineStatus() {
        if (Thread.currentThread() != this) {
            LOG.debug("unSubscribeOnlineStatus asynchronously");
            Message msg = Message.obtain();
            msg.what = 12321;
            uiHandler.sendMessage(msg);
            return;
        }

        if (!getBKInterface2().isBound()) {
            return;
        }

        ActionRequest req = new ActionRequest(-99, 28, null);
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the service logs and uploads them; on mobile data the archive is only reported to the UI.
     * A transId of -1 uploads at most once every six hours.
     */
    public final void compressAndUploadLogs(final int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("compressAndUploadLogs() - compress and upload logs asynchronously");
            Message msg = Message.obtain();
            msg.what = 12311;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        if (logUploading) {
            return;
        }

        // A transId of -1 marks the automatic upload. It runs at most once per 6 h, that is 6 ×
        // 3,600,000 = 21,600,000 ms since the stored time.
        if (transId == -1) {
            long timeDiff = AppPrefs.getInstance().getTimestamp();
            timeDiff = System.currentTimeMillis() - timeDiff;
            if (timeDiff < 6 * 3600000L) {
                return;
            }
        }

        logUploading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Work runs on a new thread. Results go through notifyUiWithPayload(), which
                    // re-posts to this thread, and code 108 carries progress.
                    notifyUiWithPayload(transId, 108,
                            Integer.MAX_VALUE);
                    String archiveName = DiagnosticsUploader.zipServiceLogs();
                    boolean result = false;
                    if (archiveName != null) {
                        final File archive = new File(archiveName);
                        // On mobile data nothing is uploaded. The UI gets code 109 with the archive
                        // path and size; uploadLogs() takes such an archive name.
                        if (NetworkStates.isMobileDataConnected()) {
                            notifyUiWithCode(transId, 109, archiveName,
                                    archive.length());
                        } else {
                            result = DiagnosticsUploader.uploadLog(archive,
                                    new UploadCallback() {
                                        @Override
                                        public void onFinish() {
                                            LOG.warn("onFailed");
                                        }

                                        @Override
                                        public void onProgress(int percentage) {
                                            notifyUiWithPayload(transId, 108,
                                                    percentage);
                                        }

                                        @Override
                                        public void onResult(String url) {
                                            // remove old logs
                                            DiagnosticsUploader.cleanOldLogs();
                                        }
                                    }, DiagnosticsUploader.buildFeedbackParams(
                                            getAccountInfo().userId,
                                            transId == -1 ? 0 :
                                                    NetworkConnectivityManager.getNetworkType(context),
                                            0));
                            // The time is stored after any automatic attempt, successful or not, so a
                            // failed attempt also waits the full 6 h.
                            if (transId == -1) {
                                AppPrefs.getInstance().setTimestamp(System.currentTimeMillis());
                            }

                            notifyUiWithPayload(transId, 106, result);
                        }
                    } else {
                        notifyUiWithPayload(transId, 106, false);
                    }
                } finally {
                    logUploading = false;
                }
            }
        }).start();
    }

    public void declineJoinSession(int transId, String sessionId) {
        if (Thread.currentThread() != this) {
            LOG.debug("decline to join session " + sessionId);
            final Message msg = Message.obtain();
            msg.what = 12299;
            msg.arg1 = transId;
            msg.obj = sessionId;
            uiHandler.sendMessage(msg);
            return;
        }

        // Same local state 3 as postponeSession(), stored before the request.
        MeetupDataHelper.updateSessionFlag(sessionId, 3);

        ActionRequest req = new ActionRequest(transId, 11, new DeclineToJoinSession
                (sessionId));
        try {
            this.getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void backToCall(String meetupId) {
        if (Thread.currentThread() != this) {
            LOG.debug("backToCall asynchronously");
            Message msg = Message.obtain();
            msg.what = 12324;
            msg.obj = meetupId;
            uiHandler.sendMessage(msg);
            return;
        }

        try {
            this.getBKInterface2().getMessageService().resumeHeldCall(meetupId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public final void initComponents() {
        if (Thread.currentThread() != this) {
            LOG.debug("initComponents() - init non-ui components asynchronously");
            uiHandler.sendEmptyMessage(4105);
            return;
        }

        if (callNotifier == null) {
            callNotifier = new RingtonePlayer(context);
            callNotifier.ensurePlayer();
        }

        if (soundController == null) {
            soundController = new CallTonePlayer(context);
            soundController.init();
        }
    }

    public final void uploadDebugFiles(final int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("uploadDebugFiles() - upload debug files asynchronously");
            Message msg = Message.obtain();
            msg.what = 12325;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        if (debugUploading) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                debugUploading = true;
                boolean result = DiagnosticsUploader
                        .uploadPcmFiles(
                                DiagnosticsUploader.buildFeedbackParams(getAccountInfo().userId,
                                        NetworkConnectivityManager.getNetworkType(context),
                                        0));
                notifyUiWithPayload(transId, 107,
                        result);
                debugUploading = false;
            }
        }).start();
    }

    public final void uploadLogs(final int transId, final String archiveName) {
        if (Thread.currentThread() != this) {
            LOG.debug("uploadLogs() - upload logs asynchronously");
            Message msg = Message.obtain();
            msg.what = 12338;
            msg.arg1 = transId;
            msg.obj = archiveName;
            uiHandler.sendMessage(msg);
            return;
        }

        if (logUploading) {
            return;
        }

        logUploading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean uploaded =
                            DiagnosticsUploader.uploadLog(new File(archiveName),
                                    new UploadCallback() {
                                        @Override
                                        public void onFinish() {
                                            LOG.warn("onFailed");
                                        }

                                        @Override
                                        public void onProgress(int percentage) {
                                            notifyUiWithPayload(transId, 108,
                                                    percentage);
                                        }

                                        @Override
                                        public void onResult(String url) {
                                            // remove old logs
                                            DiagnosticsUploader.cleanOldLogs();
                                        }
                                    }, DiagnosticsUploader.buildFeedbackParams(getAccountInfo().userId,
                                    NetworkConnectivityManager.getNetworkType(context),
                                    0));
                    notifyUiWithPayload(transId, 106, uploaded);
                } finally {
                    logUploading = false;
                }
            }
        }).start();
    }

    /**
     * Try to lock ReadinessCheckThread so that other incoming call will not
     * launch ActivityReadinessCheck repeatedly.
     *
     * @param sessionId id of the session that is in RC state
     */
    public void lockReadinessCheck(String sessionId) {
        LOG.debug("lockICThread " + sessionId);
        // Must only run on readinessThread. unlockReadinessCheck() interrupts that thread alone,
        // so any other caller would sleep for good. If the interrupt lands before the sleep
        // starts, the pending interrupt flag makes sleep() throw at once, so an early unlock is
        // not lost.
        synchronized (lock) {
            lockedRcSessionId = sessionId;
        }

        // sleep until unlockReadinessCheck() interrupts the thread
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            LOG.debug("incoming call thread wakened by someone, keep going " + lockedRcSessionId);
        }
    }

    /**
     * Use this method to stop the application thread and release the handler's reference to it
     */
    public final void exitThread() {
        if (Thread.currentThread() != this) {
            LOG.warn("exit() - exit app thread asynchronously");
            uiHandler.sendEmptyMessage(4112);
            return;
        }

        // Cleared first so that waitForStart() callers block again once shutdown has begun.
        threadReady = false;

        LOG.debug("exit() > start");

        if (soundController != null) {
            soundController.stop(0);
        }

        if (callNotifier != null) {
            callNotifier.stop(0);
        }

        try {
            // join() has no timeout. A readiness thread parked in lockReadinessCheck() only ends
            // after unlockReadinessCheck() wakes it and its queue runs empty, and this thread
            // stays blocked until then.
            if (readinessThread != null) {
                readinessThread.join();
                LOG.warn("waiting for incoming call thread to stop");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (watchDog != null) {
            watchDog.unregisterCurrentThread();
        }

        // Quitting the looper drops messages still queued. detach() then makes any late
        // handleMessage() call log and return instead of reaching this object.
        Looper.myLooper().quit();
        uiHandler.detach();

        LOG.debug("exit() > end");
    }

    public void startEchoTest(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("startEchoTest - asynchronously");
            Message msg = Message.obtain();
            msg.what = 12327;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 29, null);
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        String logTag = Constants.logTag;
        MeetupDataHelper.updateMeetupLastEventTime(logTag, getBKInterface2().getServerTime());
        MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(logTag);
        notifyUi(65536,
                item != null ? item : logTag);
    }

    public final void notifyUiCode(int code, String message) {
        notifyUiWithCode(0, code, message, null);
    }

    public void unlockReadinessCheck() {
        // The interrupt wakes the readiness thread from lockReadinessCheck(). Clearing
        // lockedRcSessionId makes rcUserJoined() and rcUserLeft() ignore participants until the next
        // session is locked.
        if (readinessThread != null) {
            readinessThread.interrupt();
        }

        synchronized (lock) {
            lockedRcSessionId = null;
        }

        LOG.debug("unlockICThread " + readinessThread);
    }

    public void stopEchoTest(int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("stopEchoTest - asynchronously");
            Message msg = Message.obtain();
            msg.what = 12328;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        ActionRequest req = new ActionRequest(transId, 30, null);
        try {
            getBKInterface2().getSessionService().send(req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        releaseMediaPlayers();
        String logTag = Constants.logTag;
        MeetupDataHelper.updateMeetupLastEventTime(logTag, getBKInterface2().getServerTime());
        MeetupCacheItem item = MeetupDataHelper.getHomeMeetup(logTag);
        notifyUi(65536,
                item != null ? item : logTag);
    }

    public final void startRingtone() {
        // Rings only when bit 4 is set in incomingFlags. If a call is already running in the app
        // or on the phone, it vibrates instead of playing.
        if ((incomingFlags & 4) != 0) {
            if (isPhoneCallActive()) {
                callNotifier.vibrateAlert();
            } else {
                callNotifier.play(0, true);
            }
        }
    }

    public void controlEchoProcess(final int transId) {
        if (Thread.currentThread() != this) {
            LOG.debug("controlEchoProcess - asynchronously");
            Message msg = Message.obtain();
            msg.what = 12329;
            msg.arg1 = transId;
            uiHandler.sendMessage(msg);
            return;
        }

        // Chinese prompts are used only for a locale that is exactly zh_CN.
        String locale = Locale.getDefault().toString();
        boolean chinese = PhoneUtils.equalsNullSafe(locale, "zh_CN");
        releaseMediaPlayers();
        try {
            welcomeTonePlayer = new MediaPlayer();
            Uri uri = Uri.parse("android.resource://cc.alnerex/" + (chinese ? R.raw.echo_welcome_tip_cn : R.raw.echo_welcome_tip_en));
            welcomeTonePlayer.setDataSource(context, uri);
            welcomeTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            welcomeTonePlayer.prepare();

            promptPlayer = new MediaPlayer();
            uri = Uri.parse("android.resource://cc.alnerex/" + R.raw.echo_prompt);
            promptPlayer.setDataSource(context, uri);
            promptPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            promptPlayer.prepare();

            finishTonePlayer = new MediaPlayer();
            uri = Uri.parse("android.resource://cc.alnerex/" + (chinese ? R.raw.echo_finish_tip_cn : R.raw
                    .echo_finish_tip_en));
            finishTonePlayer.setDataSource(context, uri);
            finishTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            finishTonePlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sequence: the welcome tone ends, echo state is set to (false, true) and the prompt is
        // posted 10 s later. The prompt plays, echo state becomes (true, false) and the finish
        // tone is posted 10 s later. When that ends, stopEchoTest() runs. Every step is posted
        // through uiHandler, so all of them run on this thread.
        finishTask = new Runnable() {
            @Override
            public void run() {
                finishTonePlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                stopEchoTest(transId);
                            }
                        });

                finishTonePlayer.start();
            }
        };

        promptTask = new Runnable() {
            @Override
            public void run() {
                promptPlayer.start();
                uiHandler.postDelayed(finishTask, 10000L);
                try {
                    if (getBKInterface2().isBound()) {
                        getBKInterface2().getMessageService().muteSource(true, false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        welcomeTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                uiHandler.postDelayed(promptTask, 10000L);
                try {
                    if (getBKInterface2().isBound()) {
                        getBKInterface2().getMessageService().muteSource(false, true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Started last so that both tasks exist before its completion listener can post
        // promptTask.
        welcomeTonePlayer.start();
    }

    public final void stopRingtone() {
        // Uses the same bit 4 test as startRingtone(), so it only stops what startRingtone() could
        // have started.
        if ((incomingFlags & 4) != 0) {
            callNotifier.stop(0);
        }
    }

    public final void notifyUiWithInt(final int code) {
        notifyUiWithPayload(0, code, null);
    }

    public void removeMessages(int code) {
        uiHandler.removeMessages(code);
    }

    /**
     * True while a readiness thread has been created and resetState() has not yet cleared its
     * queue.
     */
    public final boolean isReadinessCheckPending() {
        return readinessThread != null && pendingCalls != null;
    }

    /**
     * Stops the ringtone and cancels the readiness timeout; the readiness thread itself keeps
     * waiting.
     */
    public final void stopAllTasks() {
        stopRingtone();
        cancelScheduledTasks();
    }

    // runs work posted from other threads on the app thread
    private static final class CallHandler extends Handler {
        private CallServiceThread owner;

        CallHandler(CallServiceThread owner) {
            this.owner = owner;
        }

        /**
         * Drops the handler's reference so this thread can be collected even while messages are
         * still pending.
         */
        public void detach() {
            owner = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // After detach() the handler no longer refers to the thread, so messages that arrive
            // late are dropped here.
            if (owner == null) {
                LOG.warn("handler is already released! " + msg.what);
                return;
            }

            Bundle bundle;

            // Each case must undo the packing done in the matching method: arg1 is usually the
            // transId, obj the main argument and the Bundle keys hold the rest. A code with no
            // case here is silently ignored.
            switch (msg.what) {
                case 4105:
                    owner.initComponents();
                    break;

                case 4106:
                    owner.switchSink(msg.arg1);
                    break;

                case 12289:
                    owner.sendMessage(msg.arg1, (Message2) msg.obj);
                    break;

                case 12290: {
                    List[] lists = (List[]) msg.obj;
                    owner.createSessionWithUser(msg.arg1, (ArrayList) lists[0], lists[1]);
                    break;
                }

                case 12291: {
                    bundle = msg.getData();
                    ArrayList[] arrays = (ArrayList[]) msg.obj;
                    owner.createSessionWithMeetup(msg.arg1, bundle.getString("meetupId"),
                            arrays[0], arrays[1]);
                    break;
                }

                case 12292: {
                    bundle = msg.getData();
                    ArrayList[] arrays = (ArrayList[]) msg.obj;
                    owner.inviteNewUsersToMeetup(msg.arg1, bundle.getString("meetupId"),
                            arrays[0], arrays[1]);
                    break;
                }

                case 12293: {
                    bundle = msg.getData();
                    ArrayList[] arrays = (ArrayList[]) msg.obj;
                    owner.inviteNewUsersToSession(msg.arg1, bundle.getString("sessionId"),
                            arrays[0], arrays[1]);
                    break;
                }

                case 12294:
                    owner.leaveMeetup(msg.arg1, (String) msg.obj);
                    break;

                case 12295:
                    bundle = msg.getData();
                    owner.joinSessionWithId(msg.arg1, bundle.getString("sessionId"),
                            bundle.getString("channel"));
                    break;

                case 12296:
                    owner.leaveSession(msg.arg1, (String) msg.obj, msg.arg2 > 0);
                    break;

                case 12297:
                    bundle = msg.getData();
                    owner.updateMeetupName(msg.arg1, (String) msg.obj, bundle.getString
                            ("newName"));
                    break;

                case 12298:
                    bundle = msg.getData();
                    owner.switchParticipant(msg.arg1, (String) msg.obj,
                            bundle.getInt("mutee"),
                            bundle.getBoolean("isMuted"));
                    break;

                case 12299:
                    owner.declineJoinSession(msg.arg1, (String) msg.obj);
                    break;

                case 12300:
                    owner.postponeSession(msg.arg1, (String) msg.obj, msg.arg2);
                    break;

                case 12301:
                    owner.syncSession(msg.arg1, (String) msg.obj);
                    break;

                case 12302:
                    owner.onServiceBound(msg.arg1, (Boolean) msg.obj);
                    break;

                case 12304:
                    owner.missCall((Session) msg.obj);
                    break;

                case 12305:
                    owner.syncRegisteredContact(msg.arg1);
                    break;

                case 12306: {
                    String isoForParse = msg.getData().getString("isoForParse");
                    owner.getOnlineStatus(msg.arg1, (List) msg.obj, isoForParse);
                    break;
                }

                case 12307:
                    bundle = msg.getData();
                    owner.pullMessage(msg.arg1,
                            (String) msg.obj, bundle.getString("repId"),
                            bundle.getLong("readId"), bundle.getLong("headId"));
                    break;

                case 12308:
                    owner.clearMessageNotifications((String) msg.obj, msg.arg1 == 1);
                    break;

                case 12309:
                    owner.setReadId((String) msg.obj);
                    break;

                case 12310:
                    owner.syncActiveSession(msg.arg1, (String) msg.obj);
                    break;

                case 12311:
                    owner.compressAndUploadLogs(msg.arg1);
                    break;

                case 12312:
                    bundle = msg.getData();
                    owner.notifyMeetup(msg.arg1, (String) msg.obj, bundle.getString("action"), bundle
                            .getString("sessionId"));
                    break;

                case 12313:
                    bundle = msg.getData();
                    owner.notifyUiWithCode(msg.arg1, bundle.getInt("code"), bundle.getString
                            ("message"), (Serializable) msg.obj);
                    break;

                case 12320:
                    owner.updateProfile(msg.arg1, (String) msg.obj, msg.arg2 == 1);
                    break;

                case 12321:
                    owner.unSubscribeOnlineStatus();
                    break;

                case 12324:
                    owner.backToCall((String) msg.obj);
                    break;

                case 12325:
                    owner.uploadDebugFiles(msg.arg1);
                    break;

                case 12327:
                    owner.startEchoTest(msg.arg1);
                    break;

                case 12328:
                    owner.stopEchoTest(msg.arg1);
                    break;

                case 12329:
                    owner.controlEchoProcess(msg.arg1);
                    break;

                case 12338:
                    owner.uploadLogs(msg.arg1, (String) msg.obj);
                    break;

                case 12339:
                    owner.loadAccountInfo();
                    break;

                case 12340: {
                    bundle = msg.getData();
                    String dtmf = bundle.getString("dtmf");
                    int[] invitees = bundle.getIntArray("uids");
                    owner.sendDtmf((String) msg.obj, invitees, dtmf);
                    break;
                }

                case 12341:
                    owner.setActiveObject(msg.obj);
                    break;

                case 12342: {
                    int[] uids = msg.getData().getIntArray("uids");
                    owner.askPstnUsersToLeave(msg.arg1, (String) msg.obj, uids);
                    break;
                }

                case 24577:
                    owner.onSendMessageResult(msg.arg1, (ActionResult) msg.obj);
                    break;

                case 24578:
                    owner.createSessionByPhonesResult(msg.arg1, (CreateSession.CreateSessionResp) msg.obj);
                    break;

                case 24579:
                    owner.createSessionByMeetupResult(msg.arg1, (CreateSessionByMeetupId.CreateSessionByMeetupIdResp) msg.obj);
                    break;

                case 24580:
                    owner.inviteToMeetupByPhonesResult(msg.arg1,
                            (InviteUsersToMeetup.InviteUsersToMeetupResp) msg.obj);
                    break;

                case 24581:
                    owner.inviteToSessionResult(msg.arg1, (InviteUsersToSession.InviteUsersToSessionResp) msg.obj);
                    break;

                case 24582:
                    owner.leaveMeetupResult(msg.arg1);
                    break;

                case 24583:
                    owner.joinSessionResult(msg.arg1, (JoinSession.JoinSessionResp) msg.obj);
                    break;

                case 24584:
                    owner.leaveSessionResult(msg.arg1, (String) msg.obj);
                    break;

                case 24585:
                    owner.updateMeetupResult(msg.arg1, msg.arg2, (String) msg.obj);
                    break;

                case 24586:
                    owner.muteParticipantResult(msg.arg1, (MuteSessionUser.MuteSessionUserResp) msg.obj);
                    break;

                case 24587:
                    owner.declineJoinSessionResult(msg.arg1);
                    break;

                case 24588:
                    owner.postponeSessionResult(msg.arg1);
                    break;

                case 24589:
                    owner.syncSessionResult(msg.arg1, (GetSessionInfo.GetSessionInfoResp) msg.obj);
                    break;

                case 24591:
                    owner.clearMissCallNotifications((String) msg.obj, msg.arg1 == 1);
                    break;

                case 24592:
                    owner.getOnlineStatusResult(msg.arg1, (Response) msg.obj);
                    break;

                case 24593:
                    owner.pullMessageResult(msg.arg1, (ActionResult) msg.obj);
                    break;

                case 24594:
                    owner.getUnreadBriefResult((ActionResult) msg.obj);
                    break;

                case 24595:
                    owner.syncActiveSessionResult(msg.arg1, (String) msg.obj,
                            msg.getData().getLong("channel"));
                    break;

                case 24596:
                    owner.updateProfileResult(msg.arg1, msg.arg2 == 1);
                    break;

                case 24597:
                    bundle = msg.getData();
                    owner.notifyMeetupResult(msg.arg1,
                            (String) msg.obj, bundle.getString("action"), bundle.getString("sessionId"));
                    break;

                case 24598:
                    owner.markMeetupFavorite((String) msg.obj);
                    break;

                case 24599:
                    owner.notifyUserProfileUpdated(msg.arg1, (ArrayList<String>) msg.obj);
                    break;

                case 24600:
                    owner.uploadContacts(msg.arg1, (ArrayList<String>) msg.obj, msg.arg2 == 1);
                    break;

                case 28674:
                    owner.voiceStatusChanged((HashMap<Integer, Integer>) msg.obj);
                    break;

                case 28675:
                    owner.sysMessage((cc.alnerex.core.Message2) msg.obj);
                    break;

                case 32769:
                    owner.messageArrived((Message2) msg.obj);
                    break;

                case 32770:
                    owner.incomingCall((Session) msg.obj, msg.arg1);
                    break;

                case 32772:
                    owner.userJoined((SessionUserJoinedNotification) msg.obj);
                    break;

                case 32773:
                    owner.userLeft((SessionUserLeftNotification) msg.obj);
                    break;

                case 32774:
                    owner.sessionEnd((String) msg.obj);
                    break;

                case 32776:
                    owner.meetupMembersJoined((KeyedList<String, Integer>) msg.obj);
                    break;

                case 32777:
                    owner.userMuted((SessionUserMutedNotification) msg.obj);
                    break;

                case 32778:
                    owner.userDeclined((SessionUserDeclinedNotification) msg.obj);
                    break;

                case 32779:
                    owner.rcUserJoined((Participant) msg.obj);
                    break;

                case 32780:
                    owner.rcUserLeft((Participant) msg.obj);
                    break;

                case 32781:
                    owner.userPostponed((SessionUserPostponedNotification) msg.obj);
                    break;

                case 32782:
                    owner.meetupUpdated2((String) msg.obj);
                    break;

                case 32783:
                    owner.meetupMembersLeft((KeyedList<String, Integer>) msg.obj);
                    break;

                case 32784:
                    owner.contactRegistered((ContactBuddyRegisteredNotification) msg.obj);
                    break;

                case 4112:
                    owner.exitThread();
                    break;

                case 24608:
                    owner.notifyBackground((Boolean) msg.obj);
                    break;

                case 32786:
                    owner.volumeStatusChanged((HashMap<String, Object>) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }
}
