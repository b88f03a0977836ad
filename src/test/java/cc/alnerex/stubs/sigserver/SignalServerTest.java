package cc.alnerex.stubs.sigserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.alnerex.util.JsonUtils;

import com.app.meetup.api.model.PNumStamp;
import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Message2;
import com.chat.protocol.packet.Notice;
import com.chat.protocol.packet.Packet;
import com.chat.protocol.packet.Response;
import com.chat.protocol.packet.command.CreateSession;
import com.chat.protocol.packet.command.DeclineToJoinSession;
import com.chat.protocol.packet.command.GetChangeBriefs;
import com.chat.protocol.packet.command.GetMessages;
import com.chat.protocol.packet.command.GetRegisteredBuddies;
import com.chat.protocol.packet.command.GetUserOnlineStatesByPNums;
import com.chat.protocol.packet.command.GetSessionInfo;
import com.chat.protocol.packet.command.JoinSession;
import com.chat.protocol.packet.command.LeaveSession;
import com.chat.protocol.packet.command.SetInboxReadId;
import com.chat.protocol.packet.command.SetUserNetworkState;
import com.chat.protocol.packet.command.UnsubStatesNotified;
import com.chat.protocol.packet.command.UploadContactHashes2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norravo.signal.notify.ContactBuddyRegisteredNotification;
import com.norravo.signal.notify.MessageSentNotification;
import com.norravo.signal.notify.SessionEndedNotification;
import com.norravo.signal.notify.SessionStartedNotification;
import com.norravo.signal.notify.SessionUserDeclinedNotification;
import com.norravo.signal.notify.SessionUserJoinedNotification;
import com.norravo.signal.notify.SessionUserLeftNotification;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Users on the RTM stand-in talking to the server in the packets of the app's wire model. */
public class SignalServerTest {
    private final Map<String, Integer> numbers = new HashMap<String, Integer>();
    private final List<Peer> peers = new ArrayList<Peer>();
    private SignalServer server;

