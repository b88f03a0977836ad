/*
 * Receives callbacks over Binder and forwards each one to the CallServiceThread held in delegate.
 * onObject carries ActionResult replies to earlier requests. Request types 1 and 24 go through
 * dispatchReply. Every other request type goes through dispatchCallback, which casts the response
 * to the command's own response class and calls the matching result method. onBytes carries pushed
 * events as serialized payloads, and the event code picks both the class to deserialize into and
 * the delegate method to call. onTransact wraps the generated Binder dispatch so that runtime
 * errors are logged before they propagate.
 */
package cc.alnerex.core;

import android.content.Context;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.chat.protocol.packet.MessageResp;
import com.chat.protocol.packet.Response;
import com.norravo.signal.notify.ContactBuddyRegisteredNotification;
import com.norravo.signal.notify.SessionUserDeclinedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;
import com.norravo.signal.notify.SessionUserMutedNotification;
import com.norravo.signal.notify.SessionUserPostponedNotification;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.CreateSessionByMeetupId;
import com.chat.protocol.packet.command.GetMeetupSessions;
import com.chat.protocol.packet.command.GetSessionInfo;
import com.chat.protocol.packet.command.InviteUsersToMeetup;
import com.chat.protocol.packet.command.InviteUsersToSession;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.MuteSessionUser;

import cc.alnerex.core.action.ActionResult;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.util.Serializer;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the generated Binder stub, so onObject and onBytes run when the other side sends a
 * transaction.
 */
public class AppCallback extends AppCallback2.Stub {
    private static final Logger logger = LoggerFactory.getLogger(AppCallback.class);

    private Context context;
    /**
     * Public and non-final, so the target of every callback can be swapped after construction.
     * Every dispatch path calls it directly, so it must be non-null whenever a transaction
     * arrives.
     */
    public CallServiceThread delegate;

    public AppCallback(Context context, CallServiceThread thread) {
        this.context = context;
        this.delegate = thread;
    }

    /**
     * Handles the two request types whose replies are routed apart from the rest. Type 1 passes
     * the whole ActionResult on. Type 24 pulls a protocol Message2 out of the MessageResp data map
     * under action_message_content and hands over only its meetup id, content and session id.
     * Other types do nothing here, and onObject never sends one.
     */
    void dispatchReply(int actionId, int type, ActionResult actionResult) {
        if (type == 1) {
            delegate.onSendMessageResult(actionId, actionResult);
        } else if (type == 24) {
            MessageResp resp = (MessageResp)actionResult.getResp();
            // The map value must be com.chat.protocol.packet.Message2, not the same-named class in
            // this package, or the cast throws.
            com.chat.protocol.packet.Message2 message = (com.chat.protocol.packet.Message2)resp.getData().get("action_message_content");
            delegate.notifyMeetupResult(actionId, message.getMeetupId(), message.getContent(), message.getSessionId());
        }
    }

    /**
     * Only event type 36865 carries action replies. ActionResults that arrive under any other type
     * are dropped without effect.
     */
    @Override
    public void onObject(int type, ActionResult actionResult) throws RemoteException {
        if (type == 36865) {
            // The UI token tells the delegate which earlier request this reply answers, and it is
            // passed along as actionId.
            int actionId = actionResult.getUiToken();
            int reqType = actionResult.getType();

            // Request types with no case in dispatchCallback still go down the generic path, where
            // they end with no delegate call.
            if (reqType == 1 || reqType == 24) {
                dispatchReply(actionId, reqType, actionResult);
            } else {
                dispatchCallback(actionResult);
            }
        }
    }

