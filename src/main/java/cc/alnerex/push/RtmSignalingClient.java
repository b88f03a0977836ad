package cc.alnerex.push;

import com.chat.protocol.packet.ConnectionState;
import com.chat.protocol.packet.Deferred;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signalling connection that LinkService holds. The JSON packets travel as RTM peer text
 * messages between this user (logged in to RTM under its uid) and the signalling server, the RTM
 * peer SERVER_PEER. After the RTM login the client sends the command {"cmd":"login"} with the uid
 * and ticket; a 200 answer makes it Connected. Every pollInterval seconds it sends a keep-alive
 * ("halo") command, or reconnects when the connection was lost.
 *
 * What arrives goes to LinkService.dispatchCallback: responses (type 4 packets) as type 2 with the
 * packet id, notices (type 2) as type 4 with their nType, chat messages (type 1) as type 3, the
 * connection state as type 6, the RTM connection as type 8, the login id as type 1, each
 * keep-alive tick as type 10 (reportAliveCount).
 */
public class RtmSignalingClient implements RtmClientListener {
    private static final Logger logger = LoggerFactory.getLogger(RtmSignalingClient.class);

    public static final String SERVER_PEER = "signal";
    public static int pollInterval = 60;
    static long requestTimeoutMs = 15000;

    public final AtomicInteger connectState = new AtomicInteger(ConnectionState.NotInitialized.getCode());

