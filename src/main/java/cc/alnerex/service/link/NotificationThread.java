/*
 * Runs a background Looper thread through which server notices and link commands for
 * MessageService pass one at a time. Many entry points have two branches: called from another
 * thread, they pack their arguments into a Message with a what code and post it to
 * NotificationHandler, which calls the same method again on this thread; there the second branch
 * does the work through MessageService, its service object and MeetupDataHelper. Before dispatch,
 * notices are checked against syncStates: markSyncing records a sync time and drops queued notice
 * messages, and later notices at or before that time are discarded. UI updates are serialized and
 * posted to the service handler with what codes of 32770 and above, while a one-thread scheduler
 * runs ring timeouts and delayed tips. run() must have created the handler before any cross-thread
 * call, and exit() ends the loop.
 */
package cc.alnerex.service.link;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.SparseArray;

import cc.alnerex.R;
import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.core.Constants;
import cc.alnerex.core.KeyedList;
import cc.alnerex.core.State;
import cc.alnerex.core.SubscriptionStatus;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.SysMessage;
import cc.alnerex.debug.WatchDog;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.Serializer;
import cc.alnerex.util.StatsUploader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.chat.protocol.packet.Notice;
import com.chat.protocol.packet.command.DeclineToJoinSession;
import com.chat.protocol.packet.command.GetProfiles;
import com.app.meetup.api.model.IdCt;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.MeetupUser;
import com.app.meetup.api.model.Session;
import com.norravo.signal.notify.ContactBuddyRegisteredNotification;
import com.norravo.signal.notify.InvitedByMeetupNotification;
import com.norravo.signal.notify.InvitedBySessionNotification;
import com.norravo.signal.notify.MeetupUpdatedNotification;
import com.norravo.signal.notify.MeetupUserLeftNotification;
import com.norravo.signal.notify.MeetupUsersInvitedNotification;
import com.norravo.signal.notify.PstnEventNotification;
import com.norravo.signal.notify.RingAckNotification;
import com.norravo.signal.notify.SessionEndedNotification;
import com.norravo.signal.notify.SessionUserDeclinedNotification;
import com.norravo.signal.notify.SessionUserDroppedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;
import com.norravo.signal.notify.SessionUserMutedNotification;
import com.norravo.signal.notify.SessionUserPostponedNotification;
import com.norravo.signal.notify.SessionUserReconnectedNotification;
import com.norravo.signal.notify.SessionUsersInvitedNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

