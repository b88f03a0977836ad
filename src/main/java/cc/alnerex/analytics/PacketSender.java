/*
 * Sends one analytics payload as a single UDP datagram. The payload is wrapped by
 * PacketUtils.buildPacket and sent to the first entry of hosts. When a name cannot be resolved, a
 * randomly chosen fallback is tried instead. Each address goes through ServerConfig.host, and the
 * port through ServerConfig.port(8000).
 */
package cc.alnerex.analytics;

import cc.alnerex.net.ServerConfig;
import cc.alnerex.util.PacketUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PacketSender {

    public static final String[] hosts = new String[] {
            "qos.example",
            "203.0.113.10",
            "203.0.113.11",
            "203.0.113.12"
    };

    public static void sendPacket(byte[] buff) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            boolean isUnknownHost = true;

            int i = 0; // 0: host name; 1~n: fallback addresses picked at random
            while (isUnknownHost && i < hosts.length) {
                InetAddress inetAddr = null;
                try {

                    inetAddr = InetAddress.getByName(ServerConfig.host(hosts[i]));
                    isUnknownHost = false;

                } catch (UnknownHostException e) {
                    // The fallback index is always 1 to 3. Math.random() times 10 gives 0 to 9,
                    // modulo 3 gives 0 to 2, plus one. Example: 0.57 gives 5, and 5 % 3 is 2, so
                    // the index is 3.
                    i = (int) (Math.random() * 10) % (hosts.length - 1) + 1;
                }

                if (inetAddr != null) {
                    byte[] result = PacketUtils.buildPacket(buff);
                    DatagramPacket udpPacket = new DatagramPacket(result, result.length, inetAddr, ServerConfig.port(8000));
                    socket.send(udpPacket);
                    break;
                }
            }
        } catch (SocketException se) {
            se.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            // The socket is closed whether the send worked or threw.
            if (socket != null) {
                socket.close();
            }
        }
    }


}