    @Before
    public void setUp() throws Exception {
        // a broker of its own, so no peer of an earlier test is still logged in under "signal"
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        free.close();
        for (int uid = 101; uid <= 103; uid++) {
            numbers.put("+86138000" + uid, uid);
        }
        server = new SignalServer(new Accounts() {
            @Override
            public boolean signedIn(int uid, String ticket) {
                return numbers.containsValue(uid) && ("t" + uid).equals(ticket);
            }

            @Override
            public Map<String, Integer> numbers() {
                return numbers;
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (Peer p : peers) {
            p.rtm.logout(null);
        }
        server.stop();
    }

    @Test
    public void aMessageToTheMeetupReachesTheOtherMemberAndStays() throws Exception {
        Peer a = peer(101, "t101"), b = peer(102, "t102");
        CreateSession.CreateSessionResp created = a.call(new CreateSession(new Object[]{"138000102"}),
                CreateSession.CreateSessionResp.class);
        assertEquals(200, created.getCode());
        String meetupId = created.getMeetup().getId();
        assertEquals(2, created.getMeetup().getMembers().length);

        a.send(new Message2(meetupId, null, 1, "hello"));
        MessageSentNotification sent = a.notice(100, MessageSentNotification.class);
        assertEquals(200, sent.getCode());
        Message2 got = b.next(1, Message2.class);
        assertEquals(101, got.getSender());
        assertEquals(sent.getMessageId(), got.getMsgId());
        assertEquals("hello", got.getContent());

        GetMessages.GetMessagesResp history = b.call(new GetMessages(meetupId, 0, 0, 50),
                GetMessages.GetMessagesResp.class);
        assertEquals(1, history.getMessages().size());
        assertEquals("hello", history.getMessages().get(0).getContent());
    }

    @Test
    public void theUnreadBriefListsAMeetupUntilItsReadMarkReachesTheLastMessage() throws Exception {
        Peer a = peer(101, "t101"), b = peer(102, "t102");
        String meetupId = a.call(new CreateSession(new Object[]{"+86138000102"}),
                CreateSession.CreateSessionResp.class).getMeetup().getId();
        a.send(new Message2(meetupId, null, 1, "one"));
        long id = a.notice(100, MessageSentNotification.class).getMessageId();

        GetChangeBriefs.GetChangeBriefsResp before = b.call(new GetChangeBriefs(), GetChangeBriefs.GetChangeBriefsResp.class);
        assertEquals(1, before.getMeetups().length);
        assertEquals(meetupId, before.getMeetups()[0].getId());
        assertEquals(0, a.call(new GetChangeBriefs(), GetChangeBriefs.GetChangeBriefsResp.class).getMeetups().length);

        assertEquals(200, b.call(new SetInboxReadId(meetupId, id), Response.class).getCode());
        assertEquals(0, b.call(new GetChangeBriefs(), GetChangeBriefs.GetChangeBriefsResp.class).getMeetups().length);
    }

    @Test
    public void aCallRingsIsAnsweredAndEndsForBothWhenTheCallerHangsUp() throws Exception {
        Peer a = peer(101, "t101"), b = peer(102, "t102");
        CreateSession.CreateSessionResp created = a.call(
                new CreateSession(new Object[]{new PNumStamp("+86138000102", (short) 0)}),
                CreateSession.CreateSessionResp.class);
        String sessionId = created.getSession().getId();

        SessionStartedNotification ringing = b.notice(2001, SessionStartedNotification.class);
        assertEquals(sessionId, ringing.getSession().getId());
        assertEquals(101, ringing.getSession().getCreatorUid());
        assertEquals(created.getMeetup().getId(), ringing.getMeetup().getId());

        JoinSession.JoinSessionResp joined = b.call(new JoinSession(sessionId), JoinSession.JoinSessionResp.class);
        assertEquals(200, joined.getCode());
        assertEquals(sessionId, joined.getValue("sessionId"));
        assertEquals(102, a.notice(2010, SessionUserJoinedNotification.class).getUid());
        for (com.app.meetup.api.model.SessionUser u : joined.getSession().getMembers()) {
            assertEquals(2, u.getStatus());
        }

        assertEquals(200, a.call(new LeaveSession(sessionId), Response.class).getCode());
        assertEquals(101, b.notice(2020, SessionUserLeftNotification.class).getUid());
        assertEquals(sessionId, b.notice(2002, SessionEndedNotification.class).getSessionId());
        assertEquals(sessionId, a.notice(2002, SessionEndedNotification.class).getSessionId());
        assertEquals(-1, a.call(new GetSessionInfo(sessionId), GetSessionInfo.GetSessionInfoResp.class)
                .getSession().getStatus());
    }

    @Test
    public void aGroupCallGoesOnWhileTwoCanStillTalk() throws Exception {
        Peer a = peer(101, "t101"), b = peer(102, "t102"), c = peer(103, "t103");
        String sessionId = a.call(new CreateSession(new Object[]{"+86138000102", "+86138000103", "+15550000"}),
                CreateSession.CreateSessionResp.class).getSession().getId();

        assertEquals(200, b.call(new DeclineToJoinSession(sessionId), Response.class).getCode());
        assertEquals(102, a.notice(2011, SessionUserDeclinedNotification.class).getUid());
        assertEquals(1, a.call(new GetSessionInfo(sessionId), GetSessionInfo.GetSessionInfoResp.class)
                .getSession().getStatus());

        c.call(new JoinSession(sessionId), JoinSession.JoinSessionResp.class);
        a.call(new LeaveSession(sessionId), Response.class);
        assertEquals(sessionId, c.notice(2002, SessionEndedNotification.class).getSessionId());
        assertEquals(410, c.call(new JoinSession(sessionId), Response.class).getCode());
    }

    @Test
    public void aWatcherLearnsWhoIsOnlineAndTheirLaterStates() throws Exception {
        Peer a = peer(101, "t101"), b = peer(102, "t102");
        GetUserOnlineStatesByPNums.GetUserOnlineStatesByPNumsResp states = b.call(
                new GetUserOnlineStatesByPNums(new String[]{"138000101", "138000103"}),
                GetUserOnlineStatesByPNums.GetUserOnlineStatesByPNumsResp.class);
        assertEquals(1, states.getStates().length);
        assertEquals(101, states.getStates()[0].getUid());
        assertEquals("+86138000101", states.getStates()[0].getPNum());

        a.call(new SetUserNetworkState(2, 3), Response.class);
        assertTrue(b.next(2, "nType", 5002).contains("\"netType\":2"));
        b.call(new UnsubStatesNotified(), Response.class);
        peer(103, "t103");
        a.call(new SetUserNetworkState(1, 1), Response.class);
        assertEquals(200, b.call(new GetRegisteredBuddies(), Response.class).getCode());
        assertTrue(b.unread.isEmpty() && b.received.isEmpty());
    }

    @Test
    public void aContactThatLogsInForTheFirstTimeIsAnnouncedToWhoHoldsTheNumber() throws Exception {
        Peer a = peer(101, "t101");
        ArrayList<String> contacts = new ArrayList<String>();
        contacts.add("138 000 102");
        assertEquals(1, a.call(new UploadContactHashes2(contacts, false),
                UploadContactHashes2.UploadContactHashes2Resp.class).getRegisteredBuddies().size());
        peer(102, "t102");
        ContactBuddyRegisteredNotification n = a.notice(5001, ContactBuddyRegisteredNotification.class);
        assertEquals(102, n.getUid());
        assertEquals("+86138000102", n.getPhoneNumber());
    }

    @Test
    public void aWrongTicketIsRefusedAndNothingIsAnsweredBeforeLogin() throws Exception {
        Peer a = peer(101, "t102");
        assertEquals(401, a.login.getCode());
        assertEquals(401, a.call(new GetSessionInfo("s1"), Response.class).getCode());
    }

    private Peer peer(int uid, String ticket) throws Exception {
        Peer p = new Peer(uid);
        peers.add(p);
        p.login = p.call(new Login(uid, ticket), Response.class);
        return p;
    }

    /** The login command as RtmSignalingClient sends it. */
    public static final class Login extends Command {
        public Login(int uid, String ticket) {
            super("login");
            putValue("uid", uid);
            putValue("ticket", ticket);
        }
    }

    /** A user logged in to the RTM stand-in; keeps the packets it has not looked at yet. */
    public static final class Peer implements RtmClientListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final List<String> unread = new ArrayList<String>();
        final CountDownLatch connected = new CountDownLatch(1);
        public final RtmClient rtm;
        Response login;
        long ids;

        public Peer(int uid) throws Exception {
            rtm = RtmClient.createInstance(null, "", this);
            rtm.login(String.valueOf(uid), "", null);
            assertTrue(connected.await(5, TimeUnit.SECONDS));
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            if (state == RtmClient.CONNECTION_STATE_CONNECTED) {
                connected.countDown();
            }
        }

        @Override
        public void onMessageReceived(RtmMessage message, String peerId) {
            if (SignalServer.PEER.equals(peerId)) {
                received.add(message.getText());
            }
        }

        public void send(Packet packet) {
            packet.setId(++ids);
            RtmMessage m = rtm.createMessage();
            m.setText(JsonUtils.toJson(packet));
            rtm.sendMessageToPeer(SignalServer.PEER, m, null, null);
        }

        public <T extends Response> T call(Command command, Class<T> type) throws Exception {
            send(command);
            return JsonUtils.fromJson(next(4, "id", ids), type);
        }

        public <T extends Notice> T notice(int nType, Class<T> type) throws Exception {
            return JsonUtils.fromJson(next(2, "nType", nType), type);
        }

        public <T> T next(int type, Class<T> as) throws Exception {
            return JsonUtils.fromJson(next(type, null, 0), as);
        }

        /** The first packet of the type (whose key has the value), waiting up to 5 s for it. */
        String next(int type, String key, long value) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            for (int i = 0; ; i++) {
                if (i == unread.size()) {
                    String text = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    if (text == null) {
                        throw new AssertionError("no packet of type " + type + " " + key + "=" + value + " in " + unread);
                    }
                    unread.add(text);
                }
                JsonObject p = JsonParser.parseString(unread.get(i)).getAsJsonObject();
                if (p.get("type").getAsInt() == type && (key == null || p.get(key).getAsLong() == value)) {
                    return unread.remove(i);
                }
            }
        }
    }
}