// Looper thread that serializes notifications and link commands for MessageService
class NotificationThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(NotificationThread.class);

    /**
     * Created in run() after Looper.prepare(), so it is null until the thread has started; a
     * cross-thread call made before that point has no handler to post to.
     */
    private NotificationHandler handler;

    /**
     * Lifecycle marker: 1 once run() is about to loop, 2 after exit() is requested from another
     * thread, and 0 again when exit() runs on this thread. It is volatile because other threads
     * read and write it.
     */
    volatile int state = 0;

    /**
     * Sync filter state keyed by the id that extractSessionId returns for a notice: a meetup id or
     * a session id. markSyncing fills an existing entry, handleMessage reads and removes entries,
     * and clearSyncState removes one. The concurrent map lets these calls come from different
     * threads.
     */
    Map<String, MeetupSyncState> syncStates = new ConcurrentHashMap<String, MeetupSyncState>(5);

    long lastUpdateTime;

    /**
     * Static so it holds no implicit reference to the thread; its link to the thread is the owner
     * field, which release() clears so that messages arriving after exit are logged and dropped.
     */
    private static final class NotificationHandler extends Handler {

        private NotificationThread owner;

        NotificationHandler(NotificationThread owner) {
            this.owner = owner;
        }

        /**
         * Called by exit() on this thread after the Looper has been told to quit; from then on
         * handleMessage returns at its first check.
         */
        public void release() {
            owner = null;
        }

        /**
         * Maps a notice's notification type to the key used in syncStates: the meetup id for types
         * 1000, 1002 and 1010, and the session id for the session types. Types 1001, 2001, 2002,
         * 2031, 5001 and 5002 keep the fixed marker string, which handleMessage treats as having
         * no key, and any other type throws IllegalArgumentException out of handleMessage before
         * the message is dispatched.
         */
        private String extractSessionId(Notice n) {
            int nt = n.getNotificationType();
            // Fixed marker returned when a type carries no usable id; handleMessage compares
            // against the same literal to skip the sync filter.
            String sessionId = "O8x#^28ls~";
            switch(nt) {
                case 1000:
                    sessionId = ((MeetupUpdatedNotification)n).getMeetupId();
                    break;
                case 1001:
                case 2001:
                case 2002:
                case 2031:
                case 5001:
                case 5002:
                    break;
                case 1002:
                    sessionId = ((MeetupUsersInvitedNotification)n).getMeetupId();
                    break;
                case 1010:
                    sessionId = ((MeetupUserLeftNotification)n).getMeetupId();
                    break;
                case 2000:
                    owner.sessionManager.service.getUserSession();
                    sessionId =  ((RingAckNotification)n).getSessionId();
                    break;
                case 2003:
                    owner.sessionManager.service.getUserSession();
                    sessionId =  ((PstnEventNotification)n).getSessionId();
                    break;
                case 2010:
                    owner.sessionManager.service.getUserSession();
                    sessionId =  ((SessionUserJoinedNotification)n).getSessionId();
                    break;
                case 2011:
                    owner.sessionManager.service.getUserSession();
                    sessionId =  ((SessionUserDeclinedNotification)n).getSessionId();
                    break;
                case 2012:
                    sessionId = ((SessionUserPostponedNotification)n).getSessionId();
                    break;
                case 2020:
                    owner.sessionManager.service.getUserSession();
                    sessionId = ((SessionUserLeftNotification)n).getSessionId();
                    break;
                case 2021:
                    sessionId = ((SessionUserDroppedNotification)n).getSessionId();
                    break;
                case 2022:
                    sessionId = ((SessionUserReconnectedNotification)n).getSessionId();
                    break;
                case 2040:
                    sessionId = ((SessionUserMutedNotification)n).getSessionId();
                    break;
                default:
                    // The exception is not caught in handleMessage, so a notice of an unlisted
                    // type stops its message before dispatch and before the sync time is stored.
                    throw new IllegalArgumentException("unsupported notification " + n);
            }
            // For example, a SessionUserJoinedNotification (type 2010) yields its session id,
            // while a type 2001 notice yields the marker.
            return sessionId;
        }


        /**
         * Three phases: filter a notice against its sync state, dispatch on msg.what to the
         * matching method (which now runs its on-thread branch), then store the notice time as the
         * account sync time.
         */
        @Override
        public void handleMessage(Message msg) {
            // After release() the owner is null; any message still delivered is logged and
            // ignored.
            if (owner == null) {
                logger.warn("handler is already released!");
                return;
            }

            boolean drainOutStuff = false;

            // Only messages whose obj is a Notice go through the sync filter. Message 2094, posted
            // by markMeetupUnsync, is excluded so that an unsync request is neither filtered again
            // nor recorded as a new sync time.
            if ((msg.obj instanceof Notice) && msg.what != 2094) {
               drainOutStuff = true;
            }

            // Stays 0 for messages that skip the filter; it is only stored at the end when the
            // filter ran.
            long noticeTime = 0;

            if (drainOutStuff) {
                // drain out the queue, clean it if target session has a new Notification
                noticeTime = ((Notice) msg.obj).getTimestamp().getTime();
                // The notification type is the notice's own type code, which is a separate number
                // space from msg.what; for example type 2000 is a ring ack while what 2000 is an
                // invite by meetup.
                int type = ((Notice) msg.obj).getNotificationType();
                // May throw for an unsupported type, which ends handling of this message here.
                String sessionId = extractSessionId((Notice)msg.obj);

                // May be null: the map holds entries only for ids that are being or were recently
                // synced.
                MeetupSyncState s = owner.syncStates.get(sessionId);

                // The filter applies only when the notice has a real id and that id has a sync
                // state; otherwise the notice is handled normally below.
                if (!"O8x#^28ls~".equals(sessionId) && s != null) {

                    long syncTime = s.syncTime;
                    boolean syncing = s.syncing;
                    int what = msg.what;

                    // Notices not newer than the sync point are already covered by the sync.
                    // Example: syncTime 1000 with noticeTime 900 or 1000 returns here without
                    // dispatch and without storing the time; noticeTime 1001 goes on.
                    if (noticeTime <= syncTime) {
                        logger.debug("executor discard " + what + " " + sessionId + " " + noticeTime + " " + syncTime + " because it is before syncable");
                        return;
                    }

                    logger.warn("executor remove message threshold flag " + sessionId + " " + !syncing);
                    // When no sync is running, the first notice newer than syncTime removes the
                    // entry, so later notices for the same id skip the filter.
                    if (!syncing) {
                        owner.syncStates.remove(sessionId);
                    }


                    // Here noticeTime is already greater than syncTime, so any newer notice that
                    // arrives while a sync runs is dropped and clears the sync state.
                    if (syncing && noticeTime >= syncTime) {
                        logger.debug("executor discard " + what + " " + sessionId + " " + noticeTime + " " + syncTime + " because cleanExecutor flag");
                        // clearSyncState resets and removes the entry, so the notice after this
                        // one is handled without filtering; this notice itself is dropped without
                        // storing its time.
                        owner.clearSyncState(sessionId);
                        return;
                    } else {
                        logger.debug("executor handle " + what+ " " + type + " " + sessionId + " " + noticeTime + " " + syncTime);
                    }
                } else {
                    // No sync state for this id, or no id at all: the notice is dispatched as is.
                    logger.info("executor handle " + msg.what + " " + type + " " + sessionId + " " + noticeTime);
                    if (type != 2001 && type != 1001 && type != 2031 && type != 5002 && type == 2002) {
                        owner.markMeetupUnsync((Notice)msg.obj);
                    }
                }
            }

            // Dispatches on the handler code. Each case casts msg.obj to the type its posting
            // method stored, so a code must only be posted together with that object type.
            switch (msg.what) {

                case 2000:
                    owner.onInvitedByMeetup((InvitedByMeetupNotification) msg.obj);
                    break;

                case 2001:
                    owner.onMeetupUserLeft((MeetupUserLeftNotification) msg.obj);
                    break;

                case 2002:
                    owner.onMeetupUsersInvited((MeetupUsersInvitedNotification) msg.obj);
                    break;

                case 2003:
                    // The Session travels in obj, the Meetup and the timestamp in the Bundle set
                    // by onSessionStarted, and arg1 is 1 when autorun was requested.
                    owner.onSessionStarted((Session) msg.obj, (Meetup) msg.getData().getSerializable("meetup"),
                            msg.getData().getLong("timestamp"), msg.arg1 == 1);
                    break;

                case 2004:
                    // arg1 carries the autorun flag packed by onInvitedBySession: 1 means true.
                    owner.onInvitedBySession((InvitedBySessionNotification) msg.obj, msg.arg1 == 1);
                    break;

                case 2005:
                    owner.onSessionEnded((SessionEndedNotification) msg.obj);
                    break;

                case 2006:
                    owner.onSessionUserJoined((SessionUserJoinedNotification) msg.obj);
                    break;

                case 2007:
                    owner.onSessionUserLeft((SessionUserLeftNotification) msg.obj);
                    break;

                case 2008:
                    owner.onSessionUserDeclined((SessionUserDeclinedNotification) msg.obj);
                    break;

                case 2009:
                    owner.onSessionUserMuted((SessionUserMutedNotification) msg.obj);
                    break;

                case 2010:
                    owner.onMeetupUpdated((MeetupUpdatedNotification) msg.obj);
                    break;

                case 2011:
                    owner.onRcUserJoined((SessionUserJoinedNotification) msg.obj);
                    break;

                case 2012:
                    owner.onRcUserLeft((SessionUserLeftNotification) msg.obj);
                    break;

                case 2013:
                    owner.onSessionUserPostponed((SessionUserPostponedNotification) msg.obj);
                    break;

                case 2014:
                    owner.onRingAck((RingAckNotification) msg.obj);
                    break;

                case 2016:
                    owner.onContactRegistered((ContactBuddyRegisteredNotification) msg.obj);
                    break;

                case 2017:
                    owner.notifyMessage((Message2)msg.obj);
                    break;

                case 2018:
                    owner.onPstnEvent((PstnEventNotification) msg.obj);
                    break;

                // Posted by markMeetupUnsync; excluded from the sync filter by the check at the
                // top.
                case 2094:
                    owner.onMeetupUnsync((Notice)msg.obj);
                    break;

                case 2095:
                    // arg1 is the uid, arg2 the version and obj the phone, as packed by
                    // subscribe.
                    owner.subscribe(msg.arg1, msg.arg2, (String)msg.obj);
                    break;

                case 2096:
                    owner.disconnect();
                    break;

                case 2097:
                    owner.sayHello();
                    break;

                case 2098:
                    owner.send((ActionRequest)msg.obj);
                    break;

                // exit() on this thread quits the Looper, so any messages still queued behind this
                // one are not handled.
                case 2099:
                    owner.exit();
                    break;

                // arg1 is the uid and obj the phone, as packed by unsubscribe.
                case 2100:
                    owner.unsubscribe(msg.arg1, (String)msg.obj);
                    break;

                case 2101:
                    owner.receive((ActionResult)msg.obj);
                    break;

                case 2102:
                    owner.getUnreadBrief();
                    break;
                case 2103:
                    owner.markSessionNotified((String[])msg.obj);
                    break;
                case 2104:
                    // arg1 is the network type and arg2 the state, as packed by setNetworkState.
                    owner.setNetworkState(msg.arg1, msg.arg2);
                    break;
                case 2105:
                    owner.cancelHalo();
                    break;
                default:
                    logger.warn("can not handle this type " + msg.what + " now!");
                    break;
            }

            // update the time stamp as the last step
            if (drainOutStuff) {
                // Reached only for notices that passed the filter and whose handler returned
                // normally; a throwing handler leaves the stored sync time unchanged.
                AccountStore.setSyncTime(noticeTime);
            }
        }
    }

    /**
     * The owning service; every on-thread branch delegates to it, to its service field or to
     * MeetupDataHelper.
     */
    private MessageService sessionManager;

    /**
     * Does not start the thread; the handler and Looper exist only after start() runs run(). The
     * thread name carries the Thread id so it can be told apart in logs.
     */
    public NotificationThread(Context context, MessageService owner) {
        long id = this.getId();
        this.setName(NotificationThread.class.getSimpleName() + "-" + id);
        this.context = context;
        this.sessionManager = owner;
    }

    /**
     * On this thread sends the hello through MessageService; from any other thread it only queues
     * message 2097, so the hello runs after messages already queued.
     */
    void sayHello() {
        if (Thread.currentThread() != this) {
            logger.debug("halo() - say hello to server asynchronously");
            // Message.obtain() takes a message from the platform pool; the handler returns it to
            // the pool after dispatch, so it must not be reused by the caller.
            Message msg = Message.obtain();
            msg.what = 2097;
            handler.sendMessage(msg);
        } else {
            sessionManager.sendHalo();
        }
    }

    /**
     * The type travels in arg1 and the state in arg2, both ints, so no Bundle is needed.
     */
    void setNetworkState(int type, int state) {
        if (Thread.currentThread() != this) {
            logger.debug("setNetworkState asynchronously");
            Message msg = Message.obtain();
            msg.what = 2104;
            msg.arg1 = type;
            msg.arg2 = state;
            handler.sendMessage(msg);
        } else {
            sessionManager.setNetworkState(type, state);
        }
    }

    /**
     * The version travels in arg2 and the phone in obj; handleMessage unpacks them in the same
     * order.
     */
    void subscribe(int uid, int version, String phone) {
        if (Thread.currentThread() != this) {
            logger.debug("subscribe() - subscribe meetup/session asynchronously");
            Message msg = Message.obtain();
            msg.what = 2095;
            msg.arg1 = uid;
            msg.arg2 = version;
            msg.obj = phone;
            handler.sendMessage(msg);
        } else {
            sessionManager.subscribe(uid, version, phone);
        }
    }

    /**
     * On this thread the work goes to MessageService.onUserCutOut with the same uid and phone.
     */
    void unsubscribe(int uid, String phone) {
        if (Thread.currentThread() != this) {
            logger.debug("unsubscribe() - unsubscribe meetup/session asynchronously");
            Message msg = Message.obtain();
            msg.what = 2100;
            msg.arg1 = uid;
            msg.obj = phone;
            handler.sendMessage(msg);
        } else {
            sessionManager.onUserCutOut(uid, phone);
        }
    }

    /**
     * Runs only on this thread, from the session-start and session-invite handlers and when this
     * user creates or joins a call. Those callers pass -99 as uid and the session id as phone.
     */
    void doSessionAutoSubscription(int uid, String phone, long timestamp) {
        // The subscription statuses are keyed by the phone argument, which these callers fill with
        // the session id. A missing status is created with the given uid; an existing one gets the
        // uid added as another subscriber.
        Map<String, SubscriptionStatus> additional = sessionManager.service.getSubscriptions();
        SubscriptionStatus status = additional.get(phone);
        if (status == null) {
            additional.put(phone, new SubscriptionStatus(uid, 2, false));
            status = additional.get(phone);
        } else {
            status.addSubscriber(uid);
        }

        // Expects a subscription for this phone to exist already. The old entry is marked disabled
        // before removal and the new one enabled after it is added, so the subscription is
        // re-created with the new timestamp.
        sessionManager.service.getSubscription(phone).enabled = false;
        sessionManager.service.removeSubscription(phone);
        // The last argument is true only for a positive timestamp; for example a timestamp of 0
        // re-creates the subscription with false.
        sessionManager.service.addSubscription(phone, timestamp, timestamp > 0);
        sessionManager.service.getSubscription(phone).enabled = true;

        logger.debug("doSessionAutoSubscription done " + status);
    }

    /**
     * On this thread the command goes straight to processCommand; from other threads it is queued
     * as message 2098 behind earlier notices.
     */
    void send(ActionRequest command) {
        if (Thread.currentThread() != this) {
            logger.debug("send() - send command to server asynchronously");
            Message msg = Message.obtain();
            msg.what = 2098;
            msg.obj = command;
            handler.sendMessage(msg);
        } else {
            sessionManager.processCommand(command);
        }
    }

    /**
     * Server responses are queued like notices, so a response is handled in order with the notices
     * received before it.
     */
    void receive(ActionResult response) {
        if (Thread.currentThread() != this) {
            logger.debug("receive() - receive command response from server asynchronously");
            Message msg = Message.obtain();
            msg.what = 2101;
            msg.obj = response;
            handler.sendMessage(msg);
        } else {
            sessionManager.handleResponse(response);
        }
    }

    /**
     * On this thread the message is passed to onSessionUpdate; from elsewhere it is queued as
     * message 2017, which markSyncing also removes from the queue.
     */
    public void notifyMessage(Message2 m) {
        if (Thread.currentThread() != this) {
            logger.debug("onMessage() - notify session-started asynchronously");
            Message msg = Message.obtain();
            msg.what = 2017;
            msg.obj = m;
            handler.sendMessage(msg);
        } else {
            sessionManager.onSessionUpdate(m);
        }
    }

    /**
     * On this thread the steps run in order: skip an ongoing or already ringing call, decline when
     * the local call rules out another, mark autorun as ringing, fetch members, amend and sync the
     * meetup, store the session, subscribe when autorun, and finally post the flagged session to
     * the UI as 32770.
     */
    public void onSessionStarted(Session session, Meetup meetup, long timestamp, boolean autorun) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionStarted() - notify session-started asynchronously");
            Message msg = Message.obtain();
            msg.what = 2003;
            msg.obj = session;
            msg.arg1 = autorun ? 1: 0;
            // Message holds only two ints and one object, so the Meetup and timestamp ride in a
            // Bundle; the Meetup must therefore be Serializable.
            Bundle bundle = new Bundle();
            bundle.putLong("timestamp", timestamp);
            bundle.putSerializable("meetup", meetup);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            // The local call is read once here and reused by the two checks below.
            cc.alnerex.core.Session localSession = sessionManager.service.getUserSession();
            if (localSession != null && PhoneUtils.equalsNullSafe(localSession.getSessionId(), session.getSessionId())) {
                logger.info("call " + localSession.getSessionId() + " " + localSession.getMeetupId() + " is ongoing, skip the notification");
                return;
            }

            // RC and RUNNING mean this session is already ringing or running locally, so a
            // repeated start notice does nothing.
            cc.alnerex.core.State state = sessionManager.service.getAppState(session.getSessionId());
            if (state == cc.alnerex.core.State.RC || state == cc.alnerex.core.State.RUNNING) {
                return;
            }

            // Declines when the local call has users as AvatarUtils.hasUid reports, its meetup id
            // differs from Constants.logTag, and the starter uid passes AvatarUtils.isUserUid.
            // send() is called on this thread, so the decline command is processed at once.
            if (localSession != null && AvatarUtils.hasUid(localSession.getPhoneUsers())
            && !PhoneUtils.equalsNullSafe(localSession.getMeetupId(), Constants.logTag) && AvatarUtils.isUserUid(session.getStarterUid())) {
                send(new ActionRequest(-99, 11, new DeclineToJoinSession(session.getSessionId())));
                return;
            }


            String sessionId = session.getSessionId();
            String meetupId = session.getMeetupId();

            // Setting RC before anything else makes later join and leave notices for this session
            // take the RC branches in onSessionUserJoined and onSessionUserLeft.
            if (autorun) {
                sessionManager.service.setAppState(session.getSessionId(), cc.alnerex.core.State.RC);
            }

            sessionManager.fetchMeetupMembers(meetup, session);

            logger.debug("SessionStartedNotification: " + session + " " + meetup + " " + autorun);

            // A session that arrives without a meetup id takes it from the accompanying Meetup, so
            // the storage and sync steps below have a meetup id to use.
            if (PhoneUtils.isBlank(meetupId) && meetup != null)	{
                // amend the missing meetup
                session.setMeetupId(meetup.getMeetupId());
                meetupId = session.getMeetupId();
            }

            // Example: a session with three users removes the meetup follower; one with two users
            // leaves it. A blank meetup id skips the call.
            if (!PhoneUtils.isBlank(meetupId) && session.getUsers().length > 2) {
                MeetupDataHelper.removeFollowerFromMeetup(meetupId);
            }

            // retrieve the new meetup info
            if (meetup != null) {
                // With a Meetup at hand it is synced directly; without one the session offset of
                // the meetup is requested instead.
                sessionManager.syncMeetup(meetup);
            } else {
                sessionManager.getSessionOffset(meetupId);
            }

            // The unflagged member list is what gets stored; the copy built with
            // toAppMembersFlagged(…, true) is only serialized for the UI.
            Participant[] members = MeetupConverter.toAppMembers(sessionManager.service.clientInfo, session);
            cc.alnerex.core.model.Session session2 = new cc.alnerex.core.model.Session(sessionId, meetupId, session.getStarterUid(),
                    members, session.getState(), session.getCreated().getTime(), session.getStartTime(), session.getVersion());
            MeetupDataHelper.addOrUpdateSession(session2, null);

            Participant[] members2 = MeetupConverter.toAppMembersFlagged(sessionManager.service.clientInfo, session, true);
            cc.alnerex.core.model.Session session4 = new cc.alnerex.core.model.Session(sessionId, session.getMeetupId(), session.getStarterUid(),
                    members2, session.getState(), session.getCreated().getTime(), session.getStartTime(), session.getVersion());

            // Auto subscription uses the placeholder uid -99 with the session id as the key, as
            // doSessionAutoSubscription expects.
            if (autorun) {
                doSessionAutoSubscription(-99, sessionId, timestamp);
            }

            Message msg = Message.obtain();
            msg.what = 32770;
            // On IOException the stack trace is printed and the message is still sent, with obj
            // left null.
            try {
                msg.obj = Serializer.serialize(session4);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /** Marks the contacts that came back registered with requests 16 and 17, with no notice. */
    void markRegistered(List<com.app.meetup.api.model.RegisteredBuddy> buddies) {
        // The first entry of the contacts country info decides whether it is used; when it is
        // blank, the account names are used instead.
        String[] profile = AccountStore.getContactsCountryInfo();
        if (PhoneUtils.isBlank(profile[0])) {
            profile = AvatarUtils.getAccountNames();
        }
        // A null list is treated as empty, so nothing is registered.
        for (com.app.meetup.api.model.RegisteredBuddy buddy : buddies != null ? buddies
                : new ArrayList<com.app.meetup.api.model.RegisteredBuddy>()) {
            // Each buddy gets a fresh PhoneNumber to parse into, and the uid is stored on the
            // contacts whose numbers match.
            ContactStore.registerMatchingPhones(PhoneNumberUtil.getInstance(), new Phonenumber.PhoneNumber(),
                    buddy.getPhoneNumber(), profile, AvatarUtils.getFormattedNumber(profile[0]), buddy.getUid());
        }
    }

    /**
     * On this thread the matching contacts are registered, their cached contact details are copied
     * onto the user records, changes are sent as payload 47, and the notice itself is posted to
     * the UI as 32784 whether or not anything matched.
     */
    public void onContactRegistered(ContactBuddyRegisteredNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("contactRegistered - notify asynchronously");
            Message msg = Message.obtain();
            msg.what = 2016;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            logger.debug("Notification: contact registered: " + n);

            // Same fallback as markRegistered: blank country info is replaced by the account names
            // before numbers are compared.
            String[] profile = AccountStore.getContactsCountryInfo();
            if (PhoneUtils.isBlank(profile[0])) {
                profile = AvatarUtils.getAccountNames();
            }
            String myRaw = AvatarUtils.getFormattedNumber(profile[0]);

            PhoneNumberUtil helper = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber output = new Phonenumber.PhoneNumber();

            // Returns the ids of the system contacts whose numbers matched; an empty list skips
            // the contact update and goes straight to the UI message.
            List<Long> contactIds = ContactStore.registerMatchingPhones(helper, output,
                    n.getPhoneNumber(), profile, myRaw, n.getUid());
            if (!contactIds.isEmpty()) {

                // Builds a quoted, comma-separated id list for the query; for example ids 5 and 9
                // give '5','9'.
                StringBuilder sb = new StringBuilder();

                sb.append("\'");
                sb.append(contactIds.get(0));
                sb.append("\'");

                for (int i = 1; i < contactIds.size(); i++) {
                    sb.append(",");
                    sb.append("\'");
                    sb.append(contactIds.get(i));
                    sb.append("\'");
                }

                // The cursor is closed in the finally block, even when a row update throws.
                Cursor cursor = ContactStore.queryContactsBySysIds(sb.toString());
                ArrayList<String> contentValues = new ArrayList<String>();

                try {
                    while (cursor.moveToNext()) {
                        // Column indexes are looked up per row from the column names, so the query
                        // must return uid, phone and the three contact columns.
                        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                        String num = cursor.getString(cursor.getColumnIndex("phone"));

                        ContentValues value = new ContentValues();
                        value.put("contact_lookup_uri",
                                cursor.getString(cursor.getColumnIndex("contact_lookup_uri")));
                        value.put("contact_name",
                                cursor.getString(cursor.getColumnIndex("contact_name")));
                        value.put("contact_photo_uri",
                                cursor.getString(cursor.getColumnIndex("contact_photo_uri")));

                        value.put("uid", uid);

                        // Collects the strings each user update returns; these are later sent
                        // together as one payload.
                        contentValues.addAll(MeetupDataHelper.updateUserContactInfo(uid, num, profile,
                                helper, output, sessionManager.service.accountId, sessionManager.service.accountName, value));
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Payload 47 is sent only when at least one update returned something.
                if (!contentValues.isEmpty()) {
                    sessionManager.service.sendPayload(47, contentValues);
                }
            }

            Message msg = Message.obtain();
            msg.what = 32784;
            try {
                msg.obj = Serializer.serialize(n);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    public void onInvitedByMeetup(InvitedByMeetupNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("invitedByMeetup() - notify invited-by-meetup asynchronously");
            Message msg = Message.obtain();
            msg.what = 2000;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            // On this thread the meetup carried by the invite is synced; the notice must carry a
            // non-null meetup, as it is logged with toString().
            Meetup meetup = n.getMeetup();
            logger.debug("Notification: InvitedByMeetupNotification: " + meetup.toString());

            sessionManager.syncMeetup(meetup);
        }
    }

    public void onInvitedBySession(InvitedBySessionNotification n, boolean autorun) {
        if (Thread.currentThread() != this) {
            logger.debug("invitedBySession() - notify invited-by-session asynchronously");
            Message msg = Message.obtain();
            msg.what = 2004;
            msg.obj = n;
            msg.arg1 = autorun ? 1: 0;
            handler.sendMessage(msg);
        } else {
            // The notice time is kept for the auto subscription below.
            long timestamp = n.getTimestamp().getTime();
            Session session = n.getSession();
            String sessionId = session.getSessionId();

            cc.alnerex.core.model.Meetup meetup = MeetupDataHelper.getMeetupById(session.getMeetupId());
            // A meetup that is missing locally or not synced yet is fetched by offset; a synced
            // one only gets its rep id checked.
            if (meetup == null || !meetup.isSync()) {
                sessionManager.getSessionOffset(session.getMeetupId());
            } else {
                sessionManager.checkAndUpdateRepId(meetup, session.getMeetupId());
            }

            // Autorun marks the session as ringing before it is stored, like onSessionStarted.
            if (autorun) {
                sessionManager.service.setAppState(sessionId, cc.alnerex.core.State.RC);
            }

            logger.debug("InvitedBySessionNotification: " + session.toString() + " " + autorun);


            // Both outcomes continue: the return value only selects the log line, null meaning the
            // user had not gone to this session.
            if (MeetupDataHelper.addOrUpdateSession(new cc.alnerex.core.model.Session(sessionId, session.getMeetupId(),
                    session.getStarterUid(), MeetupConverter.toAppMembers(sessionManager.service.clientInfo, session), session.getState(),
                    session.getCreated().getTime(), session.getStartTime(), session.getVersion()), null) == null) {
                logger.debug("for user who's status is USER_NOT_GOING");
            } else {
                logger.debug("for user who's status is brand new");
            }

            if (autorun) {
                doSessionAutoSubscription(-99, sessionId, timestamp);
            }

            // The flagged members go only into the copy posted to the UI as 32770.
            Participant[] participants = MeetupConverter.toAppMembersFlagged(sessionManager.service.clientInfo, session, true);

            cc.alnerex.core.model.Session session2 =
                    new cc.alnerex.core.model.Session(sessionId, session.getMeetupId(),
                            session.getStarterUid(), participants, session.getState(), session.getCreated().getTime(),
                            session.getStartTime(), session.getVersion());
            Message msg = Message.obtain();
            msg.what = 32770;
            try {
                msg.obj = Serializer.serialize(session2);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /**
     * On this thread the local meetup is renamed, or fetched by offset when absent, the UI gets
     * 32782 with the meetup id, and a rename chat line is synthesized and dispatched.
     */
    public void onMeetupUpdated(MeetupUpdatedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("meetupUpdated() - notify meetup-updated asynchronously");
            Message msg = Message.obtain();
            msg.what = 2010;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            String meetupId = n.getMeetupId();
            logger.debug("Notification: meetup updated: " + n);
            // A missing meetup cannot be updated in place, so only its offset is requested and the
            // rename itself comes with that fetch.
            cc.alnerex.core.model.Meetup meetup = MeetupDataHelper.getMeetupById(meetupId);
            if (meetup == null) {
                sessionManager.getSessionOffset(meetupId);
            } else {
                // The name, rep id and last event time are set on the local copy before it is
                // written back.
                meetup.setName(n.getName());
                sessionManager.checkAndUpdateRepId(meetup, meetupId);
                meetup.setLastEventTime(n.getTimestamp().getTime());
                MeetupDataHelper.updateMeetup(meetup, n.getMeetupId());
            }

            Message msg = Message.obtain();
            msg.what = 32782;
            try {
                msg.obj = Serializer.serialize(n.getMeetupId());
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);

            // artificially construct one and show on UI
            int who = n.getUid();
            // The display name is resolved within this meetup for the uid that renamed it.
            String displayName = MeetupDataHelper.getUserDisplayName(who, meetupId, sessionManager.service.accountId);
            String contents = context.getString(R.string.msg_rename_group, displayName,
                    n.getName());
            // The session id is null because a rename belongs to the meetup, not to a call.
            Message2 message = new Message2(0, null, meetupId, n.getTimestamp().getTime(), 0,
                    110, contents, 10);
            sessionManager.service.getContactService().dispatchMessage(message);
        }
    }

    /**
     * On this thread the follower status is set to -13 and the UI gets 32783 with a list holding
     * the one uid that left.
     */
    public void onMeetupUserLeft(MeetupUserLeftNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("meetupUserLeft() - notify invited-by-meetup asynchronously");
            Message msg = Message.obtain();
            msg.what = 2001;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            logger.debug("Notification: meetup user left: " + n);
            String meetupId = n.getMeetupId();

            int who = n.getUid();
            MeetupDataHelper.updateFollowerStatus(meetupId, who, -13);

            // A keyed list of capacity 1 pairs the meetup id with the single uid that left.
            KeyedList<String, Integer> uids = new KeyedList<String, Integer>(meetupId, 1);
            uids.append(Integer.valueOf(who));

            Message msg = Message.obtain();
            msg.what = 32783;
            try {
                msg.obj = Serializer.serialize(uids);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /**
     * On this thread the follower entry is removed, the invitees are saved, invite states of a
     * matching ongoing call are updated, a chat line is synthesized when the meetup has an active
     * session, avatars load, and the UI gets 32776 with the invited uids.
     */
    public void onMeetupUsersInvited(MeetupUsersInvitedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("meetupUsersInvited() - notify meetup-users-invited asynchronously");
            Message msg = Message.obtain();
            msg.what = 2002;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            logger.debug("Notification: user invited to meetup: " + n);
            // The invitees list is used for the capacity, for the UI list and for the names in the
            // chat line.
            MeetupUser[] invited = n.getInvitees();
            String meetupId = n.getMeetupId();

            int who = n.getInviterUid();
            IdCt[] offsets = n.getCt();
            // The meetup follower is removed before the invitees are stored.
            MeetupDataHelper.removeFollowerFromMeetup(meetupId);
            // The keyed list pairs the meetup id with the invited uids and is sized to the invitee
            // count.
            KeyedList<String, Integer> uids = new KeyedList<String, Integer>(meetupId, invited.length);

            MeetupUser[] invitedUsers = n.getInvitees();
            for (MeetupUser u : invitedUsers) {
                uids.append(Integer.valueOf(u.getUid()));
            }

            // Returns the avatar URIs still to load, keyed by uid; loaded below.
            final HashMap<Integer, String> avatarUris = MeetupDataHelper.saveSMeetupUsersToLocal(sessionManager.service.accountId, meetupId, invitedUsers);

            // update the invite states of the ongoing call
            cc.alnerex.core.Session session2 = sessionManager.service.getUserSession();
            // Invite states are applied only when the ongoing call belongs to this meetup and the
            // notice carries states.
            if (session2 != null && PhoneUtils.equalsNullSafe(session2.getMeetupId(), meetupId) && offsets != null) {
                for (IdCt o: offsets) {
                    session2.setInvited(o.getUid(), o.getState());
                }

                for (IdCt o: offsets) {
                    // The flag is set only when this user started the call and the invite state is
                    // 1.
                    if (session2.isStarter() && o.getState() == 1) {
                        sessionManager.service.getAppService().setFlag(o.getUid(), true);
                    }
                }
            }

            // Looks up the meetup's active session, whose id goes into the synthesized chat line.
            cc.alnerex.core.model.Session session = MeetupDataHelper.getActiveSession(sessionManager.service.clientInfo, meetupId);
            // artificially construct this kind of message on UI
            if (session != null) {
                // Expects at least one invitee: names are joined with ", " starting at invited[0];
                // for example three invitees give "A, B, C".
                String invitor = MeetupDataHelper.getUserDisplayName(who, meetupId, sessionManager.service.accountId);
                StringBuilder sb = new StringBuilder();
                sb.append(MeetupDataHelper.getUserDisplayName(invited[0].getUid(),
                        meetupId, sessionManager.service.accountId));
                for (int i = 1; i < invited.length; i++) {
                    sb.append(", ").append(MeetupDataHelper.getUserDisplayName(invited[i].getUid(),
                            meetupId, sessionManager.service.accountId));
                }
                String contents = context.getResources().getString(R.string.someone_invited_to_meetup_fake_message, invitor, sb.toString());
                Message2 message = new Message2(0, session.getSessionId(), meetupId,
                        n.getTimestamp().getTime(), 0, 102, contents, 10);
                sessionManager.service.getContactService().dispatchMessage(message);
            }

            // Runs after the users are saved, using the URIs the save returned.
            sessionManager.loadPhotos(avatarUris);

            Message msg = Message.obtain();
            msg.what = 32776;
            try {
                msg.obj = Serializer.serialize(uids);
            }catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /**
     * On this thread a call event for a user is turned into a hang-up reason and a fake chat line,
     * after the ring timer for that user is cancelled.
     */
    public void onPstnEvent(PstnEventNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("onPstnEvent asynchronously");
            Message msg = Message.obtain();
            msg.what = 2018;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            // Mark this meetup as unsync
            if (sessionManager.service.getSubscription(n.getSessionId()) == null) {
                // A notice for a session that is not subscribed is handed to markMeetupUnsync and
                // otherwise ignored.
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            String oldSession = n.getSessionId();
            // Only the call in progress is affected; a notice for an ended or other session is
            // dropped.
            cc.alnerex.core.Session mSession = sessionManager.service.getUserSession();
            if (mSession == null || !PhoneUtils.equalsNullSafe(oldSession, mSession.getSessionId())) {
                logger.warn("session already exited " + n);
                return;
            }

            logger.debug("Notification: onPstnEvent " + n);

            int who = n.getUid();
            // Stops that user's no-answer timer so it does not also report a missed ring.
            cancelScheduledRing(who);

            // Expects the session to be stored locally; its meetup id is used for names and
            // messages.
            String mIId = MeetupDataHelper.getSessionById(oldSession).getMeetupId();
            // The participant count is reduced by one before it is passed to maybeHangUpCall.
            int totalCount = mSession.getParticipantCount() - 1;
            int code = n.getCode();
            // Defaults used when the code is not listed: error 2 with the no-answer text.
            int mId = R.string.fake_message_no_answer;
            int errorCode = 2;
            // map the SIP error code to a hang-up reason and a fake message
            switch (code)   {
                // Examples: 486 gives error 5 with the busy text; 408 gives error 4 but keeps the
                // no-answer text; 480 keeps error 2 with the not-available text; 500 is unlisted
                // and keeps both defaults.
                case 404:
                    errorCode = 11;
                    mId = R.string.fake_message_phone_number_unreachable;
                    break;
                case 408:
                    errorCode = 4;
                    break;
                case 480:
                    mId = R.string.fake_message_not_available;
                    break;
                case 484:
                    errorCode = 10;
                    mId = R.string.fake_message_phone_number_issue;
                    break;
                case 486:
                    errorCode = 5;
                    mId = R.string.fake_message_busy;
                    break;
                case 503:
                    errorCode = 9;
                    mId = R.string.fake_message_service_unavailable;
                    break;
                default:
                    break;
            }

            // The hang-up decision runs before the chat line is built, with the mapped error code.
            maybeHangUpCall(mIId, oldSession, totalCount, errorCode);

            // The display name fills the chosen string resource.
            String who2 = MeetupDataHelper.getUserDisplayName(who, mIId, sessionManager.service.accountId);
            String fakeMessage = context.getString(mId, who2);

            // artificial fake message ONLY
            Message2 message2 = new Message2(0, oldSession, mIId,
                    n.getTimestamp().getTime(), 0, 120, fakeMessage, 10);
            // Dispatched as a chat message with type 120; it is not stored as a notice.
            sessionManager.service.getContactService().dispatchMessage(message2);
        }
    }


    /**
     * On this thread a ring ack for the current call records the ack, and when the user is still
     * invited with state 0, moves them to state 1 and starts a no-answer timer; a chat line is
     * added for app users.
     */
    public void onRingAck(RingAckNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("ringAck() - notify ring-ack asynchronously");
            Message msg = Message.obtain();
            msg.what = 2014;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            // Only acks for the call in progress are handled.
            cc.alnerex.core.Session mSession = sessionManager.service.getUserSession();
            String oldSession = n.getSessionId();
            if (mSession == null || !PhoneUtils.equalsNullSafe(oldSession, mSession.getSessionId())) {
                logger.warn("session already exited " + n);
                return;
            }
            logger.debug("Notification: ring ack: " + n);

            final int who = n.getAckUid();
            // The ack removes the user from the pending ids; when this user started the call and
            // it has phone users, push request 9 is launched for that user.
            if (sessionManager.pendingIds != null) {
                sessionManager.pendingIds.remove(who);

                if (mSession.isStarter() && mSession.getPhoneUsers().size() > 0) {
                    sessionManager.launchPushRequestDefault(mSession.getMeetupId(),
                            9, who, mSession.getSessionId());
                }
            }

            // The online time is recorded before the user is removed from the session.
            long updateTime = System.currentTimeMillis();
            mSession.recordOnlineTime(who, updateTime);

            // After removal, payload 50 is sent with false and a cut-out is scheduled with 20.
            mSession.removeUser(who, n.getSessionId());
            sessionManager.service.sendPayload(50, Boolean.FALSE);

            sessionManager.scheduleDelayedCutOut(20);

            // A user still found after the removal stops handling here with payload 45 for -99; no
            // timer or chat line follows.
            if (mSession.findUser(who) != null) {
                sessionManager.service.sendPayload(45,
                        Integer.valueOf(-99));
                return;
            }

            // The timer starts only for a user whose invite state is 0; the state becomes 1, which
            // is the state that cancelScheduledRing and the timer itself check for.
            if (mSession.getInvitedMap().containsKey(who) &&
                    ((Integer) mSession.getInvitedMap().get(Integer.valueOf(who))).intValue() == 0) {
                mSession.setInvited(who, 1);
                // Payload 24 carries the user and whether the volume setting is 1, used as the
                // speaker flag.
                boolean speakerOn = sessionManager.service.getAppService().getVolume() == 1;
                sessionManager.service.sendPayload(24, null, Integer.valueOf(who),
                        Boolean.valueOf(speakerOn));

                // The timer waits 50 s for an app user (call type 0) and 60 s for one rung on the phone
                // network (call type 1).
                int timeout = 0;
                // Member state 1 adds 10 seconds, so the delay is 60 seconds; otherwise it is 0 +
                // 50 = 50 seconds.
                if (mSession.getMemberState(who) == 1) {
                    timeout = 10;
                }
                // report no answer if the ringing user has not joined in time
                ScheduledFuture<?> future = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        cc.alnerex.core.Session mSession = sessionManager.service.getUserSession();
                        // Acts only if the user is still in invite state 1; a join, decline or
                        // leave before the delay removes that state and the timer does nothing.
                        if (mSession != null && mSession.getInvitedMap().containsKey(who) &&
                                ((Integer) mSession.getInvitedMap().get(Integer.valueOf(who))).intValue() == 1) {
                            // The invite is removed, payload 44 reports the user, and a no-answer
                            // chat line with type 116 uses the server time.
                            mSession.removeInvited(who);
                            sessionManager.service.sendPayload(44,
                                    Integer.valueOf(who));
                            Message2 message = new Message2(0, mSession.getSessionId(), mSession.getMeetupId(),
                                    sessionManager.getServerTime(), 0, 116,
                                    context.getString(R.string.fake_message_no_answer,
                                    MeetupDataHelper.getUserDisplayName(who, mSession.getMeetupId(), sessionManager.service.accountId)),
                                    10);
                            sessionManager.service.getContactService().dispatchMessage(message);
                            // As with the ack, push request 5 is sent only when this user started
                            // the call and it has phone users.
                            if (mSession.isStarter() && mSession.getPhoneUsers().size() > 0) {
                                sessionManager.launchPushRequestDefault(mSession.getMeetupId(),
                                        5, who, mSession.getSessionId());
                            }
                        }
                    }
                }, timeout + 50, TimeUnit.SECONDS);

                // Created on the first timer. A later timer for the same uid replaces the stored
                // future, so only the newest one can be cancelled through this map.
                if (scheduledFutures == null) {
                    scheduledFutures = new SparseArray<Future<?>>(6);
                }
                scheduledFutures.put(who, future);
            }

            // The ring-ack chat message is added only for an app user (call type 0).
            if (mSession.getMemberState(who) == 0) {
                // Only app users (member state 0) get the ring-ack chat line with type 109.
                String mIId = mSession.getMeetupId();
                Message2 message2 = new Message2(0, oldSession, mSession.getMeetupId(),
                        n.getTimestamp().getTime(), 0, 109,
                        context.getString(R.string.msg_ring_ack,
                        MeetupDataHelper.getUserDisplayName(who, mIId, sessionManager.service.accountId)),
                        10);

                sessionManager.service.getContactService().dispatchMessage(message2);
            }
        }
    }

    /**
     * On this thread the session is marked ended at the notice time, the app list is refreshed,
     * voice is cleaned, the UI gets 32774, and on some devices a one-time permission tip may be
     * scheduled.
     */
    public void onSessionEnded(SessionEndedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionEnded() - notify session-ended asynchronously");
            Message msg = Message.obtain();
            msg.what = 2005;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            String sessionId = n.getSessionId();
            long offset = n.getTimestamp().getTime();
            logger.debug("Notification: session ended: " + n + " " + offset);

            // The notice time is used as the end time of the stored session.
            MeetupDataHelper.markSessionEnded(sessionId,  offset);
            // The meetup id is looked up from the stored session; a blank id skips the app list
            // refresh and all tip branches below.
            String meetupId = MeetupDataHelper.getMeetupIdBySession(sessionId);
            if (!PhoneUtils.isBlank(meetupId)) {
                sessionManager.notifyAppList(meetupId);
            }

            // Payload 45 with -99 is sent only when cleaning the session's voice reports true.
            if(sessionManager.cleanVoiceBySession(sessionId)) {
                sessionManager.service.sendPayload(45,
                        Integer.valueOf(-99));
            }

            Message msg = Message.obtain();
            msg.what = 32774;
            try {
                msg.obj = Serializer.serialize(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);

            // after a call of more than 15 seconds, post a vendor specific autostart guide once
            if(!PhoneUtils.isBlank(meetupId) && DeviceUtils.isXiaomi()) {
                // The device checks are exclusive else-if branches, so at most one tip is
                // considered. Each branch builds its tip, returns if that text is already stored,
                // and returns if the call never started or lasted 15 seconds or less.
                SystemConfig config = new SystemConfig(context);
                final cc.alnerex.core.model.Session session1 = MeetupDataHelper.getSessionById(sessionId);
                // This branch requires a configuration version of 0 and a stored session.
                if (config.version == 0 && session1 != null) {
                    // The tip is final so the delayed task can capture it.
                    final String tip;
                    if(DeviceUtils.isMiPad()) {
                        tip = context.getString(R.string.privilege_why_need_miui_autostart_segment_1) + "\n\n" +
                                context.getString(R.string.privilege_why_need_miui_autostart_segment_2_alnerex_care,
                                        "android.settings.SETTINGS", context.getString(R.string.miui_autostart_path_pad));
                    }
                    else {
                        tip = context.getString(R.string.privilege_why_need_miui_autostart_segment_1) + "\n\n" +
                                context.getString(R.string.privilege_why_need_miui_autostart_segment_2_alnerex_care,
                                        "miui.intent.action.OP_AUTO_START", context.getString(R.string.miui_autostart_path));
                    }

                    // A tip already stored in the message store is not posted again.
                    if(MessageDao.hasContent(tip)) return;

                    // Example: start 1000 and end 16000 give 15000 ms, which is not over 15 s, so
                    // no tip; end 16001 schedules the tip.
                    if (session1.getStartTime() <= 0 || session1.getEndTime() - session1.getStartTime() <= 15 * 1000) {
                        return;
                    }

                   // The tip is posted 7 seconds later on the scheduler thread as a system message
                   // with the current time.
                   scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SysMessage message = new SysMessage.SysMessageBuilder(0, 1,
                                    51, tip,
                                    System.currentTimeMillis(), 10).build();
                            sessionManager.service.getContactService().dispatchMessage(message);
                        }
                    }, 7, TimeUnit.SECONDS);
                }
            } else if(!PhoneUtils.isBlank(meetupId) && DeviceUtils.hasSmartBar()) {
                SystemConfig config = new SystemConfig(context);
                final cc.alnerex.core.model.Session session1 = MeetupDataHelper.getSessionById(sessionId);
                // Same version and session checks as the first branch, with a different tip.
                if (config.version == 0 && session1 != null) {
                    final String tip = context.getString(R.string.privilege_why_need_flyme_auto_launch_alnerex_care,
                            "android.settings.APPLICATION_DETAILS_SETTINGS");

                    if(MessageDao.hasContent(tip)) return;

                    if (session1.getStartTime() <= 0 || session1.getEndTime() - session1.getStartTime() <= 15 * 1000) {
                        return;
                    }

                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SysMessage message = new SysMessage.SysMessageBuilder(0, 1,
                                    51, tip,
                                    System.currentTimeMillis(), 10).build();
                            sessionManager.service.getContactService().dispatchMessage(message);
                        }
                    }, 7, TimeUnit.SECONDS);
                }
            } else if(!PhoneUtils.isBlank(meetupId) && DeviceUtils.isEmui()) {
                SystemConfig config = new SystemConfig(context);
                final cc.alnerex.core.model.Session session1 = MeetupDataHelper.getSessionById(sessionId);
                // This branch uses a different gate: wifiOnly false or a non-fresh config, plus a
                // stored session.
                if ((!config.wifiOnly || !config.isFresh()) && session1 != null) {
                    final String tip = context.getString(R.string.privilege_why_need_emui_permission,
                            "android.settings.SETTINGS", "android.settings.SETTINGS");

                    if(MessageDao.hasContent(tip)) return;

                    if (session1.getStartTime() <= 0 || session1.getEndTime() - session1.getStartTime() <= 15 * 1000) {
                        return;
                    }

                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SysMessage message = new SysMessage.SysMessageBuilder(0, 1,
                                    51, tip,
                                    System.currentTimeMillis(), 10).build();
                            sessionManager.service.getContactService().dispatchMessage(message);
                        }
                    }, 7, TimeUnit.SECONDS);
                }
            } else if(!PhoneUtils.isBlank(meetupId) && DeviceUtils.isSamsungAndroid()) {
                    SystemConfig config = new SystemConfig(context);
                    final cc.alnerex.core.model.Session session1 = MeetupDataHelper.getSessionById(sessionId);
                    // Here only a non-fresh config and a stored session are required.
                    if (!config.isFresh() && session1 != null) {
                        final String tip = context.getString(R.string.privilege_why_need_samsung_autorun_alnerex_care,
                                "android.settings.APPLICATION_DETAILS_SETTINGS");

                        if(MessageDao.hasContent(tip)) return;

                        if (session1.getStartTime() <= 0 || session1.getEndTime() - session1.getStartTime() <= 15 * 1000) {
                            return;
                        }

                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                SysMessage message = new SysMessage.SysMessageBuilder(0, 1,
                                        51, tip,
                                        System.currentTimeMillis(), 10).build();
                                sessionManager.service.getContactService().dispatchMessage(message);
                            }
                        }, 7, TimeUnit.SECONDS);
                    }
            } else if(!PhoneUtils.isBlank(meetupId) && DeviceUtils.isVivo()) {
                SystemConfig config = new SystemConfig(context);
                final cc.alnerex.core.model.Session session1 = MeetupDataHelper.getSessionById(sessionId);
                // Posts unless both debug mode and a fresh config hold, and needs a stored
                // session.
                if (!(config.debugMode && config.isFresh()) && session1 != null) {
                    final String tip = context.getString(R.string.privilege_why_need_funtouch_permission,
                            "android.intent.action.MAIN", "android.intent.action.MAIN");

                    if(MessageDao.hasContent(tip)) return;

                    if (session1.getStartTime() <= 0 || session1.getEndTime() - session1.getStartTime() <= 15 * 1000) {
                        return;
                    }

                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            SysMessage message = new SysMessage.SysMessageBuilder(0, 1,
                                    51, tip,
                                    System.currentTimeMillis(), 10).build();
                            sessionManager.service.getContactService().dispatchMessage(message);
                        }
                    }, 7, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * On this thread a decline in the current call cancels the user's ring timer, posts the notice
     * as 32778, adds a decline chat line, and lets maybeHangUpCall decide with the active follower
     * count and error 5.
     */
    public void onSessionUserDeclined(SessionUserDeclinedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionUserDeclined() - notify session-user-declined asynchronously");
            Message msg = Message.obtain();
            msg.what = 2008;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            // Mark this meetup as unsync
            if (sessionManager.service.getSubscription(n.getSessionId()) == null) {
                // As in the other session notices, an unsubscribed session only gets marked
                // unsync.
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            String oldSession = n.getSessionId();
            cc.alnerex.core.Session session2 = sessionManager.service.getUserSession();
            if (session2 == null || !PhoneUtils.equalsNullSafe(oldSession, session2.getSessionId())) {
                logger.warn("session already exited " + n);
                return;
            }

            logger.debug("Notification: user declined session: " + n);
            int who = n.getUid();
            // The decline ends the ring, so a later timeout does not also report no answer.
            cancelScheduledRing(who);

            Message msg = Message.obtain();
            msg.what = 32778;
            try {
                msg.obj = Serializer.serialize(n);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);

            // artificially construct this kind of message on UI
            String meetupId = session2.getMeetupId();
            // Names are resolved within the meetup of the current call.
            String who2 = MeetupDataHelper.getUserDisplayName(who, meetupId, sessionManager.service.accountId);
            String fakeMessage = context.getString(R.string.msg_decline_call, who2);
            Message2 message2 = new Message2(0, oldSession, meetupId,
                    n.getTimestamp().getTime(), 0, 107, fakeMessage, 10);
            sessionManager.service.getContactService().dispatchMessage(message2);

            // The active follower count stands in for the total count; for example one active
            // follower with no phone users ends the call as declined.
            maybeHangUpCall(meetupId, oldSession,
                    MeetupDataHelper.countActiveFollowers(meetupId), 5);
        }
    }

    /**
     * On this thread a join in a session that is only ringing loads the participant and posts it
     * to the UI as 32779.
     */
    public void onRcUserJoined(SessionUserJoinedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("rcUserJoined() - notify rc-user-joined asynchronously");
            Message msg = Message.obtain();
            msg.what = 2011;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            logger.debug("Notification: rc user joined: " + n);
            // This user's own join with ct 0 needs no UI update.
            if (n.getUid() == sessionManager.service.accountId &&
                    n.getCt() == 0) {
                return;
            }

            // Mode 2 is passed for a join. The callback is used with a uid in args[0] and fetches
            // that profile with a blocking GetProfiles call on this thread, returning it only when
            // exactly one profile comes back, and null otherwise.
            Participant user = MeetupDataHelper.getParticipantBySession(sessionManager.service.accountId, n.getSessionId(), n.getUid(), n.getCt(),
                    2, new Handler2() {

                        @Override
                        public Object handle(Object... args) {
                            int[] ids = new int[1];
                            ids[0] = (int)args[0];
                            GetProfiles command = new GetProfiles(ids);
                            GetProfiles.GetProfilesResp response =
                                    (GetProfiles.GetProfilesResp)sessionManager.doExecuteAwait(command);
                            if (response.isSuccess() && response.getProfiles().length == 1) {
                                return response.getProfiles()[0];
                            }
                            return null;
                        }
                    });

            // The participant may be null when the profile fetch fails; it is serialized as is.
            Message msg = Message.obtain();
            msg.what = 32779;
            try {
                msg.obj = Serializer.serialize(user);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /**
     * On this thread the bundle tracking is updated first, then the notice is filtered by
     * subscription and app state, a leave in a ringing session goes to onRcUserLeft, and a real
     * leave from the current call updates the session, stats, UI and chat, and may hang up.
     */
    public void onSessionUserLeft(SessionUserLeftNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionUserLeft() - notify session-user-left asynchronously " + n);
            Message msg = Message.obtain();
            msg.what = 2007;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            // Bundle cleanup runs before the subscription check, so a phone leg invited by this
            // user is removed even if the rest of the notice is dropped.
            if (n.getCt() == 1 && n.getIvt() == sessionManager.service.accountId) {
                sessionManager.sessionBundles.remove(Integer.valueOf(n.getUid()));

                // When the last bundle is gone, the balance is requested.
                if (sessionManager.sessionBundles.isEmpty()) {
                    sessionManager.requestBalance();
                }
            }

            // Mark this meetup as unsync
            if (sessionManager.service.getSubscription(n.getSessionId()) == null) {
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            String oldSession = n.getSessionId();
            logger.debug("Notification: user left: " + n);
            // The app state is looked up by session id; a session with no state or IDLE ignores
            // the leave.
            cc.alnerex.core.State appState = (cc.alnerex.core.State) sessionManager.service.getAppStates().get(oldSession);
            logger.debug("SESSION_USER_LEFT appState " + appState + " " + oldSession);
            if (appState == null || appState == cc.alnerex.core.State.IDLE) {
                return;
            }

            // handle the 'member left' for RC ring group only
            if (appState == cc.alnerex.core.State.RC) {
                // Called on this thread, so it runs at once instead of being queued.
                onRcUserLeft(n);
                return;
            }

            // Only a leave from the call in progress updates the session below.
            cc.alnerex.core.Session session2 = sessionManager.service.getUserSession();
            if (session2 == null || !PhoneUtils.equalsNullSafe(oldSession, session2.getSessionId())) {
                logger.warn("session already exited " + n);
                return;
            }

            int who = n.getUid();
            // Loads or refreshes the participant with mode 3; the returned user is not used here.
            MeetupDataHelper.getParticipantBySession(sessionManager.service.accountId, n.getSessionId(), who, n.getCt(),
                    3, new Handler2() {

                        @Override
                        public Object handle(Object... args) {
                            int[] ids = new int[1];
                            ids[0] = (int)args[0];
                            GetProfiles command = new GetProfiles(ids);
                            GetProfiles.GetProfilesResp response =
                                    (GetProfiles.GetProfilesResp)sessionManager.doExecuteAwait(command);
                            if (response.isSuccess() && response.getProfiles().length == 1) {
                                return response.getProfiles()[0];
                            }
                            return null;
                        }
                    });

            // Followers with status -11 or higher are read before the user is removed and are
            // counted for the hang-up decision.
            ArrayList<Follower> mLocalFollowers = MeetupDataHelper.getFollowersByStatus(session2.getMeetupId(),
                    ">=", -11);

            // removeUser returns the removed participant or null; only a participant with status 0
            // or higher counts as a real leave, and its stats are flushed.
            Participant user0 = session2.removeUser(who, oldSession);

            boolean actualLeave;
            if (user0 != null) {
                actualLeave = user0.getStatus() >= 0;
                StatsUploader.flush(session2, user0, sessionManager.service);
            } else {
                actualLeave = false;
            }
            session2.removeInvited(who);
            // A user who left is no longer invited. When the starter loses a phone-network member
            // (type 1), that member's next join plays the first-join prompt.
            if (session2.isStarter() && n.getCt() == 1) {
                // The flag set here applies only when this user started the call and the leaver
                // was a phone-network member.
                sessionManager.service.getAppService().setFlag(who, true);
            }

            // A leave that was not real removes the user and invite quietly, with no UI message,
            // chat line or hang-up check.
            if (actualLeave) {
                Message msg = Message.obtain();
                msg.what = 32773;
                try {
                    msg.obj = Serializer.serialize(n);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sessionManager.service.getService().getHandler().sendMessage(msg);

                // artificially construct this kind of message on UI
                String mIId2 = session2.getMeetupId();
                // Builds the leave chat line with type 104 from the leaver's name in this meetup.
                String graphicDescription = context.getString(R.string.msg_leave_call,
                        MeetupDataHelper.getUserDisplayName(who, mIId2, sessionManager.service.accountId));
                Message2 message = new Message2(0, oldSession,
                        mIId2, n.getTimestamp().getTime(), 0, 104,
                        graphicDescription, 10);
                sessionManager.service.getContactService().dispatchMessage(message);

                // maybe hangup on the call
                maybeHangUpCall(mIId2, oldSession, mLocalFollowers.size(), 7);
            }
        }
    }

    /**
     * On this thread a mute change in a running call updates the local mute when it concerns this
     * user, updates the participant, posts the notice as 32777, adds a chat line, and on a mute
     * plays a prompt.
     */
    public void onSessionUserMuted(SessionUserMutedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionUserMuted() - notify session-user-muted asynchronously");
            Message msg = Message.obtain();
            msg.what = 2009;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            if (sessionManager.service.getSubscription(n.getSessionId()) == null) {
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            logger.debug("Notification: session user muted: " + n +
                    " muted " + sessionManager.service.getUserSession());
            String oldSession = n.getSessionId();

            cc.alnerex.core.State appState = (cc.alnerex.core.State) sessionManager.service.getAppStates().get(oldSession);
            logger.debug("SESSION_USER_MUTED appState " + appState + " " + oldSession);

            // Sessions with no state, IDLE or RC are ignored; only a running call tracks mutes.
            if (appState == null || appState == cc.alnerex.core.State.IDLE || appState == cc.alnerex.core.State.RC) {
                return;
            }

            int who = n.getMuteeUid();
            int mutedBy = n.getMuterUid();
            boolean muted = n.isMuted();
            // The local mute is applied as soon as the notice concerns this user, before the
            // participant is looked up.
            if (who == sessionManager.service.accountId) {
                sessionManager.service.getAppService().setMuteLocal(muted);
            }

            logger.debug(sessionManager.service.getUserSession() + " sessionUserMuted");
            // A user not found in the current session leaves everything below undone.
            Participant user = sessionManager.service.getUserSession().findUser(who);
            logger.debug(user + " sessionUserMuted");
            if (user != null) {
                user.setMuted(muted);
                // The volume is reset to 0 on every mute change, whether muting or unmuting.
                user.setVolume(0);

                Message msg = Message.obtain();
                msg.what = 32777;
                try {
                    msg.obj = Serializer.serialize(n);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sessionManager.service.getService().getHandler().sendMessage(msg);

                // Expects the session to be stored locally; its meetup id is used for names.
                String mIId = MeetupDataHelper.getSessionById(oldSession).getMeetupId();

                String person = MeetupDataHelper.getUserDisplayName(who, mIId, sessionManager.service.accountId);
                String but = context.getString(R.string.muted);
                String unmuted = context.getString(R.string.unmuted);
                // The word shown is the unmuted string when the notice unmutes.
                if (!muted) but = unmuted;
                String contents;

                // A self mute names one person; a mute by someone else also names the one who
                // muted.
                if (who == mutedBy) {
                    contents = context.getString(R.string.msg_mute_self, person, but);
                } else {
                    String others = MeetupDataHelper.getUserDisplayName(mutedBy, mIId, sessionManager.service.accountId);
                    contents = context.getString(R.string.msg_mute_other, person, but, others);
                }
                Message2 message = new Message2(0, oldSession,
                        mIId, n.getTimestamp().getTime(), 0, 106,
                        contents, 10);
                sessionManager.service.getContactService().dispatchMessage(message);
                // The been-muted prompt plays only on a mute, not on an unmute, and only when the
                // muted user is this user.
                if (muted) {
                    // The argument is true when the muted user is this account.
                    sessionManager.service.getAppService().playBusySound(sessionManager.service.accountId == who);
                }
            }
        }
    }

    /**
     * On this thread a postpone cancels the user's ring timer, posts the notice as 32781, and lets
     * maybeHangUpCall decide with the meetup's active follower count and error 6.
     */
    public void onSessionUserPostponed(SessionUserPostponedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionUserPostponed() - notify session-user-postponed asynchronously");
            Message msg = Message.obtain();
            msg.what = 2013;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            if (sessionManager.service.getSubscription(n.getSessionId()) == null) {
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            logger.debug("Notification: user postponed session: " + n);
            n.getUid();
            String sessionId = n.getSessionId();
            n.getPeriod();
            // A postponed user no longer rings, so their no-answer timer is cancelled.
            cancelScheduledRing(n.getUid());
            Message msg = Message.obtain();
            msg.what = 32781;
            try {
                msg.obj = Serializer.serialize(n);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);

            // Expects the session to be stored locally to find its meetup.
            String mIId = MeetupDataHelper.getSessionById(sessionId).getMeetupId();
            maybeHangUpCall(mIId,  sessionId,
                    MeetupDataHelper.countActiveFollowers(mIId), 6);
        }
    }

    /**
     * Posts message 2094 even when called on this thread, so the unsync work runs after the
     * current message; that code is excluded from the sync filter and the sync time update.
     */
    void markMeetupUnsync(Notice notice) {
        logger.debug("markMeetupUnsync() - mark meetup as unsync asynchronously");
        Message msg = Message.obtain();
        msg.what = 2094;
        msg.obj = notice;
        handler.sendMessage(msg);
    }

    /**
     * Derives a meetup id for the meetup notice types and a session id for the session types,
     * leaving the other one null; any other type leaves both null. The store is told to mark them
     * unsync and the service is sent empty message 15.
     */
    void onMeetupUnsync(Notice n) {
        logger.debug("Notification: meetup unsync: " + n.getNotificationType() + " " + n);

        int nt = n.getNotificationType();
        String meetupId = null;
        String sessionId;

        // This switch has its own type list: 2002 here is read as a session-ended notice and 2030
        // as a session-invite notice, neither of which extractSessionId maps.
        switch(nt) {
            case 1000:
                meetupId = ((MeetupUpdatedNotification)n).getMeetupId();
                sessionId = null;
                break;
            case 1002:
                meetupId = ((MeetupUsersInvitedNotification)n).getMeetupId();
                sessionId = null;
                break;
            case 1010:
                meetupId = ((MeetupUserLeftNotification)n).getMeetupId();
                sessionId = null;
                break;
            case 2000:
                sessionId =  ((RingAckNotification)n).getSessionId();
                break;
            case 2002:
                sessionId = ((SessionEndedNotification)n).getSessionId();
                break;
            case 2003:
                sessionId =  ((PstnEventNotification)n).getSessionId();
                break;
            case 2010:
                sessionId =  ((SessionUserJoinedNotification)n).getSessionId();
                break;
            case 2011:
                sessionId =  ((SessionUserDeclinedNotification)n).getSessionId();
                break;
            case 2012:
                sessionId = ((SessionUserPostponedNotification)n).getSessionId();
                break;
            case 2020:
                sessionId = ((SessionUserLeftNotification)n).getSessionId();
                break;
            case 2021:
                sessionId = ((SessionUserDroppedNotification)n).getSessionId();
                break;
            case 2022:
                sessionId = ((SessionUserReconnectedNotification)n).getSessionId();
                break;
            case 2030:
                sessionId = ((SessionUsersInvitedNotification)n).getSessionId();
                break;
            case 2040:
                sessionId = ((SessionUserMutedNotification)n).getSessionId();
                break;
            default:
                sessionId = null;
                break;
        }
        // Called even when both ids are null, for types not listed above.
        MeetupDataHelper.markMeetupAsUnsync(meetupId, sessionId);
        sessionManager.service.sendEmpty(15);
    }

    /**
     * Decides what to do after a member leaves, declines, postpones or fails to connect. With no
     * phone users and a total count of 1, the call is ended: error 7 sends the session message,
     * any other error first sends payload 29 and a quiet session message. With no phone users and
     * more than one member, errors 2 and 4 also send the session message and error 7 clears
     * pending intents.
     */
    void maybeHangUpCall(String meetupId, String session, int totalCount, int errorCode) {
        // Does nothing when there is no call in progress.
        cc.alnerex.core.Session mSession = sessionManager.service.getUserSession();
        if (mSession == null) {
            return;
        }
        int phoneUserCount = sessionManager.service.getUserSession().getPhoneUsers().size();

        // Example: a 408 ringing failure gives error 4; with a count of 1 it sends payload 29 and
        // a quiet message and flags the session 6, while with a count of 3 it sends the session
        // message below instead.
        if (phoneUserCount == 0 && totalCount == 1) {
            // Payload 29 carries the session, the error code and two strings: whether the volume
            // setting is 1, and the meetup id.
            if (errorCode != 7) {
                String[] param = new String[2];
                param[0] = String.valueOf(sessionManager.service.getAppService().getVolume() == 1);
                param[1] = meetupId;
                sessionManager.service.sendPayload(29,
                        session, Integer.valueOf(errorCode), param);
                sessionManager.sendSessionMessageQuietly(-99,
                        session, true);
            } else {
                sessionManager.sendSessionMessage(-99,
                        session);
            }
            // Errors 3 and 4 also set flag 6 on the stored session.
            if (errorCode == 4 || errorCode == 3) {
                MeetupDataHelper.updateSessionFlag(mSession.getSessionId(), 6);
            }
        }

        // Computed separately from the single-member case, so both branches can be checked in the
        // same call but only one can match a given count.
        boolean othersLeft = phoneUserCount == 0 && totalCount > 1;
        if (othersLeft && (errorCode == 2 || errorCode == 4)) {
            logger.debug("doHangupCall *");
            sessionManager.sendSessionMessage(-99,
                    mSession.getSessionId());
        } else if (othersLeft && errorCode == 7) {
            // A real leave (error 7) with others left only clears the pending intents and keeps
            // the call.
            sessionManager.clearPendingIntents();
        }
    }

    /**
     * On this thread the session ids go to markSessionsNotified; the array is passed as the
     * message object.
     */
    void markSessionNotified(String[] sessionIds) {
        if (Thread.currentThread() != this) {
            logger.debug("markSessionNotified asynchronously");
            Message msg = Message.obtain();
            msg.what = 2103;
            msg.obj = sessionIds;
            handler.sendMessage(msg);
        } else {
            sessionManager.markSessionsNotified(sessionIds);
        }
    }

    /**
     * Returns true only when the user is in invite state 1, the state set when a ring timer
     * starts; then the invite is removed and the timer, if stored, is cancelled with interruption.
     * Other states, including 0 or no entry, return false and change nothing. The future stays in
     * the map.
     */
    boolean cancelScheduledRing(int userId) {
        cc.alnerex.core.Session session = sessionManager.service.getUserSession();
        boolean retval;
        if (session != null && session.getInvitedMap().containsKey(userId) &&
                ((Integer) session.getInvitedMap().get(Integer.valueOf(userId))).intValue() == 1)	{
            session.removeInvited(userId);
            // The map may not exist yet if no timer was ever started.
            Future<?> future = scheduledFutures != null ? scheduledFutures.get(userId) : null;
            if (future != null) {
                future.cancel(true);
            }
            retval = true;
        } else {
            retval = false;
        }
        return retval;
    }

    /**
     * On this thread the unread brief is requested through MessageService.
     */
    void getUnreadBrief() {
        if (Thread.currentThread() != this) {
            logger.debug("getUnreadBrief asynchronously");
            Message msg = Message.obtain();
            msg.what = 2102;
            handler.sendMessage(msg);
        } else {
            sessionManager.requestUnreadBrief();
        }
    }

    /**
     * Removes queued messages with the given code; the handler must already exist.
     */
    public final void removeMessages(int type) {
        handler.removeMessages(type);
    }

    /**
     * Expects an entry for this id to exist. The fields are reset before the entry is removed, so
     * code still holding the object sees a finished state.
     */
    public final void clearSyncState(String sessionId)  {
        syncStates.get(sessionId).syncing = false;
        syncStates.get(sessionId).syncTime = 0;
        syncStates.remove(sessionId);
    }

    /**
     * Expects the entry to exist already, as it is read with get and not created. After this call,
     * notices for this id at or before syncTime are discarded by handleMessage.
     */
    public final void markSyncing(String sessionId, long syncTime) {
        syncStates.get(sessionId).syncing = true;
        syncStates.get(sessionId).syncTime = syncTime;
        // drop the queued notification messages
        for (int what = 2000; what <= 2017; what++) {
            // Removes queued messages with codes 2000 to 2017. Code 2018 and the command codes
            // from 2094 upward stay queued.
            handler.removeMessages(what);
        }
        // Only logs whether any message with those codes is still queued after the removal.
        for (int what = 2000; what <= 2017; what++) {
            logger.debug("has message after drain out queue " + handler.hasMessages(what) + " " + what);
        }
    }

    /**
     * On this thread the phone-leg bundles are tracked, the notice is filtered by subscription and
     * app state, a join in a ringing session goes to onRcUserJoined, this user's own phone-leg
     * join sends a join report, and another user's join cancels halo and check tasks and the ring
     * timer and adds the participant to the call.
     */
    public void onSessionUserJoined(SessionUserJoinedNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("sessionUserJoined() - notify session-user-joined asynchronously "  + n);
            Message msg = Message.obtain();
            msg.what = 2006;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            String oldSession = n.getSessionId();

            // A phone leg (ct 1) invited by this user is tracked in sessionBundles under the
            // joining uid with its session id.
            if (n.getCt() == 1 && n.getIvt() == sessionManager.service.accountId) {
                // The trim task starts with the first tracked leg; for example, with no bundles,
                // uid 42 joining by phone starts it at once and then every 6 seconds, and stores
                // the bundle for 42.
                if (sessionManager.sessionBundles.isEmpty()) {
                    sessionManager.balanceFuture =
                            scheduler.scheduleAtFixedRate(sessionManager.cacheTrimTask,
                                    0, 6, TimeUnit.SECONDS);
                }

                Bundle bnd = new Bundle();
                bnd.putString("sessionId", oldSession);
                sessionManager.sessionBundles.put(n.getUid(), bnd);
            }

            // The same uid joining as ct 0 in the same session ends its phone-leg tracking; when
            // the map becomes empty the balance is requested.
            if (n.getCt() == 0 && sessionManager.sessionBundles.containsKey(n.getUid()) &&
                    PhoneUtils.equalsNullSafe(oldSession,
                            sessionManager.sessionBundles.get(Integer.valueOf(n.getUid())).getString("sessionId"))) {
                sessionManager.sessionBundles.remove(Integer.valueOf(n.getUid()));

                if (sessionManager.sessionBundles.isEmpty()) {
                    sessionManager.requestBalance();
                }
            }

            // Mark this meetup as unsync
            if (sessionManager.service.getSubscription(oldSession) == null) {
                // As elsewhere, an unsubscribed session is only marked unsync.
                logger.warn("subscription list filter, drop this notification, " + n);
                markMeetupUnsync(n);
                return;
            }

            cc.alnerex.core.State appState = (cc.alnerex.core.State) sessionManager.service.getAppStates().get(oldSession);
            logger.debug("SESSION_USER_JOINED appState " + appState + " " + oldSession);
            if (appState == null || appState == cc.alnerex.core.State.IDLE) {
                return;
            }

            // In a ringing session the follower is marked as in the session and the join is
            // reported to the UI through onRcUserJoined, called directly.
            if (appState == cc.alnerex.core.State.RC) {
                MeetupDataHelper.markFollowerInSession(oldSession, n.getTimestamp().getTime(), n.getUid());
                onRcUserJoined(n);
                return;
            }

            // Only joins to the call in progress update the session below.
            cc.alnerex.core.Session mSession = sessionManager.service.getUserSession();
            if (mSession == null || !PhoneUtils.equalsNullSafe(oldSession, mSession.getSessionId())) {
                logger.warn("session already exited " + n);
                return;
            }

            // This user's own join: ct 0 needs nothing; any other ct sends the join report with
            // the session channel and empty message 15's sibling code 51.
            if (n.getUid() == sessionManager.service.accountId) {
                if (n.getCt() == 0) {
                    return;
                }
                sessionManager.sendJoinReport(null, Long.toString(mSession.getChannel()));
                sessionManager.service.sendEmpty(51);
                return;
            }

            // The joiner's flag is cleared and payload 50 is sent with false.
            sessionManager.service.getAppService().setFlag(n.getUid(), false);
            sessionManager.service.sendPayload(50,
                    Boolean.FALSE);

            // A join by another user cancels both the halo task and the check task.
            sessionManager.cancelHaloTask();
            sessionManager.cancelCheckTask();

            // The result tells whether the follower is new in this session.
            boolean newMember = MeetupDataHelper.markFollowerInSession(oldSession, n.getTimestamp().getTime(), n.getUid());

            // unregister invited timer
            boolean ringCancelled = cancelScheduledRing(n.getUid());

            // The user is marked online if they are new or their ring timer was still running.
            if (newMember|| ringCancelled) {
                mSession.markOnlined(n.getUid());
            }

            // Fetches the participant with mode 2, falling back to a blocking GetProfiles call on
            // this thread when it is not stored.
            Participant user = MeetupDataHelper.getParticipantBySession(sessionManager.service.accountId, n.getSessionId(), n.getUid(), n.getCt(),
                    2, new Handler2() {

                        @Override
                        public Object handle(Object... args) {
                            int[] ids = new int[1];
                            ids[0] = (int)args[0];
                            GetProfiles command = new GetProfiles(ids);
                            GetProfiles.GetProfilesResp response =
                                    (GetProfiles.GetProfilesResp)sessionManager.doExecuteAwait(command);
                            if (response.isSuccess() && response.getProfiles().length == 1) {
                                return response.getProfiles()[0];
                            }
                            return null;
                        }
                    });

            // The profile fetch must return a user here, because its uid is read next. The invite
            // state becomes the notice's packet type (2), not its join type.
            mSession.addOrUpdateUser(user, oldSession);
            mSession.setInvited(user.getUid(), n.getType());
        }
    }

    /**
     * On this thread the leaving participant is loaded with mode 3, using the same blocking
     * profile fallback, and posted to the UI as 32780.
     */
    public void onRcUserLeft(SessionUserLeftNotification n) {
        if (Thread.currentThread() != this) {
            logger.debug("rcUserLeft() - notify rc-user-left asynchronously");
            Message msg = Message.obtain();
            msg.what = 2012;
            msg.obj = n;
            handler.sendMessage(msg);
        } else {
            logger.debug("Notification: rc user left: " + n);
            Participant user = MeetupDataHelper.getParticipantBySession(sessionManager.service.accountId, n.getSessionId(), n.getUid(), n.getCt(),
                    3, new Handler2() {

                        @Override
                        public Object handle(Object... args) {
                            int[] ids = new int[1];
                            ids[0] = (int)args[0];
                            GetProfiles command = new GetProfiles(ids);
                            GetProfiles.GetProfilesResp response =
                                    (GetProfiles.GetProfilesResp)sessionManager.doExecuteAwait(command);
                            if (response.isSuccess() && response.getProfiles().length == 1) {
                                return response.getProfiles()[0];
                            }
                            return null;
                        }
                    });

            Message msg = Message.obtain();
            msg.what = 32780;
            try {
                msg.obj = Serializer.serialize(user);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sessionManager.service.getService().getHandler().sendMessage(msg);
        }
    }

    /**
     * On this thread it calls doConnect; from other threads it queues message 2105.
     */
    void cancelHalo() {
        if (Thread.currentThread() != this) {
            handler.sendEmptyMessage(2105);
        } else {
            sessionManager.doConnect();
        }
    }

    /**
     * Ring no-answer timers keyed by uid, created on the first timer and cancelled by
     * cancelScheduledRing and cancelAllRings.
     */
    private SparseArray<Future<?>> scheduledFutures;
    /**
     * Used for string resources, the device configuration and the power service.
     */
    private Context context;

    /**
     * On this thread it calls doDisconnect; from other threads it queues message 2096 behind
     * earlier messages.
     */
    void disconnect() {
        if (Thread.currentThread() != this) {
            logger.warn("disconnect() - disconnect connection asynchronously");
            handler.sendEmptyMessage(2096);
        } else {
            sessionManager.doDisconnect();
        }
    }

    /**
     * Cancels every stored timer with interruption and then empties the map; with no map it does
     * nothing.
     */
    void cancelAllRings()  {
        if (scheduledFutures != null) {
            for (int i = 0; i < scheduledFutures.size(); i++) {
                int userId = scheduledFutures.keyAt(i);
                Future<?> future = scheduledFutures.get(userId);
                // A cancelled timer's task does not run, so no no-answer message is posted for
                // that user.
                future.cancel(true);
            }
            scheduledFutures.clear();
        }
    }

    void acquireWakeLock() {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The tag names the wake lock; a new lock object is made on each call.
        PowerManager.WakeLock wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "New_Data");
        boolean interactive = pm.isScreenOn();
        // The lock is taken only while the screen is off; it releases itself after the 5 second
        // timeout.
        if(!interactive && !wakeLock.isHeld()) {
            // keep wake lock for 5 seconds
            long timeout = 5 * 1000;
            wakeLock.acquire(timeout);
        }
    }

    /**
     * From another thread it marks state 2 and queues the quit message; on this thread it
     * unregisters from the watchdog, quits the Looper, releases the handler and shuts down the
     * scheduler.
     */
    public final void exit() {
        if (Thread.currentThread() != this) {
            logger.warn("exit() - exit link thread asynchronously");
            state = 2;
            handler.sendEmptyMessage(2099);
        } else {
            state = 0;
            logger.debug("exit() > start");
            if (debugTracker != null) {
                debugTracker.unregisterCurrentThread();
            }

            // quit() drops the messages still queued, so notices queued behind the exit message
            // are not handled.
            Looper.myLooper().quit();

            // After release the handler ignores any message still delivered to it.
            handler.release();

            // shutdown() refuses new tasks; under the executor's default policy, delayed tasks
            // already scheduled, such as ring timers and tips, still run.
            scheduler.shutdown();

            logger.info("exit() > end");
        }
    }

    /**
     * The watchdog singleton; exit unregisters this thread from it.
     */
    private WatchDog debugTracker = WatchDog.getInstance();

    /**
     * The order matters: Looper.prepare() must run before the Handler is created, because a
     * Handler binds to the Looper of the thread that creates it, and loop() blocks until exit()
     * quits it.
     */
    @Override
    public void run() {
        logger.trace("start to run");
        Looper.prepare();
        handler = new NotificationHandler(this);
        // Background priority keeps notice handling below the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.myTid(),
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Set to 1 just before loop() starts blocking.
        state = 1;
        Looper.loop();
    }

    /**
     * One worker thread runs ring timeouts, delayed tips and the fixed-rate trim task, all off the
     * Looper thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Per-id sync state: while syncing is true, handleMessage discards notices at or before
     * syncTime and also drops a newer one and clears the state.
     */
    public static class MeetupSyncState {
        /**
         * Volatile so writes from markSyncing and clearSyncState on other threads are seen by the
         * handler thread.
         */
        volatile boolean syncing = false;
        volatile long syncTime;

        /**
         * Creates a state with the given flag and sync time.
         */
        MeetupSyncState(boolean syncing, long when){
            this.syncing = syncing;
            this.syncTime = when;
        }
    }
}
