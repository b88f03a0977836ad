package cc.alnerex.service.link;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.Constants;
import cc.alnerex.core.State;
import cc.alnerex.core.SubscriptionStatus;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.emergency.PhoneNumberRules;
import cc.alnerex.net.ApiClient;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.push.LinkBkCallback;
import cc.alnerex.service.client.ClientLifecycle;
import cc.alnerex.service.client.ServiceClient;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.service.message.ActionMessage;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.Serializer;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.MeetupBrief;
import com.app.meetup.api.model.Session;
import com.app.meetup.api.model.SessionUser;
import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.ConnectionState;
import com.chat.protocol.packet.MessageResp;
import com.chat.protocol.packet.Notice;
import com.chat.protocol.packet.Packet;
import com.chat.protocol.packet.Response;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.CreateSessionByMeetupId;
import com.chat.protocol.packet.command.GetChangeBriefs;
import com.chat.protocol.packet.command.GetMessages;
import com.chat.protocol.packet.command.GetMeetupsInfo;
import com.chat.protocol.packet.command.GetRegisteredBuddies;
import com.chat.protocol.packet.command.GetSessionInfo;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.LeaveSession;
import com.chat.protocol.packet.command.SetUserNetworkState;
import com.chat.protocol.packet.command.UnsubStatesNotified;
import com.chat.protocol.packet.command.UploadContactHashes2;
import com.norravo.signal.notify.ContactBuddyRegisteredNotification;
import com.norravo.signal.notify.ForcedDisconnectNotification;
import com.norravo.signal.notify.InvitedByMeetupNotification;
import com.norravo.signal.notify.InvitedBySessionNotification;
import com.norravo.signal.notify.MeetupUpdatedNotification;
import com.norravo.signal.notify.MeetupUserLeftNotification;
import com.norravo.signal.notify.MeetupUsersInvitedNotification;
import com.norravo.signal.notify.MessageSentNotification;
import com.norravo.signal.notify.PstnEventNotification;
import com.norravo.signal.notify.RingAckNotification;
import com.norravo.signal.notify.SessionEndedNotification;
import com.norravo.signal.notify.SessionStartedNotification;
import com.norravo.signal.notify.SessionUserDeclinedNotification;
import com.norravo.signal.notify.SessionUserDroppedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;
import com.norravo.signal.notify.SessionUserMutedNotification;
import com.norravo.signal.notify.SessionUserPostponedNotification;
import com.norravo.signal.notify.SessionUserReconnectedNotification;
import com.norravo.signal.notify.SessionUsersInvitedNotification;
import com.norravo.signal.notify.UserStateNotification;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The link session manager in the daemon process. It turns the UI's ActionRequests into packets
 * sent through LinkService (LinkBkCallback), matches the responses to their requests and posts the
 * results to the UI as event 36865, keeps the meetup and session subscriptions, and hands the
 * notices that LinkService receives to NotificationThread.
 */
