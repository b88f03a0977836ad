package cc.alnerex.stubs.sigserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

/**
 * Stand-in for the app's signalling server, which can't be had here. It is a peer on the RTM
 * transport (the RTM stand-in in stubs/io/agora/rtm) under the id "signal", the peer that
 * cc.alnerex.push.RtmSignalingClient talks to. Its users log in with {"cmd":"login"} (uid and the
 * ticket that the API server issued, checked through {@link Accounts}) and keep their link alive
 * with "halo". It answers each command packet (type 3) with a response (type 4: same id, the cmd,
 * code, success, the command's data and the result fields), stores the chat messages (type 1) it
 * relays, and sends the notices (type 2) to the users they concern. All state lives in memory for
 * the run: meetups and their members, sessions (calls) with their users and states, messages with
 * ids and read marks, uploaded contact numbers matched to registered users, online states.
 */
public class SignalServer implements RtmClientListener {
    /** The RTM peer id of the server (RtmSignalingClient.SERVER_PEER). */
    public static final String PEER = "signal";

    /** Meetup member states. */
    static final int MEMBER = 1, GONE = -1;
    /** Session user states: 2 and 3 count as in the call. */
    static final int DECLINED = 0, INVITED = 1, JOINED = 2, DROPPED = 3, POSTPONED = 4, LEFT = -1;
    /** Session states. */
    static final int ACTIVE = 1, ENDED = -1;

    /** A user that sent nothing (not even a keep-alive) for this long counts as offline. */
    long offlineAfterMs = 3 * 60 * 1000L;

    static class User {
        int uid;
        String ticket, nick;
        boolean online, seen;
        long lastSeen;
        int netType, netQuality;
        final Set<Integer> watching = new HashSet<>();
        final Set<String> contacts = new LinkedHashSet<>();
        final Map<String, String> attributes = new HashMap<>();
    }

    static class Member {
        int uid, status = MEMBER;
        long joinedAt;
    }

    static class Meetup {
        String id, name;
        long created, updated;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final Map<Integer, Long> readIds = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
    }

    static class Party {
        int uid, status, ct, inviter;
        boolean muted;
    }

    static class Call {
        String id, name, token;
        Meetup meetup;
        int creator, status = ACTIVE;
        long channel, created, updated, started, ended;
        final Map<Integer, Party> users = new LinkedHashMap<>();
        final List<Integer> left = new ArrayList<>();
    }

    /** A command that fails with a code and an error text. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private final Accounts accounts;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Meetup> meetups = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000, nextMsgId = 1, nextNotice = 1;
    private RtmClient rtm;
    private ScheduledExecutorService sweeper;
    /** A test's delay of each joinSession answer, in ms. */
    public volatile long joinAnswerDelay;

