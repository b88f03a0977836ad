package cc.alnerex.push;

import static org.junit.Assert.assertTrue;

import cc.alnerex.stubs.sigserver.SignalServer;
import cc.alnerex.util.JsonUtils;

import com.chat.protocol.packet.Command;
import com.chat.protocol.packet.Notice;
import com.chat.protocol.packet.Packet;
import com.chat.protocol.packet.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A user logged in to the RTM stand-in; keeps the packets it has not looked at yet. */
public final class Peer implements RtmClientListener {
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    final List<String> unread = new ArrayList<String>();
    final CountDownLatch connected = new CountDownLatch(1);
    public final RtmClient rtm;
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

    /** The login command as RtmSignalingClient sends it. */
    public static final class Login extends Command {
        public Login(int uid, String ticket) {
            super("login");
            putValue("uid", uid);
            putValue("ticket", ticket);
        }
    }
}