public class MessageService extends ILinkManager.Stub implements ClientLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(MessageService.class);

    /** Notice classes by nType, as the server sends them (packet type 2). */
    static final Map<Integer, Class<? extends Notice>> NOTICES = new HashMap<Integer, Class<? extends Notice>>();

    static {
        NOTICES.put(10, ForcedDisconnectNotification.class);
        NOTICES.put(100, MessageSentNotification.class);
        NOTICES.put(1000, MeetupUpdatedNotification.class);
        NOTICES.put(1001, InvitedByMeetupNotification.class);
        NOTICES.put(1002, MeetupUsersInvitedNotification.class);
        NOTICES.put(1010, MeetupUserLeftNotification.class);
        NOTICES.put(2000, RingAckNotification.class);
        NOTICES.put(2001, SessionStartedNotification.class);
        NOTICES.put(2002, SessionEndedNotification.class);
        NOTICES.put(2003, PstnEventNotification.class);
        NOTICES.put(2010, SessionUserJoinedNotification.class);
        NOTICES.put(2011, SessionUserDeclinedNotification.class);
        NOTICES.put(2012, SessionUserPostponedNotification.class);
        NOTICES.put(2020, SessionUserLeftNotification.class);
        NOTICES.put(2021, SessionUserDroppedNotification.class);
        NOTICES.put(2022, SessionUserReconnectedNotification.class);
        NOTICES.put(2030, SessionUsersInvitedNotification.class);
        NOTICES.put(2031, InvitedBySessionNotification.class);
        NOTICES.put(2040, SessionUserMutedNotification.class);
        NOTICES.put(5001, ContactBuddyRegisteredNotification.class);
        NOTICES.put(5002, UserStateNotification.class);
    }

    final Context context;
    public final ServiceClient service;
    private NotificationThread notificationThread;

    /** Trigger-3 intents that BKService got from LinkService while it was not bound. */
    public List<Intent> pendingIntents;
    /** Uids rung by this user whose ring ack is still awaited. */
    public Set<Integer> pendingIds;
    /** Outbound phone legs of the current call, by uid, each with its "sessionId". */
    public final Map<Integer, Bundle> sessionBundles = new ConcurrentHashMap<Integer, Bundle>();
    /** Repeats cacheTrimTask while sessionBundles is not empty. */
    public ScheduledFuture<?> balanceFuture;
    /** Refreshes the balance while phone legs run. */
    public final Runnable cacheTrimTask = new Runnable() {
        @Override
        public void run() {
            fetchBalance();
        }
    };
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private volatile LinkBkCallback link;
    private volatile int connectState = ConnectionState.NotInitialized.getCode();
    private volatile boolean stopping;
    private volatile String linkId;
    private volatile long serverOffset;
    private final AtomicLong packetIds = new AtomicLong(System.currentTimeMillis());
    /** Requests sent and not answered yet, by packet id. */
    private final Map<Long, ActionRequest> pending = new ConcurrentHashMap<Long, ActionRequest>();
    /** Sessions that a push announced before the link was up. */
    private final List<String> pushedSessions = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private ScheduledFuture<?> haloTask;
    private ScheduledFuture<?> checkTask;

    public MessageService(Context context, ServiceClient service) {
        this.context = context;
        this.service = service;
    }

    // ---- ClientLifecycle

    @Override
    public void start() {
        if (notificationThread != null) {
            throw new IllegalStateException("Can not instantiate link thread!");
        }
        notificationThread = new NotificationThread(context, this);
        notificationThread.start();
    }

    @Override
    public void stop() {
        stopping = true;
        cancelHaloTask();
        cancelCheckTask();
        scheduler.shutdownNow();
        if (notificationThread != null) {
            notificationThread.exit();
            notificationThread = null;
        }
    }

    @Override
    public boolean isReady() {
        return notificationThread != null && notificationThread.state == 1;
    }

    @Override
    public void release() {
        logger.debug("link " + link + " state " + connectState + " pending " + pending.size()
                + " thread " + notificationThread);
    }

    // ---- ILinkManager (UI process)

    @Override
    public void send(ActionRequest request) {
        notificationThread.send(request);
    }

    @Override
    public int[] getLinkStats(String key) {
        SubscriptionStatus status = service.getSubscription(key);
        return new int[]{connectState, status != null && status.enabled ? 1 : 0};
    }

    @Override
    public boolean isConnected() {
        return connectState == ConnectionState.Connected.getCode();
    }

    /** Stops the link for good (a declined forced upgrade); the daemon stays up. */
    @Override
    public void shutdown() {
        stopping = true;
        notificationThread.disconnect();
    }

    @Override
    public void markSessionEnded(long time, String meetupId) {
        MeetupDataHelper.markAllSessionsEnded(meetupId, time);
        notifyAppList(meetupId);
    }

    // ---- calls from the daemon

    public void addLink(ActionRequest request) throws RemoteException {
        send(request);
    }

    public void dispatch(ActionRequest request) throws RemoteException {
        send(request);
    }

    public boolean isStopping() {
        return stopping;
    }

    public boolean hasRemoteListeners() {
        LinkBkCallback current = link;
        return current != null && current.asBinder().isBinderAlive();
    }

    public boolean isReady2() {
        return isConnected();
    }

    public long getServerTime() {
        return System.currentTimeMillis() + serverOffset;
    }

    public long getCurrentTime() {
        return getServerTime();
    }

    /**
     * The call's time left in seconds (event 37): the balance at the per-minute rates of the phone
     * legs this user called out to (sessionBundles), 0 for a free call.
     */
    public Serializable getStats() {
        cc.alnerex.core.Session session = service.getUserSession();
        int rate = 0;
        if (session != null) {
            for (Participant leg : session.getPhoneUsers()) {
                if (sessionBundles.containsKey(leg.getUid())) {
                    rate += PhoneNumberRules.getScore(leg.getPhoneNumber(), AppPrefs.getInstance().getCountryIso());
                }
            }
        }
        return rate == 0 ? 0 : AccountStore.getBalance() * 60 / rate;
    }

    public void updateNetworkStatus(int type, int quality) {
        notificationThread.setNetworkState(type, quality);
    }

    /** Hangs up the current call (AudioClient on audio focus loss). */
    public void stopAll() {
        cc.alnerex.core.Session session = service.getUserSession();
        if (session != null) {
            sendSessionMessage(-99, session.getSessionId());
        }
    }

    /** Subscribes key (what 1: meetup, 2: session) for subscriber type. */
    public void sendCommandWithData(int type, int what, String key) {
        Map<String, SubscriptionStatus> subscriptions = service.getSubscriptions();
        SubscriptionStatus status = subscriptions.get(key);
        if (status == null) {
            subscriptions.put(key, new SubscriptionStatus(type, what, true));
        } else {
            status.addSubscriber(type);
            status.enabled = true;
        }
        notificationThread.subscribe(type, what, key);
    }

    public void sendSubscriptionCommand(int type, String key) {
        notificationThread.unsubscribe(type, key);
    }

    /** A push (GCM trigger 2, MiPush 8) told of a call: fetch the session and ring. */
    public void sendSessionRequest(final int type, final String sessionId, final int trigger) {
        logger.info("sendSessionRequest " + type + " " + sessionId + " " + trigger);
        if (sessionId == null) {
            return;
        }
        if (!isConnected()) {
            // fetched once the link is up
            pushedSessions.add(sessionId);
            return;
        }
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                Response response = doExecuteAwait(new GetSessionInfo(sessionId));
                Session session = response instanceof GetSessionInfo.GetSessionInfoResp
                        ? ((GetSessionInfo.GetSessionInfoResp) response).getSession() : null;
                // a call that ended before the push came does not ring
                if (response.isSuccess() && session != null && session.getStatus() != -1) {
                    notificationThread.onSessionStarted(session, null, response.getTimestamp().getTime(),
                            true);
                }
            }
        });
    }

    /**
     * Sets the sync point of sid (a meetup or session id) at server time: with resume, notices
     * stamped at or before it are dropped as already seen; without, a sync runs from it and the
     * notices queued or arriving meanwhile are dropped.
     */
    public void resumeExecutor(String sid, long time, boolean resume) {
        logger.debug("resumeExecutor " + sid + " " + time + " " + resume);
        notificationThread.syncStates.put(sid, new NotificationThread.MeetupSyncState(!resume, time));
        if (!resume) {
            notificationThread.markSyncing(sid, time);
        }
    }

    public void removeSession(String sid) {
        service.setAppState(sid, State.IDLE);
        service.getSubscriptions().remove(sid);
    }

    // ---- calls from LinkService (ILinkBkInterface)

    /** LinkService registered its callback: start the link and replay what came while unbound. */
    public void onSessionUpdate(LinkBkCallback receiver) {
        link = receiver;
        try {
            receiver.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    logger.warn("link process died");
                    link = null;
                    connectState = ConnectionState.Disconnected.getCode();
                }
            }, 0);
        } catch (RemoteException e) {
            logger.warn("linkToDeath " + e);
        }
        if (!stopping) {
            notificationThread.cancelHalo();
        }
        clearPendingIntents();
    }

    public void handleResponse(LinkBkCallback receiver) {
        if (link != null && receiver != null && link.asBinder() == receiver.asBinder()) {
            link = null;
        }
    }

    /** A ConnectionState code from the link; -3 and -4 end the account's session, as does a shutdown the user asked for. */
    public void cutOutUser(int state) {
        logger.info("link state " + connectState + " -> " + state);
        if (state != connectState) {
            service.sendPayload(20, Integer.valueOf(state));
        }
        connectState = state;
        if (state == ConnectionState.Connected.getCode()) {
            cancelHaloTask();
            haloTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    notificationThread.sayHello();
                }
            }, 60, 60, TimeUnit.SECONDS);
            notificationThread.getUnreadBrief();
            for (String sessionId : pushedSessions) {
                pushedSessions.remove(sessionId);
                sendSessionRequest(1, sessionId, 0);
            }
        } else if (state == ConnectionState.Closed.getCode() || state == -4 || (stopping && state < 0)) {
            failPending(503);
            service.sendPayload(9, Integer.valueOf(state));
        } else if (state < 0) {
            failPending(503);
        }
    }

    public void onRepIdChanged(String id) {
        logger.info("link logged in as " + id);
        linkId = id;
    }

    /** The response (JSON) to the request sent under packet id. */
    public void addSessionKey(String id, String json) {
        ActionRequest request = pending.remove(Long.valueOf(id));
        if (request == null) {
            logger.warn("no request waits for response " + id);
            return;
        }
        Response response = parseResponse(json, responseClass(request.getResp()));
        notificationThread.receive(result(request, response));
    }

    public void onNetworkStateChanged(boolean enabled, int reason) {
        logger.info("link network " + enabled + " " + reason);
    }

    /** A chat message packet (JSON) relayed by the server. */
    public void onMeetupEvent(String json) {
        com.chat.protocol.packet.Message2 packet = JsonUtils.fromJson(json,
                com.chat.protocol.packet.Message2.class);
        if (packet == null) {
            return;
        }
        updateServerTime(packet);
        service.getContactService().dispatchMessage(new cc.alnerex.core.model.Message2(
                packet.getMsgId(), packet.getSessionId(), packet.getMeetupId(),
                packet.getTimestamp().getTime(), packet.getSender(), packet.getContentType(),
                packet.getContent(), 0));
    }

    /** A notice packet (JSON): handed to NotificationThread by its nType. */
    public void onIncomingCall(String json) {
        Notice notice;
        long reqId;
        try {
            JSONObject object = new JSONObject(json);
            Class<? extends Notice> type = NOTICES.get(object.getInt("nType"));
            if (type == null) {
                logger.warn("unknown notice " + json);
                return;
            }
            notice = JsonUtils.fromJson(json, type);
            reqId = object.optLong("reqId");
        } catch (JSONException e) {
            logger.error("bad notice " + json + " " + e);
            return;
        }
        updateServerTime(notice);
        if (notice instanceof MessageSentNotification) {
            onMessageSent(reqId, (MessageSentNotification) notice);
        } else {
            dispatchNotice(notice);
        }
    }

    /** The server stored the chat message sent under packet id reqId. */
    void onMessageSent(long reqId, MessageSentNotification sent) {
        ActionRequest request = pending.remove(reqId);
        if (request != null) {
            MessageResp resp = new MessageResp(reqId, sent.getMessageId(), sent.getCode());
            resp.setTimestamp(sent.getTimestamp());
            if (request.getType() == 1 && sent.getCode() == 200) {
                // stored as sent (status 1) under its server id before the result goes out, where the send result looks it up
                cc.alnerex.core.model.Message2 m = (cc.alnerex.core.model.Message2) request.getExtras().getSerializable("message");
                MessageDao.insertMessage(new cc.alnerex.core.model.Message2(sent.getMessageId(), m.getSessionId(),
                        m.getMeetupId(), sent.getTimestamp().getTime(), m.getSender(), m.getType(), m.getBody(), 1));
            }
            notificationThread.receive(result(request, messageResult(request, resp)));
        }
    }

    /** A type-24 result also carries the action message it confirms. */
    private static MessageResp messageResult(ActionRequest request, MessageResp resp) {
        if (request.getType() == 24) {
            resp.getData().put("action_message_content", request.getResp());
        }
        return resp;
    }

    void dispatchNotice(Notice n) {
        NotificationThread nt = notificationThread;
        switch (n.getNotificationType()) {
            case 10:
                failPending(503);
                // 401: the server no longer accepts the ticket (-4); another code forces this device out (-3)
                service.sendPayload(9, Integer.valueOf(((ForcedDisconnectNotification) n).getCode() == 401 ? -4 : -3));
                break;
            case 1000:
                nt.onMeetupUpdated((MeetupUpdatedNotification) n);
                break;
            case 1001:
                nt.onInvitedByMeetup((InvitedByMeetupNotification) n);
                break;
            case 1002:
                nt.onMeetupUsersInvited((MeetupUsersInvitedNotification) n);
                break;
            case 1010:
                nt.onMeetupUserLeft((MeetupUserLeftNotification) n);
                break;
            case 2000:
                nt.onRingAck((RingAckNotification) n);
                break;
            case 2001: {
                SessionStartedNotification started = (SessionStartedNotification) n;
                nt.onSessionStarted(started.getSession(), started.getMeetup(),
                        n.getTimestamp().getTime(), true);
                break;
            }
            case 2002:
                nt.onSessionEnded((SessionEndedNotification) n);
                break;
            case 2003:
                nt.onPstnEvent((PstnEventNotification) n);
                break;
            case 2010:
                nt.onSessionUserJoined((SessionUserJoinedNotification) n);
                break;
            case 2011:
                nt.onSessionUserDeclined((SessionUserDeclinedNotification) n);
                break;
            case 2012:
                nt.onSessionUserPostponed((SessionUserPostponedNotification) n);
                break;
            case 2020:
                nt.onSessionUserLeft((SessionUserLeftNotification) n);
                break;
            case 2021:
            case 2022:
            case 2030:
                nt.markMeetupUnsync(n);
                break;
            case 2031:
                nt.onInvitedBySession((InvitedBySessionNotification) n, true);
                break;
            case 2040:
                nt.onSessionUserMuted((SessionUserMutedNotification) n);
                break;
            case 5001:
                nt.onContactRegistered((ContactBuddyRegisteredNotification) n);
                break;
            default:
                logger.debug("notice not handled " + n);
                break;
        }
    }

    // ---- on NotificationThread

    /** Turns a request into a packet and sends it through the link. */
    void processCommand(ActionRequest request) {
        Serializable payload = request.getResp();
        switch (request.getType()) {
            case 16:
                payload = new GetRegisteredBuddies();
                break;
            case 20:
                payload = new GetChangeBriefs();
                break;
            case 28:
                payload = new UnsubStatesNotified();
                break;
            case 7:
                cleanVoiceBySession(((LeaveSession) payload).getSessionId());
                break;
            case 29:
                // the echo test is a call with Alnerex Care, run by the audio client alone
                cc.alnerex.core.Session echo = new cc.alnerex.core.Session(service.accountId, getServerTime(), 0, 0,
                        null, Constants.logTag, Constants.logTag);
                // the user is in the echo call: muting and unmuting for its steps reach this user
                echo.setCurrentUser(new cc.alnerex.core.model2.Participant(service.accountId, service.clientInfo),
                        Constants.logTag);
                service.setUserSession(echo);
                service.getAppService().startDialing();
                return;
            case 30:
                service.getAppService().stopDialing();
                cleanVoiceBySession(Constants.logTag);
                return;
            case 34:
                setBackground(request.getExtras().getBoolean("isBackground"));
                return;
            default:
                break;
        }
        if (payload != request.getResp()) {
            // the command built here (16, 20, 28) decides the class its response is read into
            request = new ActionRequest(request.getUiToken(), request.getType(), payload);
        }
        LinkBkCallback current = link;
        long id = packetIds.incrementAndGet();
        if (!(payload instanceof Packet)) {
            logger.warn("nothing to send for " + request);
            return;
        }
        if (current == null || !isConnected()) {
            logger.warn("link not connected, fail " + request);
            handleResponse(result(request, failure(request, id, 503)));
            return;
        }
        Packet packet = (Packet) payload;
        packet.setId(id);
        pending.put(id, request);
        try {
            if (packet instanceof com.chat.protocol.packet.Message2) {
                current.pushMessage(id, JsonUtils.toJson(packet));
            } else {
                current.sendAction(id, JsonUtils.toJson(packet));
            }
        } catch (RemoteException e) {
            pending.remove(id);
            handleResponse(result(request, failure(request, id, 503)));
        }
    }

    /** Posts a result to the UI (event 36865). */
    void handleResponse(ActionResult result) {
        Serializable resp = result.getResp();
        if (resp instanceof CreateSession.CreateSessionResp && ((Response) resp).isSuccess()) {
            storeCreated(((CreateSession.CreateSessionResp) resp).getSession(), ((CreateSession.CreateSessionResp) resp).getMeetup());
            startCall(((CreateSession.CreateSessionResp) resp).getSession(), ((CreateSession.CreateSessionResp) resp).getToken());
        } else if (resp instanceof CreateSessionByMeetupId.CreateSessionByMeetupIdResp && ((Response) resp).isSuccess()) {
            storeCreated(((CreateSessionByMeetupId.CreateSessionByMeetupIdResp) resp).getSession(),
                    ((CreateSessionByMeetupId.CreateSessionByMeetupIdResp) resp).getMeetup());
            startCall(((CreateSessionByMeetupId.CreateSessionByMeetupIdResp) resp).getSession(),
                    ((CreateSessionByMeetupId.CreateSessionByMeetupIdResp) resp).getToken());
        } else if (resp instanceof JoinSession.JoinSessionResp && ((Response) resp).isSuccess()) {
            startCall(((JoinSession.JoinSessionResp) resp).getSession(), null);
        } else if (resp instanceof GetMessages.GetMessagesResp && ((Response) resp).isSuccess()) {
            storePulledMessages(result, ((GetMessages.GetMessagesResp) resp).getMessages());
        } else if (result.getType() == 17 && resp instanceof Response && ((Response) resp).isSuccess()) {
            // the contacts' country sent with the upload (CallServiceThread.uploadContacts)
            AccountStore.setContactsUploaded(true, (String[]) ((Response) resp).getValue("countryInfo"));
            if (resp instanceof UploadContactHashes2.UploadContactHashes2Resp) {
                notificationThread.markRegistered(((UploadContactHashes2.UploadContactHashes2Resp) resp).getRegisteredBuddies());
            }
        } else if (resp instanceof GetRegisteredBuddies.GetRegisteredBuddiesResp && ((Response) resp).isSuccess()) {
            notificationThread.markRegistered(((GetRegisteredBuddies.GetRegisteredBuddiesResp) resp).getRegisteredBuddies());
        }
        if (result.getType() == 20 && result.getResp() instanceof GetChangeBriefs.GetChangeBriefsResp) {
            ArrayList<String> meetupIds = new ArrayList<String>();
            MeetupBrief[] meetups = ((GetChangeBriefs.GetChangeBriefsResp) result.getResp()).getMeetups();
            if (meetups != null) {
                for (MeetupBrief brief : meetups) {
                    if (brief != null) {
                        meetupIds.add(brief.getId());
                    }
                }
            }
            result.putSerializable("meetupIds", meetupIds);
        }
        Message msg = Message.obtain();
        msg.what = 36865;
        msg.obj = result;
        service.getService().getHandler().sendMessage(msg);
    }

    /**
     * Stores a page of messages pulled for the chat (request 21, CallServiceThread.pullMessage) and
     * tells it which are new; pages are pulled until headId is reached.
     */
    private void storePulledMessages(ActionResult result, List<com.chat.protocol.packet.Message2> messages) {
        Bundle extras = result.getExtras();
        messages = messages != null ? messages : new ArrayList<com.chat.protocol.packet.Message2>();
        List<String> ids = new ArrayList<String>();
        Set<String> sessionIds = new java.util.LinkedHashSet<String>();
        for (Long id : MessageDao.insertMessages(service.accountId, messages, extras.getString("rep_id"))) {
            ids.add(String.valueOf(id));
        }
        long last = extras.getLong("readId");
        for (com.chat.protocol.packet.Message2 message : messages) {
            last = Math.max(last, message.getMsgId());
            if (message.getSessionId() != null && ids.contains(String.valueOf(message.getMsgId()))) {
                sessionIds.add(message.getSessionId());
            }
        }
        boolean finished = messages.size() < extras.getInt("size") || last >= extras.getLong("headId");
        result.putString("newIds", MeetupConverter.joinQuoted(ids));
        result.putString("newSessionIds", MeetupConverter.joinQuoted(new ArrayList<String>(sessionIds)));
        result.putBoolean("finish", finished);
        if (!finished) {
            String meetupId = extras.getString("meetup_id");
            send(new ActionRequest(result.getUiToken(), 21, new GetMessages(meetupId, last, extras.getLong("headId"),
                    extras.getInt("size"))).putInt("pullType", extras.getInt("pullType"))
                    .putString("rep_id", extras.getString("rep_id")).putString("meetup_id", meetupId)
                    .putLong("readId", last).putLong("headId", extras.getLong("headId")).putInt("size", extras.getInt("size")));
        }
    }

    /** Sends a command and waits up to 15 s for its response. */
    public Response doExecuteAwait(Command command) {
        Class<? extends Response> type = responseClass(command);
        LinkBkCallback current = link;
        if (current == null || !isConnected()) {
            return failure(type, 503);
        }
        long id = packetIds.incrementAndGet();
        command.setId(id);
        try {
            String json = current.queryData(id, JsonUtils.toJson(command));
            if (json == null) {
                return failure(type, 408);
            }
            Response response = parseResponse(json, type);
            updateServerTime(response);
            return response;
        } catch (RemoteException e) {
            return failure(type, 503);
        }
    }

    void sendHalo() {
        LinkBkCallback current = link;
        if (current != null && isConnected()) {
            try {
                current.sendAction(packetIds.incrementAndGet(), null);
            } catch (RemoteException e) {
                logger.warn("halo " + e);
            }
        }
    }

    void setNetworkState(int type, int state) {
        send(new ActionRequest(-99, 0, new SetUserNetworkState(type, state)));
    }

    void subscribe(int uid, int kind, String key) {
        logger.debug("subscribed " + key + " kind " + kind + " by " + uid);
    }

    void onUserCutOut(int uid, String key) {
        SubscriptionStatus status = service.getSubscription(key);
        if (status != null && status.removeSubscriber(uid)) {
            service.getSubscriptions().remove(key);
        }
    }

    void doConnect() {
        LinkBkCallback current = link;
        if (current == null || stopping) {
            return;
        }
        try {
            current.startSession(service.accountId + ":" + service.ticket);
        } catch (RemoteException e) {
            logger.warn("startSession " + e);
        }
    }

    void doDisconnect() {
        LinkBkCallback current = link;
        if (current != null) {
            try {
                current.stopSession();
            } catch (RemoteException e) {
                logger.warn("stopSession " + e);
            }
        }
        connectState = ConnectionState.Closed.getCode();
    }

    void setBackground(boolean background) {
        LinkBkCallback current = link;
        if (current != null) {
            try {
                current.setBackground(background);
            } catch (RemoteException e) {
                logger.warn("setBackground " + e);
            }
        }
    }

    /** A chat message carried as a MessageSent-confirmed notice is handed to the message thread. */
    void onSessionUpdate(cc.alnerex.core.model.Message2 message) {
        service.getContactService().dispatchMessage(message);
    }

    /** Replays the intents LinkService sent while BKService was not bound. */
    void clearPendingIntents() {
        List<Intent> intents = pendingIntents;
        pendingIntents = null;
        if (intents == null) {
            return;
        }
        for (Intent intent : intents) {
            String action = intent.getAction();
            if ("cc.alnerex.linkAction.NEW_MESSAGE".equals(action)) {
                onMeetupEvent(intent.getStringExtra("link_action_data"));
            } else if ("cc.alnerex.linkAction.INCOMING_CALL".equals(action)) {
                onIncomingCall(intent.getStringExtra("link_action_data"));
            } else if ("cc.alnerex.linkAction.SYS_MESSAGE".equals(action)) {
                cutOutUser(intent.getIntExtra("status", 0));
            }
        }
    }

    public void syncMeetup(Meetup meetup) {
        if (meetup.getMembers() == null) {
            getSessionOffset(meetup.getId());
            return;
        }
        cc.alnerex.core.model.Meetup local = MeetupConverter.convertMeetup(service.accountId, meetup,
                new ArrayList<Follower>(), new ArrayList<Follower>(), new HashMap<Integer, String>(),
                new HashMap<Integer, String>());
        MeetupDataHelper.insertMeetupIfAbsent(local);
        loadPhotos(MeetupDataHelper.saveSMeetupUsersToLocal(service.accountId, meetup.getId(), meetup.getMembers()));
        notifyAppList(meetup.getId());
    }

    /**
     * Loads the photos still to load (uid to photo path, as saveSMeetupUsersToLocal returns them);
     * each result, or error, goes to NotifyRunnable on the scheduler thread.
     */
    void loadPhotos(final HashMap<Integer, String> avatarUris) {
        if (avatarUris.size() > 0) {
            final ArrayList syncImages = new ArrayList();
            // Iterates over a copy of the keys, because the same avatarUris map is handed to
            // every callback.
            Set<Integer> keys = new HashSet<Integer>();
            keys.addAll(avatarUris.keySet());

            for (final Integer p: keys) {
                final String imgname = avatarUris.get(p);
                ApiClient.downloadPhoto(imgname, p, new Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        scheduler.execute(new NotifyRunnable(service, p, imgname, bitmap, avatarUris, syncImages));
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        scheduler.execute(new NotifyRunnable(service, p, imgname, error, avatarUris, syncImages));
                    }
                });
            }
        }
    }

    /** Fetches a meetup that is missing locally (or lacks its members) and stores it. */
    public void getSessionOffset(String meetupId) {
        if (meetupId == null) {
            return;
        }
        Response response = doExecuteAwait(new GetMeetupsInfo(new String[]{meetupId}));
        if (response instanceof GetMeetupsInfo.GetMeetupsInfoResp && response.isSuccess()) {
            Meetup[] meetups = ((GetMeetupsInfo.GetMeetupsInfoResp) response).getMeetups();
            if (meetups != null) {
                for (Meetup meetup : meetups) {
                    if (meetup != null && meetup.getMembers() != null) {
                        syncMeetup(meetup);
                    }
                }
            }
        }
    }

    public void fetchMeetupMembers(Meetup meetup, Session session) {
        if (meetup == null || meetup.getMembers() == null) {
            getSessionOffset(session.getMeetupId());
        }
    }

    public void checkAndUpdateRepId(cc.alnerex.core.model.Meetup meetup, String meetupId) {
        if (MeetupDataHelper.resolveRepId(meetup) != null) {
            notifyAppList(meetupId);
        }
    }

    /** Tells the UI that the meetup changed (event 32782, meetupUpdated2). */
    public void notifyAppList(String meetupId) {
        Message msg = Message.obtain();
        msg.what = 32782;
        try {
            msg.obj = Serializer.serialize(meetupId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        service.getService().getHandler().sendMessage(msg);
    }

    /** Drops the voice state of an ended session; true when it was the current call. */
    public boolean cleanVoiceBySession(String sessionId) {
        cc.alnerex.core.Session session = service.getUserSession();
        service.setAppState(sessionId, State.IDLE);
        if (session != null && sessionId.equals(session.getSessionId())) {
            service.setUserSession(null);
            if (!Constants.logTag.equals(sessionId)) {
                service.getAppService().quitSession(session);
            }
            return true;
        }
        return false;
    }

    /** The caller's copies of the call it created and its meetup, as the callee's start notice stores them. */
    private void storeCreated(Session session, Meetup meetup) {
        if (meetup != null) {
            syncMeetup(meetup);
        }
        MeetupDataHelper.addOrUpdateSession(new cc.alnerex.core.model.Session(session.getId(), session.getMeetupId(),
                session.getStarterUid(), MeetupConverter.toAppMembers(service.clientInfo, session), session.getState(),
                session.getCreated().getTime(), session.getStartTime(), session.getChannelId()), null);
    }

    /**
     * A call this user created or joined becomes the live call: its members (call types), the
     * users still invited and those in it, subscribed and RUNNING, with its audio channel joined.
     */
    void startCall(Session session, String token) {
        String sessionId = session.getId();
        cc.alnerex.core.Session call = new cc.alnerex.core.Session(service.accountId,
                session.getCreated().getTime(), 0, session.getChannelId(), token,
                sessionId, session.getMeetupId());
        call.setStarterUid(session.getStarterUid());
        HashMap<Integer, Short> members = new HashMap<Integer, Short>();
        for (SessionUser user : session.getUsers()) {
            members.put(user.getUid(), user.getCt());
            if (user.getStatus() == 1) {
                call.setInvited(user.getUid(), 0);
            }
        }
        call.setMembers(members);
        call.syncUsers(new ArrayList<cc.alnerex.core.model2.Participant>(Arrays.asList(
                MeetupConverter.toAppMembers(service.clientInfo, session))), sessionId);
        service.setAppState(sessionId, State.RUNNING);
        if (service.getSubscription(sessionId) == null) {
            notificationThread.doSessionAutoSubscription(-99, sessionId, 0);
        }
        service.setUserSession(call);
        service.getAppService().joinSession(String.valueOf(session.getChannelId()), token);
    }

    /** Sends an action message (a ring ack 9, a no-answer 5 …) about uid to the meetup. */
    public void launchPushRequestDefault(String meetupId, int code, int uid, String sessionId) {
        ActionMessage action = new ActionMessage(code);
        action.extra = uid;
        send(new ActionRequest(-99, 24, new com.chat.protocol.packet.Message2(meetupId, sessionId, 2,
                JsonUtils.toJson(action))));
    }

    public void scheduleDelayedCutOut(int seconds) {
        cancelCheckTask();
        checkTask = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                notificationThread.sayHello();
            }
        }, seconds, TimeUnit.SECONDS);
    }

    public void cancelHaloTask() {
        if (haloTask != null) {
            haloTask.cancel(false);
            haloTask = null;
        }
    }

    public void cancelCheckTask() {
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }
    }

    public void requestBalance() {
        if (balanceFuture != null) {
            balanceFuture.cancel(false);
            balanceFuture = null;
        }
        fetchBalance();
    }

    void fetchBalance() {
        ApiClient.fetchUserCredit(service.accountId, service.ticket, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("success") && response.getBoolean("success")) {
                        AccountStore.setBalance(response.getJSONObject("balance").getInt("amount"));
                    }
                } catch (JSONException e) {
                    logger.error("balance " + e);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.error("balance " + error);
            }
        });
    }

    public void requestUnreadBrief() {
        send(new ActionRequest(-99, 20, null));
    }

    public void markSessionsNotified(String[] sessionIds) {
        for (String sessionId : sessionIds) {
            MeetupDataHelper.updateSessionFlag(sessionId, 1);
        }
    }

    public void sendSessionMessage(int uiToken, String sessionId) {
        sendSessionMessageQuietly(uiToken, sessionId, false);
    }

    /** Leaves the session (request type 7); quietly leaves without telling the UI. */
    public void sendSessionMessageQuietly(int uiToken, String sessionId, boolean quietly) {
        ActionRequest request = new ActionRequest(uiToken, 7, new LeaveSession(sessionId));
        request.putBoolean("__quietly", quietly);
        send(request);
    }

    public void sendJoinReport(String reason, String sessionId) {
        logger.info("joined " + sessionId + " " + reason + " after "
                + (getServerTime() - service.takeTimestamp("call_estb")) + " ms");
    }

    // ---- helpers

    private void failPending(int code) {
        for (Long id : new ArrayList<Long>(pending.keySet())) {
            ActionRequest request = pending.remove(id);
            if (request != null) {
                notificationThread.receive(result(request, failure(request, id, code)));
            }
        }
    }

    /** The failed result of a request: a MessageResp for chat messages, else its response class. */
    private static Serializable failure(ActionRequest request, long id, int code) {
        if (request.getResp() instanceof com.chat.protocol.packet.Message2) {
            return messageResult(request, new MessageResp(id, 0, code));
        }
        return failure(responseClass(request.getResp()), code);
    }

    private void updateServerTime(Packet packet) {
        if (packet != null && packet.getTimestamp() != null) {
            serverOffset = packet.getTimestamp().getTime() - System.currentTimeMillis();
        }
    }

    /**
     * A response carries its request's own values and extras: gson reads the echoed numbers as
     * Double and arrays as lists, so the request's values replace the echo.
     */
    private static ActionResult result(ActionRequest request, Serializable resp) {
        ActionResult result = new ActionResult(request.getUiToken(), request.getType(), resp);
        Bundle extras = request.getExtras() != null ? request.getExtras() : new Bundle();
        if (resp instanceof Response && request.getResp() instanceof Packet) {
            Map<String, Object> data = ((Response) resp).getData();
            data.putAll(((Packet) request.getResp()).getData());
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
        result.setExtras(extras);
        return result;
    }

    /** The nested Response class of a command (e.g. GetSessionInfo.GetSessionInfoResp). */
    @SuppressWarnings("unchecked")
    static Class<? extends Response> responseClass(Object payload) {
        if (payload instanceof com.chat.protocol.packet.Message2) {
            return null;
        }
        if (payload != null) {
            for (Class<?> nested : payload.getClass().getDeclaredClasses()) {
                if (Response.class.isAssignableFrom(nested)) {
                    return (Class<? extends Response>) nested;
                }
            }
        }
        return Response.class;
    }

    static Response parseResponse(String json, Class<? extends Response> type) {
        Response response = JsonUtils.fromJson(json, type != null ? type : Response.class);
        return response != null ? response : failure(type, 500);
    }

    /** A response of the expected class carrying an error code, for requests that got none. */
    static Response failure(Class<? extends Response> type, int code) {
        if (type == null) {
            return null;
        }
        Response response;
        try {
            java.lang.reflect.Constructor<? extends Response> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            response = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            response = new Response();
        }
        response.setCode(code);
        response.setError("link unavailable");
        return response;
    }

    /**
     * Stores an avatar loaded for uid (ApiClient.handleDownloadPhotoResponse) or drops a failed
     * one; when the last pending avatar is done, the UI is told which users changed (code 23).
     */
    public static class NotifyRunnable implements Runnable {
        private final ServiceClient service;
        private final Integer uid;
        private final String uri;
        private final Object result;
        private final HashMap<Integer, String> pending;
        private final ArrayList<Integer> done;

        public NotifyRunnable(ServiceClient service, Integer uid, String uri, Bitmap bitmap,
                HashMap<Integer, String> pending, ArrayList done) {
            this(service, uid, uri, (Object) bitmap, pending, done);
        }

        public NotifyRunnable(ServiceClient service, Integer uid, String uri, VolleyError error,
                HashMap<Integer, String> pending, ArrayList done) {
            this(service, uid, uri, (Object) error, pending, done);
        }

        @SuppressWarnings("unchecked")
        private NotifyRunnable(ServiceClient service, Integer uid, String uri, Object result,
                HashMap<Integer, String> pending, ArrayList done) {
            this.service = service;
            this.uid = uid;
            this.uri = uri;
            this.result = result;
            this.pending = pending;
            this.done = done;
        }

        @Override
        public void run() {
            ApiClient.handleDownloadPhotoResponse(uid, service.accountId, uri, result, pending, done);
            if (pending.isEmpty() && !done.isEmpty()) {
                service.sendPayload(23, new ArrayList<Integer>(done));
            }
        }
    }
}
