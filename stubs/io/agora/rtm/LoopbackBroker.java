package io.agora.rtm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the RTM stand-in: routes text messages between the logged-in RtmClients of this machine
 * over loopback. A login under an id already online replaces the older connection. Messages sent
 * with offline messaging to a peer that is not online wait until it logs in.
 */
final class LoopbackBroker {
    /** The ports on which a broker of this process listens. */
    private static final Set<Integer> ports = new HashSet<Integer>();

    private final Map<String, DataOutputStream> peers = new ConcurrentHashMap<String, DataOutputStream>();
    private final Map<String, List<String[]>> offline = new ConcurrentHashMap<String, List<String[]>>();

    static synchronized void startIfAbsent(int port) {
        if (ports.contains(port)) {
            return;
        }
        final ServerSocket listening;
        try {
            listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return; // another process holds the port: its broker is used
        }
        ports.add(port);
        final LoopbackBroker broker = new LoopbackBroker();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = listening.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                broker.serve(s);
                            }
                        }, "rtm-broker-peer");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "rtm-broker");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket s) {
        String user = null;
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            if (in.readByte() != 'L') {
                return;
            }
            user = readString(in);
            DataOutputStream previous = peers.put(user, out);
            if (previous != null) {
                synchronized (previous) {
                    previous.writeByte('K');
                    previous.flush();
                    previous.close();
                }
            }
            synchronized (out) {
                out.writeByte('l');
                out.flush();
            }
            List<String[]> waiting = offline.remove(user);
            if (waiting != null) {
                for (String[] m : waiting) {
                    deliver(out, m[0], m[1]);
                }
            }
            while (true) {
                if (in.readByte() != 'S') {
                    break;
                }
                int id = in.readInt();
                String peer = readString(in);
                String text = readString(in);
                boolean keep = in.readBoolean();
                int code = 0;
                DataOutputStream target = peers.get(peer);
                try {
                    if (target == null) {
                        throw new IOException(peer + " offline");
                    }
                    deliver(target, user, text);
                } catch (IOException e) {
                    if (keep) {
                        List<String[]> list = offline.get(peer);
                        if (list == null) {
                            list = new ArrayList<String[]>();
                            offline.put(peer, list);
                        }
                        list.add(new String[]{user, text});
                        code = RtmClient.PEER_MESSAGE_ERR_CACHED_BY_SERVER;
                    } else {
                        code = RtmClient.PEER_MESSAGE_ERR_PEER_UNREACHABLE;
                    }
                }
                synchronized (out) {
                    out.writeByte('a');
                    out.writeInt(id);
                    out.writeInt(code);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the peer logged out or went away
        } finally {
            if (user != null) {
                peers.remove(user, out);
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void deliver(DataOutputStream target, String from, String text) throws IOException {
        synchronized (target) {
            target.writeByte('M');
            writeString(target, from);
            writeString(target, text);
            target.flush();
        }
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