    /**
     * For each code, the case fixes the class the bytes are deserialized into and the delegate
     * method that receives it. A code without a case falls out of the switch with no effect.
     */
    @Override
    public void onBytes(int type, byte[] bytes) throws RemoteException {
        try {
            switch (type) {
                case 32770: {
                    Session session = (Session)Serializer.deserialize(bytes);
                    // A null Session is logged and dropped, so incomingCall never receives null
                    // from this push.
                    if (session == null) {
                        logger.error("session should not be null at SERVICE_EVENT_TYPE_NEW_SESSION_STARTED");
                        return;
                    }

                    delegate.incomingCall(session, 4);
                    return;
                }
                case 32769: {
                    cc.alnerex.core.model.Message2 message = (cc.alnerex.core.model.Message2)Serializer.deserialize(bytes);
                    delegate.messageArrived(message);
                    return;
                }
                case 32772: {
                    SessionUserJoinedNotification notification = (SessionUserJoinedNotification)Serializer.deserialize(bytes);
                    delegate.userJoined(notification);
                    return;
                }
                // Codes 32771 and 32775 are accepted but discarded without deserializing their
                // payload.
                case 32771:
                    return;
                case 32777: {
                    SessionUserMutedNotification notification = (SessionUserMutedNotification)Serializer.deserialize(bytes);
                    delegate.userMuted(notification);
                    return;
                }
                case 32775:
                    return;
                case 32773: {
                    SessionUserLeftNotification notification = (SessionUserLeftNotification)Serializer.deserialize(bytes);
                    delegate.userLeft(notification);
                    return;
                }
                case 32778: {
                    SessionUserDeclinedNotification declined = (SessionUserDeclinedNotification)Serializer.deserialize(bytes);
                    delegate.userDeclined(declined);
                    return;
                }
                // Codes 32779 and 32780 both carry a single Participant and differ only in whether
                // rcUserJoined or rcUserLeft receives it.
                case 32779:{
                    Participant participant = (Participant)Serializer.deserialize(bytes);
                    delegate.rcUserJoined(participant);
                    return;
                }
                case 32780:{
                    Participant participant = (Participant)Serializer.deserialize(bytes);
                    delegate.rcUserLeft(participant);
                    return;
                }
                case 32781: {
                    SessionUserPostponedNotification postponed = (SessionUserPostponedNotification)Serializer.deserialize(bytes);
                    delegate.userPostponed(postponed);
                    return;
                }
                case 32774: {
                    String sessionId = (String)Serializer.deserialize(bytes);
                    delegate.sessionEnd(sessionId);
                    return;
                }
                // 28674 carries the audio quality by uid, 32786 the volume parameters.
                case 28674: {
                    HashMap<Integer, Integer> status = (HashMap<Integer, Integer>)Serializer.deserialize(bytes);
                    delegate.voiceStatusChanged(status);
                    return;
                }
                case 32786: {
                    HashMap<String, Object> status = (HashMap<String, Object>)Serializer.deserialize(bytes);
                    delegate.volumeStatusChanged(status);
                    return;
                }
                case 32784: {
                    ContactBuddyRegisteredNotification registered = (ContactBuddyRegisteredNotification) Serializer.deserialize(bytes);
                    delegate.contactRegistered(registered);
                    return;
                }

                case 32776: {
                    // Codes 32776 and 32783 share one payload shape, a KeyedList of String to
                    // Integer. Only the delegate method differs.
                    KeyedList<String, Integer> info = (KeyedList<String, Integer>)Serializer.deserialize(bytes);
                    delegate.meetupMembersJoined(info);
                    return;
                }

                case 32783: {
                    KeyedList<String, Integer> info = (KeyedList<String, Integer>)Serializer.deserialize(bytes);
                    delegate.meetupMembersLeft(info);
                    return;
                }

                case 32782: {
                    String meetupId = (String)Serializer.deserialize(bytes);
                    delegate.meetupUpdated2(meetupId);
                    return;
                }

                case 28675: {
                    // The unqualified Message2 here is cc.alnerex.core.Message2 from this package,
                    // unlike the model.Message2 used for code 32769.
                    Message2 message = (Message2)Serializer.deserialize(bytes);
                    delegate.sysMessage(message);
                    return;
                }
            }
        } catch (IOException ex) {
            // I/O and missing-class errors are only printed, and the delegate is not told that the
            // event was lost. Other errors, such as a ClassCastException from a mismatched
            // payload, are not caught here. They reach onTransact, which logs and rethrows them.
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every type routed here must carry a Response or a subclass, because its code is read before
     * the switch. Each case forwards the typed response with the UI token. A request type with no
     * case is dropped.
     */
    void dispatchCallback(ActionResult actionResult) {
        int actionId = actionResult.getUiToken();

        int type = actionResult.getType();
        // success is true only for code 200. Only types 25, 18, 19 and 20 consult it; the other
        // cases forward the response whatever its code.
        boolean success = false;
        Response resp = (Response)actionResult.getResp();
        if (resp.getCode() == 200) {
            success = true;
        }

        switch (type) {
            case 2: {
                CreateSession.CreateSessionResp resp2 = (CreateSession.CreateSessionResp)actionResult.getResp();
                delegate.createSessionByPhonesResult(actionId, resp2);
                break;
            }

            case 3: {
                CreateSessionByMeetupId.CreateSessionByMeetupIdResp resp1 = (CreateSessionByMeetupId.CreateSessionByMeetupIdResp) actionResult.getResp();
                delegate.createSessionByMeetupResult(actionId, resp1);
                break;
            }

            case 4: {
                InviteUsersToSession.InviteUsersToSessionResp resp1 = (InviteUsersToSession.InviteUsersToSessionResp)actionResult.getResp();
                delegate.inviteToSessionResult(actionId, resp1);
                break;
            }

            case 10: {
                InviteUsersToMeetup.InviteUsersToMeetupResp resp1 = (InviteUsersToMeetup.InviteUsersToMeetupResp)actionResult.getResp();
                delegate.inviteToMeetupByPhonesResult(actionId, resp1);
                break;
            }

            case 5: {
                delegate.leaveMeetupResult(actionId);
                break;
            }

            case 7: {
                Response resp2 = (Response)actionResult.getResp();
                String sessionId = (String)resp2.getValue("sessionId");
                delegate.leaveSessionResult(actionId, sessionId);
                break;
            }

            case 6: {
                JoinSession.JoinSessionResp resp3 = (JoinSession.JoinSessionResp)actionResult.getResp();
                delegate.joinSessionResult(actionId, resp3);
                break;
            }

            // Types 9 and 15 share one response class and one delegate method, so the call alone
            // does not tell the delegate which type produced it.
            case 9:
            case 15: {
                MuteSessionUser.MuteSessionUserResp resp5 = (MuteSessionUser.MuteSessionUserResp)actionResult.getResp();
                delegate.muteParticipantResult(actionId, resp5);
                break;
            }

            case 11: {
                delegate.declineJoinSessionResult(actionId);
                break;
            }

            case 12: {
                delegate.postponeSessionResult(actionId);
                break;
            }

            case 13: {
                GetSessionInfo.GetSessionInfoResp resp4 = (GetSessionInfo.GetSessionInfoResp)actionResult.getResp();
                delegate.syncSessionResult(actionId, resp4);
                break;
            }

            case 25: {
                delegate.updateProfileResult(actionId, success);
                break;
            }

            case 8: {
                // Passes the raw response code rather than the success flag. It reads the meetup
                // id from the ActionResult extras, so those extras must hold meetupId for type 8.
                delegate.updateMeetupResult(actionId, resp.getCode(), actionResult.getExtras().getString("meetupId"));
                break;
            }

            // When a status query fails, no delegate call is made, so nothing answers that token.
            case 18:
            case 19: {
                if (success) {
                    Response resp4 = (Response)actionResult.getResp();
                    delegate.getOnlineStatusResult(actionId, resp4);
                }
                break;
            }

            case 20: {
                if (success) {
                    // Unlike the other cases, the whole ActionResult goes through, with no
                    // separate actionId argument.
                    delegate.getUnreadBriefResult(actionResult);
                }
                break;
            }

            case 21: {
                delegate.pullMessageResult(actionId, actionResult);
                break;
            }

            case 23: {
                GetMeetupSessions.GetMeetupSessionsResp resp6 = (GetMeetupSessions.GetMeetupSessionsResp)actionResult.getResp();
                String sessionId = null;
                long started = 0;
                // Only the first session in the reply is reported. For example, sessions [A
                // starting at 500, B starting at 900] give A's row id and 500. A null or empty
                // array gives null and 0.
                if (resp6.getSessions() != null && resp6.getSessions().length > 0) {
                    sessionId = resp6.getSessions()[0].getRowId();
                    started = resp6.getSessions()[0].getStartTime();
                }
                delegate.syncActiveSessionResult(actionId, sessionId, started);
                break;
            }
        }
    }

    /**
     * A RuntimeException is logged with its stack trace and then rethrown, so the Binder layer
     * still sees it. A RemoteException is printed, and the method returns false, which reports the
     * transaction as not handled.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            logger.error("IAppCallback, unexpected remote exception " + Log.getStackTraceString(e));
            throw e;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
