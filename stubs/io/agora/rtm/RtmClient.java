package io.agora.rtm;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Agora RTM SDK client (not served). Peers log in under a user id and send each
 * other text messages through a small broker on this machine's loopback interface (port from the
 * system property io.agora.rtm.port, default 9741). The first client that finds no broker starts
 * one in its own process (LoopbackBroker). Tokens are not checked: the peers do that themselves.
 */
public class RtmClient {
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_ABORTED = 5;
    public static final int CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 1;
    public static final int CONNECTION_CHANGE_REASON_INTERRUPTED = 2;
    public static final int CONNECTION_CHANGE_REASON_LOGOUT = 3;
    public static final int CONNECTION_CHANGE_REASON_REMOTE_LOGIN = 4;
    public static final int LOGIN_ERR_FAILURE = 1;
    public static final int PEER_MESSAGE_ERR_FAILURE = 1;
    public static final int PEER_MESSAGE_ERR_PEER_UNREACHABLE = 3;
    public static final int PEER_MESSAGE_ERR_CACHED_BY_SERVER = 4;

    private final RtmClientListener listener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, ResultCallback<Void>> acks = new ConcurrentHashMap<Integer, ResultCallback<Void>>();
    private final AtomicInteger seq = new AtomicInteger();
    private volatile Socket socket;
    private volatile DataOutputStream out;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener)
            throws Exception {
        return new RtmClient(listener);
    }

    static int port() {
        return Integer.getInteger("io.agora.rtm.port", 9741);
    }

    public void login(final String userId, String token, final ResultCallback<Void> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = connect();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    out = new DataOutputStream(s.getOutputStream());
                    socket = s;
                    synchronized (out) {
                        out.writeByte('L');
                        LoopbackBroker.writeString(out, userId);
                        out.flush();
                    }
                    if (in.readByte() != 'l') {
                        throw new IOException("login refused");
                    }
                    startReader(s, in);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    listener.onConnectionStateChanged(CONNECTION_STATE_CONNECTED,
                            CONNECTION_CHANGE_REASON_LOGIN_SUCCESS);
                } catch (IOException e) {
                    close();
                    if (callback != null) {
                        callback.onFailure(new ErrorInfo(LOGIN_ERR_FAILURE, String.valueOf(e)));
                    }
                }
            }
        });
    }

    private static Socket connect() throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port());
        for (int attempt = 0; ; attempt++) {
            Socket s = new Socket();
            try {
                s.connect(address, 2000);
                return s;
            } catch (IOException e) {
                s.close();
                if (attempt > 0) {
                    throw e;
                }
                LoopbackBroker.startIfAbsent(port());
            }
        }
    }

    private void startReader(final Socket s, final DataInputStream in) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                int reason = CONNECTION_CHANGE_REASON_INTERRUPTED;
                try {
                    while (true) {
                        byte op = in.readByte();
                        if (op == 'M') {
                            String from = LoopbackBroker.readString(in);
                            RtmMessage message = new RtmMessage();
                            message.setText(LoopbackBroker.readString(in));
                            listener.onMessageReceived(message, from);
                        } else if (op == 'a') {
                            int id = in.readInt();
                            int code = in.readInt();
                            ResultCallback<Void> callback = acks.remove(id);
                            if (callback != null) {
                                if (code == 0 || code == PEER_MESSAGE_ERR_CACHED_BY_SERVER) {
                                    callback.onSuccess(null);
                                } else {
                                    callback.onFailure(new ErrorInfo(code, "peer message not delivered"));
                                }
                            }
                        } else if (op == 'K') {
                            reason = CONNECTION_CHANGE_REASON_REMOTE_LOGIN;
                        }
                    }
                } catch (IOException e) {
                    // the broker closed the connection or logout closed the socket
                }
                boolean current = socket == s;
                if (current) {
                    close();
                    listener.onConnectionStateChanged(reason == CONNECTION_CHANGE_REASON_REMOTE_LOGIN
                            ? CONNECTION_STATE_ABORTED : CONNECTION_STATE_DISCONNECTED, reason);
                }
            }
        }, "rtm-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void logout(ResultCallback<Void> callback) {
        close();
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    private void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Integer id : acks.keySet()) {
            ResultCallback<Void> callback = acks.remove(id);
            if (callback != null) {
                callback.onFailure(new ErrorInfo(PEER_MESSAGE_ERR_FAILURE, "logged out"));
            }
        }
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
            ResultCallback<Void> callback) {
        DataOutputStream stream = out;
        if (socket == null || stream == null) {
            if (callback != null) {
                callback.onFailure(new ErrorInfo(PEER_MESSAGE_ERR_FAILURE, "not logged in"));
            }
            return;
        }
        int id = seq.incrementAndGet();
        if (callback != null) {
            acks.put(id, callback);
        }
        try {
            synchronized (stream) {
                stream.writeByte('S');
                stream.writeInt(id);
                LoopbackBroker.writeString(stream, peerId);
                LoopbackBroker.writeString(stream, message.getText());
                stream.writeBoolean(options != null && options.enableOfflineMessaging);
                stream.flush();
            }
        } catch (IOException e) {
            ResultCallback<Void> pending = acks.remove(id);
            if (pending != null) {
                pending.onFailure(new ErrorInfo(PEER_MESSAGE_ERR_FAILURE, String.valueOf(e)));
            }
        }
    }
}