    public SignalServer(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Logs in to the RTM transport as {@link #PEER}; the first peer of the machine starts its broker. */
    public void start() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final ErrorInfo[] failure = new ErrorInfo[1];
        rtm = RtmClient.createInstance(null, "", this);
        rtm.login(PEER, "", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done.countDown();
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                failure[0] = errorInfo;
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS) || failure[0] != null) {
            throw new IllegalStateException("RTM login failed: " + failure[0]);
        }
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signal-sweeper");
            t.setDaemon(true);
            return t;
        });
        sweeper.scheduleWithFixedDelay(this::sweep, 15, 15, TimeUnit.SECONDS);
    }

    public void stop() {
        if (sweeper != null) sweeper.shutdownNow();
        if (rtm != null) rtm.logout(null);
    }

    // ---- the transport

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        if (state != RtmClient.CONNECTION_STATE_CONNECTED) {
            System.err.println("signal server: RTM connection state " + state + " reason " + reason);
        }
    }

    @Override
    public void onMessageReceived(RtmMessage message, String peerId) {
        JsonObject p;
        try {
            p = JsonParser.parseString(message.getText()).getAsJsonObject();
        } catch (RuntimeException e) {
            System.err.println("signal server: not a packet from " + peerId);
            return;
        }
        int uid;
        try {
            uid = Integer.parseInt(peerId);
        } catch (NumberFormatException e) {
            uid = 0;
        }
        synchronized (this) {
            int type = p.has("type") ? p.get("type").getAsInt() : 0;
            if (type == 3) command(uid, p);
            else if (type == 1) message(uid, p);
        }
    }

    private void send(int uid, JsonObject packet, boolean keepForOffline) {
        RtmMessage m = rtm.createMessage();
        m.setText(packet.toString());
        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = keepForOffline;
        rtm.sendMessageToPeer(String.valueOf(uid), m, options, null);
    }

    private JsonObject notice(int nType) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextNotice++);
        n.addProperty("type", 2);
        n.addProperty("nType", nType);
        n.add("data", new JsonObject());
        n.addProperty("timestamp", System.currentTimeMillis());
        return n;
    }

    private void tell(int uid, JsonObject notice) {
        send(uid, notice, true);
    }

    // ---- commands

    private void command(int uid, JsonObject p) {
        String cmd = p.has("cmd") ? p.get("cmd").getAsString() : "";
        JsonObject data = p.has("data") && p.get("data").isJsonObject() ? p.getAsJsonObject("data") : new JsonObject();
        JsonObject r = new JsonObject();
        r.add("id", p.get("id"));
        r.addProperty("type", 4);
        r.addProperty("cmd", cmd);
        r.add("data", data);
        int code = 200;
        String error = null;
        try {
            User u = users.get(uid);
            if (cmd.equals("login")) {
                login(uid, data);
            } else if (u == null || !u.online) {
                throw new Fail(401, "not logged in");
            } else {
                u.lastSeen = System.currentTimeMillis();
                run(u, cmd, data, r);
            }
        } catch (Fail f) {
            code = f.code;
            error = f.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            error = "bad request: " + e;
        }
        r.addProperty("code", code);
        r.addProperty("success", code == 200);
        if (error != null) r.addProperty("error", error);
        r.addProperty("elapsed", 0);
        r.addProperty("timestamp", System.currentTimeMillis());
        if (cmd.equals("joinSession") && joinAnswerDelay > 0) sweeper.schedule(() -> send(uid, r, false), joinAnswerDelay, TimeUnit.MILLISECONDS);
        else send(uid, r, false);
    }

    private void run(User u, String cmd, JsonObject d, JsonObject r) {
        switch (cmd) {
            case "halo":
                if (accounts.replaced(u.uid, u.ticket)) {
                    JsonObject n = notice(10);
                    // 409: the account signed in on another device (a ticket revoked otherwise is refused at the next login)
                    n.addProperty("code", 409);
                    tell(u.uid, n);
                    offline(u);
                }
                break;
            case "createSession": createSession(u, null, d, "memberPNums", r); break;
            case "createSessionByMeetupId": createSession(u, meetup(u, d, true), d, "inviteePNums", r); break;
            case "joinSession": join(u, call(u, d), r); break;
            case "declineToJoinSession": quit(u, call(u, d), DECLINED); break;
            case "postponeJoiningSession": quit(u, call(u, d), POSTPONED); break;
            case "leaveSession": quit(u, call(u, d), LEFT); break;
            case "inviteUsersToSession": inviteToCall(u, call(u, d), d.getAsJsonArray("inviteeUids")); break;
            case "muteSessionUser": mute(u, call(u, d), d.get("mutee").getAsInt(), d.get("muted").getAsBoolean()); break;
            case "ringAck": ringAck(u, call(u, d), d); break;
            case "askPstnUsersToLeave": askPstnToLeave(u, call(u, d), d.getAsJsonArray("uids")); break;
            case "getSessionInfo": r.add("session", json(call(u, d))); break;
            case "getSessionsInfo": {
                JsonArray list = new JsonArray();
                for (JsonElement id : d.getAsJsonArray("sessionIds")) {
                    Call c = calls.get(id.getAsString());
                    if (c != null && visible(u, c.meetup)) list.add(json(c));
                }
                r.add("sessions", list);
                break;
            }
            case "getSessionMembers": {
                JsonArray all = json(call(u, d)).getAsJsonArray("members"), page = new JsonArray();
                int from = d.get("fromIdx").getAsInt(), size = d.get("size").getAsInt();
                for (int i = Math.max(0, from); i < all.size() && i < from + size; i++) page.add(all.get(i));
                r.add("members", page);
                break;
            }
            case "getMeetupSessions": {
                Meetup m = meetup(u, d, false);
                JsonArray list = new JsonArray();
                List<Call> mine = new ArrayList<>();
                for (Call c : calls.values()) if (c.meetup == m) mine.add(c);
                Collections.reverse(mine);
                for (Call c : mine) list.add(json(c));
                r.add("sessions", list);
                break;
            }
            case "getMeetupsInfo": {
                JsonArray list = new JsonArray();
                for (JsonElement id : d.getAsJsonArray("meetupIds")) {
                    Meetup m = meetups.get(id.getAsString());
                    if (m != null && visible(u, m)) list.add(json(m));
                }
                r.add("meetups", list);
                break;
            }
            case "getMessages": r.add("messages", messages(meetup(u, d, false), d)); break;
            case "setInboxReadId": {
                Meetup m = meetup(u, d, false);
                m.readIds.merge(u.uid, d.get("msgId").getAsLong(), Math::max);
                break;
            }
            case "updateMeetup": rename(u, meetup(u, d, true), d.get("meetupName").getAsString()); break;
            case "inviteUsersToMeetup": {
                Meetup m = meetup(u, d, true);
                List<Integer> uids = new ArrayList<>();
                Set<Integer> byPhone = new HashSet<>();
                invitees(u, d.getAsJsonArray("inviteePNums"), uids, byPhone, new JsonArray());
                JsonArray added = new JsonArray();
                for (int uid : addMembers(m, u.uid, uids, byPhone)) added.add(json(m, m.members.get(uid)));
                r.add("invitees", added);
                break;
            }
            case "leaveMeetup": leaveMeetup(u, meetup(u, d, true)); break;
            case "getProfiles": {
                JsonArray list = new JsonArray();
                for (JsonElement e : d.getAsJsonArray("uids")) {
                    JsonObject o = profile(e.getAsInt());
                    if (o != null) list.add(o);
                }
                r.add("profiles", list);
                break;
            }
            case "updateProfile": u.nick = d.get("nick").getAsString(); break;
            case "do_not_send_to_server": {
                if (!d.has("append") || !d.get("append").getAsBoolean()) u.contacts.clear();
                for (JsonElement e : d.getAsJsonArray("contactHashes")) u.contacts.add(digits(e.getAsString()));
                r.add("buddies", buddies(u));
                break;
            }
            case "getRegisteredBuddies": r.add("registeredBuddies", buddies(u)); break;
            case "getUserOnlineStates2": {
                List<Integer> uids = new ArrayList<>();
                for (JsonElement e : d.getAsJsonArray("uids")) uids.add(e.getAsInt());
                r.add("states", watch(u, uids));
                break;
            }
            case "getUserOnlineStatesByPNums": {
                List<Integer> uids = new ArrayList<>();
                for (JsonElement e : d.getAsJsonArray("queryPhones")) {
                    int uid = uidOf(e.getAsString());
                    if (uid != 0) uids.add(uid);
                }
                r.add("states", watch(u, uids));
                break;
            }
            case "unsubStatesNotified": u.watching.clear(); break;
            case "setUserNetworkState":
                u.netType = d.get("netType").getAsInt();
                u.netQuality = d.get("netQuality").getAsInt();
                stateChanged(u);
                break;
            case "setUserAttribute": u.attributes.put(d.get("key").getAsString(), d.get("value").getAsString()); break;
            case "sendDtmfMsg": {
                String id = d.get("sessionId").getAsString();
                Call c = calls.get(id);
                if (c == null ? !meetups.containsKey(id) || !member(meetups.get(id), u.uid) : !c.users.containsKey(u.uid)) {
                    throw new Fail(404, "no such session " + id);
                }
                break;
            }
            case "getChangeBriefs": briefs(u, d, r); break;
            default: throw new Fail(400, "unknown command " + cmd);
        }
    }

    private void login(int uid, JsonObject d) {
        if (!d.has("uid") || d.get("uid").getAsInt() != uid) throw new Fail(403, "log in under your own uid");
        String ticket = d.has("ticket") ? d.get("ticket").getAsString() : "";
        if (accounts.replaced(uid, ticket)) throw new Fail(409, "signed in on another device");
        if (!accounts.signedIn(uid, ticket)) throw new Fail(401, "invalid ticket");
        User u = user(uid);
        u.ticket = ticket;
        u.lastSeen = System.currentTimeMillis();
        boolean first = !u.seen;
        u.seen = true;
        if (!u.online) {
            u.online = true;
            stateChanged(u);
            for (Call c : calls.values()) {
                Party p = c.users.get(uid);
                if (c.status == ACTIVE && p != null && p.status == DROPPED) {
                    p.status = JOINED;
                    tellCall(c, uid, userNotice(2022, c, uid));
                }
            }
        }
        if (first) {
            String pNum = pNumOf(uid);
            for (User other : users.values()) {
                if (other != u && pNum != null && matches(other.contacts, pNum)) {
                    JsonObject n = notice(5001);
                    n.addProperty("uid", uid);
                    n.addProperty("pNum", pNum);
                    tell(other.uid, n);
                }
            }
        }
    }

    // ---- chat messages

    private void message(int uid, JsonObject p) {
        User u = users.get(uid);
        JsonObject sent = notice(100);
        sent.add("reqId", p.get("id"));
        String meetupId = p.has("meetupId") ? p.get("meetupId").getAsString() : "";
        Meetup m = meetups.get(meetupId);
        if (u == null || !u.online) {
            sent.addProperty("code", 401);
        } else if (m == null || !member(m, uid)) {
            sent.addProperty("code", 403);
        } else {
            long now = System.currentTimeMillis();
            u.lastSeen = now;
            long msgId = nextMsgId++;
            JsonObject msg = new JsonObject();
            msg.addProperty("id", msgId);
            msg.addProperty("type", 1);
            msg.addProperty("msgId", msgId);
            msg.addProperty("from", uid);
            msg.add("cType", p.has("cType") ? p.get("cType") : new JsonPrimitive(1));
            msg.addProperty("meetupId", meetupId);
            if (p.has("sessionId")) msg.add("sessionId", p.get("sessionId"));
            if (p.has("content")) msg.add("content", p.get("content"));
            msg.add("data", new JsonObject());
            msg.addProperty("timestamp", now);
            // action messages (cType 2) steer a running call and are relayed, not kept
            if (msg.get("cType").getAsInt() != 2) {
                m.messages.add(msg);
                m.readIds.merge(uid, msgId, Math::max);
                m.updated = now;
            }
            for (Member mb : m.members.values()) {
                if (mb.status == MEMBER && mb.uid != uid) send(mb.uid, msg, true);
            }
            sent.addProperty("messageId", msgId);
            sent.addProperty("code", 200);
        }
        send(uid, sent, true);
    }

    /** Messages above minId and up to maxId (no bound when 0 or less), oldest first, at most size. */
    private JsonArray messages(Meetup m, JsonObject d) {
        long min = d.get("minId").getAsLong(), max = d.get("maxId").getAsLong();
        int size = d.get("size").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonObject msg : m.messages) {
            long id = msg.get("msgId").getAsLong();
            if (id > min && (max <= 0 || id <= max) && list.size() < size) list.add(msg);
        }
        return list;
    }

    // ---- meetups

    private Meetup meetup(User u, JsonObject d, boolean asMember) {
        Meetup m = meetups.get(d.get("meetupId").getAsString());
        if (m == null || !(asMember ? member(m, u.uid) : visible(u, m))) {
            throw new Fail(404, "no such meetup " + d.get("meetupId"));
        }
        return m;
    }

    private static boolean member(Meetup m, int uid) {
        Member mb = m.members.get(uid);
        return mb != null && mb.status == MEMBER;
    }

    /** Former members still see a meetup they were in. */
    private static boolean visible(User u, Meetup m) {
        return m.members.containsKey(u.uid);
    }

    private Meetup newMeetup(int creator, Set<Integer> uids) {
        Meetup m = new Meetup();
        m.id = "m" + nextId++;
        m.created = m.updated = System.currentTimeMillis();
        for (int uid : uids) {
            Member mb = new Member();
            mb.uid = uid;
            mb.joinedAt = m.created;
            m.members.put(uid, mb);
        }
        meetups.put(m.id, m);
        return m;
    }

    /**
     * Adds the uids that are not members yet and tells the new and the old members (with the call
     * type of each: 1 when reached on the phone network).
     */
    private List<Integer> addMembers(Meetup m, int inviter, List<Integer> uids, Set<Integer> byPhone) {
        List<Integer> added = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int uid : uids) {
            if (member(m, uid) || added.contains(uid)) continue;
            Member mb = new Member();
            mb.uid = uid;
            mb.joinedAt = now;
            m.members.put(uid, mb);
            added.add(uid);
        }
        if (added.isEmpty()) return added;
        m.updated = now;
        JsonArray invitees = new JsonArray(), ct = new JsonArray();
        for (int uid : added) {
            invitees.add(json(m, m.members.get(uid)));
            JsonObject idCt = new JsonObject();
            idCt.addProperty("id", uid);
            idCt.addProperty("ct", byPhone.contains(uid) ? 1 : 0);
            ct.add(idCt);
            JsonObject n = notice(1001);
            n.addProperty("inviterUid", inviter);
            n.add("meetup", json(m));
            tell(uid, n);
        }
        for (Member mb : m.members.values()) {
            if (mb.status != MEMBER || mb.uid == inviter || added.contains(mb.uid)) continue;
            JsonObject n = notice(1002);
            n.addProperty("meetupId", m.id);
            n.addProperty("inviterUid", inviter);
            n.add("invitees", invitees);
            n.add("ct", ct);
            tell(mb.uid, n);
        }
        return added;
    }

    private void rename(User u, Meetup m, String name) {
        m.name = name;
        m.updated = System.currentTimeMillis();
        for (Member mb : m.members.values()) {
            if (mb.status != MEMBER) continue;
            JsonObject n = notice(1000);
            n.addProperty("meetupId", m.id);
            n.addProperty("name", name);
            n.addProperty("uid", u.uid);
            tell(mb.uid, n);
        }
    }

    private void leaveMeetup(User u, Meetup m) {
        for (Call c : new ArrayList<>(calls.values())) {
            Party p = c.users.get(u.uid);
            if (c.meetup == m && c.status == ACTIVE && p != null && concerned(p)) {
                quit(u, c, LEFT);
            }
        }
        m.members.get(u.uid).status = GONE;
        m.updated = System.currentTimeMillis();
        for (Member mb : m.members.values()) {
            if (mb.status != MEMBER) continue;
            JsonObject n = notice(1010);
            n.addProperty("meetupId", m.id);
            n.addProperty("uid", u.uid);
            tell(mb.uid, n);
        }
    }

    // ---- sessions (calls)

    private Call call(User u, JsonObject d) {
        Call c = calls.get(d.get("sessionId").getAsString());
        if (c == null || !visible(u, c.meetup)) throw new Fail(404, "no such session " + d.get("sessionId"));
        return c;
    }

    private void createSession(User u, Meetup m, JsonObject d, String numbersKey, JsonObject r) {
        List<Integer> invited = new ArrayList<>();
        Set<Integer> byPhone = new HashSet<>();
        JsonArray unregistered = new JsonArray();
        if (d.has(numbersKey)) invitees(u, d.getAsJsonArray(numbersKey), invited, byPhone, unregistered);
        if (d.has("pstnUids")) for (JsonElement e : d.getAsJsonArray("pstnUids")) byPhone.add(e.getAsInt());
        if (m == null) {
            if (invited.isEmpty()) throw new Fail(404, "none of the numbers is registered");
            Set<Integer> all = new LinkedHashSet<>();
            all.add(u.uid);
            all.addAll(invited);
            for (Meetup old : meetups.values()) if (activeMembers(old).equals(all)) m = old;
            if (m == null) m = newMeetup(u.uid, all);
        }
        for (Call c : calls.values()) {
            if (c.meetup == m && c.status == ACTIVE) throw new Fail(409, "session " + c.id + " is running in the meetup");
        }
        addMembers(m, u.uid, invited, byPhone);
        Call c = new Call();
        c.id = "s" + nextId++;
        c.meetup = m;
        c.name = d.has("sessionName") ? d.get("sessionName").getAsString() : null;
        c.creator = u.uid;
        c.channel = nextId++;
        byte[] t = new byte[8];
        random.nextBytes(t);
        c.token = String.format("%016x", new java.math.BigInteger(1, t));
        c.created = c.updated = c.started = System.currentTimeMillis();
        c.users.put(u.uid, party(u.uid, JOINED, 0, u.uid));
        for (int uid : activeMembers(m)) {
            if (uid != u.uid) c.users.put(uid, party(uid, INVITED, byPhone.contains(uid) ? 1 : 0, u.uid));
        }
        calls.put(c.id, c);
        m.updated = c.created;
        r.add("session", json(c));
        r.add("meetup", json(m));
        r.add("unregisteredPNums", unregistered);
        r.addProperty("token", c.token);
        for (Party p : c.users.values()) {
            if (p.uid == u.uid) continue;
            JsonObject n = notice(2001);
            n.add("session", json(c));
            n.add("meetup", json(m));
            tell(p.uid, n);
        }
    }

    /** Phone numbers, plain or stamped (stamp 1: reached on the phone network), sorted out. */
    private void invitees(User u, JsonArray numbers, List<Integer> uids, Set<Integer> byPhone, JsonArray unregistered) {
        for (JsonElement e : numbers) {
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
            String pNum = o != null ? o.get("pNum").getAsString() : e.getAsString();
            int uid = uidOf(pNum);
            if (uid == 0) unregistered.add(pNum);
            else if (uid != u.uid && !uids.contains(uid)) uids.add(uid);
            if (uid != 0 && o != null && o.has("stamp") && o.get("stamp").getAsInt() == 1) byPhone.add(uid);
        }
    }

    private static Party party(int uid, int status, int ct, int inviter) {
        Party p = new Party();
        p.uid = uid;
        p.status = status;
        p.ct = ct;
        p.inviter = inviter;
        return p;
    }

    private static Set<Integer> activeMembers(Meetup m) {
        Set<Integer> uids = new LinkedHashSet<>();
        for (Member mb : m.members.values()) if (mb.status == MEMBER) uids.add(mb.uid);
        return uids;
    }

    private static void live(Call c) {
        if (c.status != ACTIVE) throw new Fail(410, "session " + c.id + " has ended");
    }

    private void join(User u, Call c, JsonObject r) {
        live(c);
        if (!member(c.meetup, u.uid)) throw new Fail(403, "not a member of meetup " + c.meetup.id);
        Party p = c.users.get(u.uid);
        if (p == null) c.users.put(u.uid, p = party(u.uid, INVITED, 0, c.creator));
        if (p.status != JOINED) {
            p.status = JOINED;
            c.updated = System.currentTimeMillis();
            JsonObject n = userNotice(2010, c, u.uid);
            n.addProperty("ct", p.ct);
            n.addProperty("ivt", p.inviter);
            tellCall(c, u.uid, n);
        }
        r.add("session", json(c));
    }

    /** Declines, postpones or leaves; the session ends when nobody could still talk to anybody. */
    private void quit(User u, Call c, int status) {
        Party p = c.users.get(u.uid);
        if (c.status != ACTIVE || p == null || !concerned(p)) return;
        if (status == DECLINED && p.status == JOINED) throw new Fail(409, "already in the session");
        p.status = status;
        c.updated = System.currentTimeMillis();
        JsonObject n;
        if (status == LEFT) {
            c.left.add(u.uid);
            n = userNotice(2020, c, u.uid);
            n.addProperty("ct", p.ct);
            n.addProperty("ivt", p.inviter);
        } else {
            n = userNotice(status == DECLINED ? 2011 : 2012, c, u.uid);
            n.addProperty("period", 0);
        }
        tellCall(c, u.uid, n);
        endIfIdle(c);
    }

    private void endIfIdle(Call c) {
        int in = 0, ringing = 0;
        for (Party p : c.users.values()) {
            if (p.status == JOINED || p.status == DROPPED) in++;
            else if (p.status == INVITED) ringing++;
        }
        if (in > 1 || in == 1 && ringing > 0) return;
        c.status = ENDED;
        c.ended = c.updated = System.currentTimeMillis();
        c.meetup.updated = c.ended;
        for (Party p : c.users.values()) {
            JsonObject n = notice(2002);
            n.addProperty("sessionId", c.id);
            tell(p.uid, n);
        }
    }

    private void inviteToCall(User u, Call c, JsonArray invitees) {
        live(c);
        List<Integer> uids = new ArrayList<>();
        Map<Integer, Integer> stamps = new HashMap<>();
        Set<Integer> registered = new HashSet<>(accounts.numbers().values());
        for (JsonElement e : invitees) {
            int uid = e.isJsonObject() ? e.getAsJsonObject().get("uid").getAsInt() : e.getAsInt();
            if (!registered.contains(uid)) continue;
            Party p = c.users.get(uid);
            if (p != null && (p.status == JOINED || p.status == DROPPED || p.status == INVITED)) continue;
            uids.add(uid);
            stamps.put(uid, e.isJsonObject() ? e.getAsJsonObject().get("stamp").getAsInt() : 0);
        }
        Set<Integer> byPhone = new HashSet<>();
        for (int uid : uids) if (stamps.get(uid) == 1) byPhone.add(uid);
        addMembers(c.meetup, u.uid, uids, byPhone);
        JsonArray ids = new JsonArray();
        for (int uid : uids) {
            c.users.put(uid, party(uid, INVITED, stamps.get(uid), u.uid));
            ids.add(uid);
        }
        if (uids.isEmpty()) return;
        c.updated = System.currentTimeMillis();
        JsonObject told = notice(2030);
        told.addProperty("sessionId", c.id);
        told.addProperty("inviterUid", u.uid);
        told.add("inviteeUids", ids);
        for (Party p : c.users.values()) {
            if (p.uid == u.uid) continue;
            if (uids.contains(p.uid)) {
                JsonObject n = notice(2031);
                n.addProperty("inviterUid", u.uid);
                n.add("session", json(c));
                tell(p.uid, n);
            } else if (concerned(p)) {
                tell(p.uid, told);
            }
        }
    }

    private void mute(User u, Call c, int mutee, boolean muted) {
        live(c);
        Party p = c.users.get(mutee);
        if (!c.users.containsKey(u.uid) || p == null) throw new Fail(404, "user " + mutee + " is not in the session");
        p.muted = muted;
        JsonObject n = notice(2040);
        n.addProperty("muterUid", u.uid);
        n.addProperty("muteeUid", mutee);
        n.addProperty("sessionId", c.id);
        n.addProperty("muted", muted);
        // the muting user is told too: that notice sets the user's own mute
        tellCall(c, 0, n);
    }

    private void ringAck(User u, Call c, JsonObject d) {
        int to = d.get("ackToUid").getAsInt();
        if (!c.users.containsKey(to)) throw new Fail(404, "user " + to + " is not in the session");
        JsonObject n = notice(2000);
        n.addProperty("sessionId", c.id);
        n.addProperty("ackUid", u.uid);
        if (d.has("ext")) n.add("ext", d.get("ext"));
        tell(to, n);
    }

    /** Takes out the listed users that were reached on the phone network. */
    private void askPstnToLeave(User u, Call c, JsonArray uids) {
        live(c);
        for (JsonElement e : uids) {
            Party p = c.users.get(e.getAsInt());
            if (p == null || p.ct != 1 || !concerned(p)) continue;
            p.status = LEFT;
            c.left.add(p.uid);
            JsonObject n = userNotice(2020, c, p.uid);
            n.addProperty("ct", p.ct);
            n.addProperty("ivt", p.inviter);
            tellCall(c, p.uid, n);
        }
        c.updated = System.currentTimeMillis();
        endIfIdle(c);
    }

    private JsonObject userNotice(int nType, Call c, int uid) {
        JsonObject n = notice(nType);
        n.addProperty("sessionId", c.id);
        n.addProperty("uid", uid);
        return n;
    }

    /** Users still ringing or in the call. */
    private static boolean concerned(Party p) {
        return p.status == INVITED || p.status == JOINED || p.status == DROPPED;
    }

    private void tellCall(Call c, int actor, JsonObject n) {
        for (Party p : c.users.values()) if (p.uid != actor && concerned(p)) tell(p.uid, n);
    }

    // ---- users, states and contacts

    private User user(int uid) {
        User u = users.get(uid);
        if (u == null) {
            users.put(uid, u = new User());
            u.uid = uid;
        }
        return u;
    }

    static String digits(String pNum) {
        return pNum == null ? "" : pNum.replaceAll("[^0-9]", "");
    }

    /** Numbers match when their digits agree, or one ends with the other (a national number). */
    static boolean sameNumber(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        return x.equals(y) || Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    private int uidOf(String pNum) {
        for (Map.Entry<String, Integer> e : accounts.numbers().entrySet()) {
            if (sameNumber(e.getKey(), pNum)) return e.getValue();
        }
        return 0;
    }

    private String pNumOf(int uid) {
        for (Map.Entry<String, Integer> e : accounts.numbers().entrySet()) {
            if (e.getValue() == uid) return e.getKey();
        }
        return null;
    }

    private static boolean matches(Set<String> contacts, String pNum) {
        for (String c : contacts) if (sameNumber(c, pNum)) return true;
        return false;
    }

    private JsonArray buddies(User u) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : accounts.numbers().entrySet()) {
            if (e.getValue() != u.uid && matches(u.contacts, e.getKey())) {
                JsonObject b = new JsonObject();
                b.addProperty("uid", e.getValue());
                b.addProperty("pNum", e.getKey());
                list.add(b);
            }
        }
        return list;
    }

    private JsonObject profile(int uid) {
        String pNum = pNumOf(uid);
        if (pNum == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", uid);
        o.addProperty("pNum", pNum);
        User u = users.get(uid);
        if (u != null && u.nick != null) o.addProperty("nick", u.nick);
        String picPath = accounts.picPath(uid);
        if (picPath != null) o.addProperty("picPath", picPath);
        o.addProperty("status", 1);
        return o;
    }

    /** Subscribes u to the state changes of uids; returns those online now. */
    private JsonArray watch(User u, List<Integer> uids) {
        JsonArray states = new JsonArray();
        for (int uid : uids) {
            u.watching.add(uid);
            User other = users.get(uid);
            if (other != null && other.online) {
                JsonObject s = new JsonObject();
                s.addProperty("uid", uid);
                s.addProperty("pNum", pNumOf(uid));
                states.add(s);
            }
        }
        return states;
    }

    private void stateChanged(User u) {
        for (User w : users.values()) {
            if (w == u || !w.online || !w.watching.contains(u.uid)) continue;
            JsonObject n = notice(5002);
            n.addProperty("uid", u.uid);
            n.addProperty("isOnline", u.online);
            n.addProperty("netType", u.netType);
            n.addProperty("netQuality", u.netQuality);
            tell(w.uid, n);
        }
    }

    private void offline(User u) {
        u.online = false;
        stateChanged(u);
        for (Call c : calls.values()) {
            Party p = c.users.get(u.uid);
            if (c.status == ACTIVE && p != null && p.status == JOINED) {
                p.status = DROPPED;
                tellCall(c, u.uid, userNotice(2021, c, u.uid));
            }
        }
    }

    synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (User u : users.values()) if (u.online && now - u.lastSeen > offlineAfterMs) offline(u);
    }

    /** Meetups with unread messages or changes, sessions changed and sessions missed, newest first. */
    private void briefs(User u, JsonObject d, JsonObject r) {
        long from = d.has("from") && !d.get("from").isJsonNull() ? d.get("from").getAsLong() : 0;
        long to = d.has("to") && !d.get("to").isJsonNull() ? d.get("to").getAsLong() : Long.MAX_VALUE;
        int limit = d.has("limit") ? d.get("limit").getAsInt() : 30;
        JsonArray ms = new JsonArray(), ss = new JsonArray(), missed = new JsonArray();
        List<Meetup> all = new ArrayList<>(meetups.values());
        Collections.reverse(all);
        for (Meetup m : all) {
            if (!member(m, u.uid) || ms.size() >= limit) continue;
            long read = m.readIds.getOrDefault(u.uid, 0L);
            boolean unread = !m.messages.isEmpty() && m.messages.get(m.messages.size() - 1).get("msgId").getAsLong() > read;
            if (unread || d.has("from") && !d.get("from").isJsonNull() && m.updated >= from && m.updated <= to) {
                JsonObject b = new JsonObject();
                b.addProperty("id", m.id);
                ms.add(b);
            }
        }
        List<Call> list = new ArrayList<>(calls.values());
        Collections.reverse(list);
        for (Call c : list) {
            Party p = c.users.get(u.uid);
            if (p == null) continue;
            JsonObject b = new JsonObject();
            b.addProperty("id", c.id);
            b.addProperty("meetupId", c.meetup.id);
            if (c.updated >= from && c.updated <= to && (c.status == ACTIVE || from > 0) && ss.size() < limit) ss.add(b);
            if (c.status == ENDED && p.status == INVITED && missed.size() < limit) missed.add(b);
        }
        r.add("sessions", ss);
        r.add("unnotifiedSessions", missed);
        r.add("meetups", ms);
    }

    // ---- JSON of the model (com.app.meetup.api.model)

    private JsonObject json(Meetup m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("status", 1);
        o.addProperty("createdAt", m.created);
        JsonArray members = new JsonArray();
        for (Member mb : m.members.values()) members.add(json(m, mb));
        o.add("members", members);
        return o;
    }

    private JsonObject json(Meetup m, Member mb) {
        JsonObject o = profile(mb.uid);
        if (o == null) {
            o = new JsonObject();
            o.addProperty("id", mb.uid);
        }
        o.addProperty("status", mb.status);
        o.addProperty("joinedAt", mb.joinedAt);
        return o;
    }

    private static JsonObject json(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("meetupId", c.meetup.id);
        if (c.name != null) o.addProperty("name", c.name);
        o.addProperty("creator", c.creator);
        JsonArray members = new JsonArray(), left = new JsonArray();
        for (Party p : c.users.values()) {
            JsonObject u = new JsonObject();
            u.addProperty("uid", p.uid);
            u.addProperty("status", p.status);
            u.addProperty("ct", p.ct);
            members.add(u);
        }
        for (int uid : c.left) left.add(uid);
        o.add("members", members);
        o.add("leftUids", left);
        o.addProperty("status", c.status);
        o.addProperty("channel", c.channel);
        o.addProperty("created", c.created);
        o.addProperty("updated", c.updated);
        o.addProperty("started", c.started);
        if (c.ended != 0) {
            o.addProperty("ended", c.ended);
        }
        return o;
    }
}