    private final LinkService service;
    private final String uid;
    private final String ticket;
    private final Map<Long, Deferred<String>> waiting = new ConcurrentHashMap<Long, Deferred<String>>();
    private final AtomicLong ownRequestIds = new AtomicLong(-1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> keepAlive;
    private RtmClient client;
    private volatile boolean stopped;
    private volatile boolean background;
    private int ticks;

    /** info is "uid:ticket". */
    public RtmSignalingClient(LinkService service, String info) {
        this.service = service;
        int colon = info.indexOf(':');
        this.uid = colon < 0 ? info : info.substring(0, colon);
        this.ticket = colon < 0 ? "" : info.substring(colon + 1);
    }

    public synchronized void connect() {
        stopped = false;
        int state = connectState.get();
        if (state == ConnectionState.Connecting.getCode() || state == ConnectionState.Connected.getCode()) {
            return;
        }
        if (keepAlive == null) {
            keepAlive = timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, pollInterval, pollInterval, TimeUnit.SECONDS);
        }
        setState(ConnectionState.Connecting.getCode());
        try {
            if (client == null) {
                client = RtmClient.createInstance(service, ConfigConstants.secondaryCode, this);
            }
        } catch (Exception e) {
            logger.error("BKSIG RTM init failed " + e);
            setState(ConnectionState.Disconnected.getCode());
            return;
        }
        client.login(uid, ticket, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                timer.execute(new Runnable() {
                    @Override
                    public void run() {
                        hello();
                    }
                });
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                logger.warn("BKSIG rtm login failed " + errorInfo);
                setState(ConnectionState.DisconnectedWait.getCode());
            }
        });
    }

    /** Logs in to the signalling server; a refusal closes the link. */
    private void hello() {
        long id = ownRequestIds.getAndDecrement();
        JSONObject data = new JSONObject();
        String answer;
        try {
            data.put("uid", Integer.parseInt(uid));
            data.put("ticket", ticket);
            answer = sendRequestAndWait(id, packet(id, "login", data));
        } catch (JSONException | NumberFormatException e) {
            answer = null;
        }
        if (answer == null) {
            setState(ConnectionState.DisconnectedWait.getCode());
            return;
        }
        int code;
        try {
            code = new JSONObject(answer).optInt("code", 200);
        } catch (JSONException e) {
            code = 500;
        }
        if (code == 200) {
            setState(ConnectionState.Connected.getCode());
            service.dispatchCallback(1, -99, uid);
        } else {
            logger.warn("BKSIG login refused " + answer);
            stopped = true;
            client.logout(null);
            // 401: the server no longer accepts the ticket
            setState(code == 401 ? -4 : ConnectionState.Closed.getCode());
        }
    }

    /** A keep-alive waits for its answer: none in time, the next tick logs in again; "not logged in" logs in again. */
    private void halo(long id) {
        try {
            String answer = sendRequestAndWait(id, packet(id, "halo", null));
            if (answer == null && connectState.get() == ConnectionState.Connected.getCode()) {
                setState(ConnectionState.DisconnectedWait.getCode());
            } else if (answer != null && !stopped && new JSONObject(answer).optInt("code", 200) == 401) {
                hello();
            }
        } catch (JSONException e) {
            logger.warn("BKSIG halo " + e);
        }
    }

    private void tick() {
        service.reportAliveCount(++ticks);
        int state = connectState.get();
        if (state == ConnectionState.Connected.getCode()) {
            sendRequest(ownRequestIds.getAndDecrement(), null);
        } else if (!stopped && state != ConnectionState.Connecting.getCode()) {
            connect();
        }
    }

    public synchronized void disconnect() {
        stopped = true;
        if (keepAlive != null) {
            keepAlive.cancel(false);
            keepAlive = null;
        }
        if (client != null) {
            client.logout(null);
        }
        setState(ConnectionState.Disconnected.getCode());
        timer.shutdown();
    }

    private void setState(int state) {
        if (connectState.getAndSet(state) != state) {
            service.dispatchCallback(6, -99, state);
        }
    }

    private static String packet(long id, String cmd, JSONObject data) throws JSONException {
        JSONObject packet = new JSONObject();
        packet.put("id", id);
        packet.put("type", 3);
        packet.put("cmd", cmd);
        packet.put("data", data != null ? data : new JSONObject());
        packet.put("timestamp", System.currentTimeMillis());
        return packet.toString();
    }

    private void send(String peer, String text, boolean offline) {
        RtmClient current = client;
        if (current == null) {
            logger.warn("BKSIG not connected, drop " + text);
            return;
        }
        RtmMessage message = current.createMessage();
        message.setText(text);
        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = offline;
        current.sendMessageToPeer(peer, message, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                logger.warn("BKSIG send failed " + errorInfo);
            }
        });
    }

    /** Sends a command packet; its response comes back as callback type 2. Null sends a halo, which waits for its answer. */
    public void sendRequest(final long cmdFlag, String params) {
        if (params == null) {
            timer.execute(new Runnable() {
                @Override
                public void run() {
                    halo(cmdFlag);
                }
            });
            return;
        }
        send(SERVER_PEER, params, false);
    }

    /** Sends a command packet and waits for its response (JSON), or null after the timeout. */
    public String sendRequestAndWait(long cmdFlag, String params) {
        Deferred<String> answer = new Deferred<String>();
        waiting.put(cmdFlag, answer);
        try {
            send(SERVER_PEER, params, false);
            return answer.await(requestTimeoutMs);
        } catch (Exception e) {
            logger.warn("BKSIG no answer to " + cmdFlag + " " + e);
            return null;
        } finally {
            waiting.remove(cmdFlag);
        }
    }

    /** Sends a payload straight to the peer accid. */
    public void sendProxyPayload(int code, String msgBody, String accid) {
        logger.debug("BKSIG proxy payload " + code + " to " + accid);
        send(accid, msgBody, true);
    }

    /** Sends a chat message packet; the server confirms it with a MessageSent notice. */
    public void sendProxyMessage(long groupId, String message) {
        send(SERVER_PEER, message, true);
    }

    public void setBackground(boolean background) {
        this.background = background;
        logger.debug("BKSIG background " + background);
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        boolean connected = state == RtmClient.CONNECTION_STATE_CONNECTED;
        service.dispatchCallback(8, -99, connected, reason);
        if (!connected && !stopped) {
            setState(state == RtmClient.CONNECTION_STATE_ABORTED
                    ? ConnectionState.Closed.getCode() : ConnectionState.DisconnectedWait.getCode());
        }
    }

    @Override
    public void onMessageReceived(RtmMessage message, String peerId) {
        String text = message.getText();
        if (!SERVER_PEER.equals(peerId)) {
            logger.warn("BKSIG ignored message from peer " + peerId);
            return;
        }
        try {
            JSONObject packet = new JSONObject(text);
            switch (packet.optInt("type")) {
                case 4: {
                    long id = packet.optLong("id");
                    Deferred<String> answer = waiting.get(id);
                    if (answer != null) {
                        answer.complete(text);
                    } else if (id >= 0) {
                        service.dispatchCallback(2, -99, String.valueOf(id), text);
                    }
                    break;
                }
                case 2:
                    // forced out (notice 10): the link does not log in again by itself
                    if (packet.optInt("nType") == 10) {
                        stopped = true;
                    }
                    service.dispatchCallback(4, packet.optInt("nType"), text);
                    break;
                case 1:
                    service.dispatchCallback(3, -99, text);
                    break;
                default:
                    logger.warn("BKSIG unknown packet from " + peerId + " " + text);
                    break;
            }
        } catch (JSONException e) {
            logger.warn("BKSIG not a packet from " + peerId + " " + text);
        }
    }
}
