/*
 * Encodes objects with MessagePack and frames payloads behind a fixed 12-byte header of
 * little-endian integers. buildPacket uses shortToBytes for the length field and longToBytes for
 * the sequence field.
 */
package cc.alnerex.util;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.msgpack.MessagePack;

public class PacketUtils {

    /**
     * Emits the low byte first, so 0x0102 becomes 02 01 followed by six zero bytes; all eight
     * bytes are taken, so the sign of x never matters.
     */
    public static byte[] longToBytes(long x) {
        byte[] bytes = new byte[8];

        for (int i = 0; i < bytes.length; i++) {
            long oneByte = 0xFF & x;
            bytes[i] = Long.valueOf(oneByte).byteValue();
            x >>= 8;
        }

        return bytes;
    }

    public static byte[] toMsgpack(Object object) {
        // Creates a fresh MessagePack instance on each call; an IOException while writing gives
        // null.
        MessagePack msgPack = new MessagePack();

        try {
            return msgPack.write(object);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Packs one event's fields as a batch of events: a msgpack array holding the one map. Like
     * toMsgpack, a packing failure gives null.
     */
    public static byte[] toMsgpackBatchPkt(Map<String, Object> event) {
        return toMsgpack(Collections.singletonList(event));
    }

    public static byte[] shortToBytes(short x) {
        byte[] bytes = new byte[2];

        for (int i = 0; i < bytes.length; i++) {
            // Little-endian like longToBytes: 300 (0x012C) gives 2C 01.
            bytes[i] = Integer.valueOf(x & 0xFF).byteValue();
            x >>= 8;
        }
        return bytes;
    }

    public static byte[] buildPacket(byte[] packetBytes) {
        // The length includes the header, and the cast keeps the low 16 bits. A 20-byte payload
        // gives 32, written as 20 00; the field holds the total modulo 65536.
        short packetSize = (short) (packetBytes.length + 12); //12 bytes is size of header

        byte[] writeBytes = new byte[packetBytes.length + 12];
        int p = 0;

        //total data length (2 bytes)
        byte[] ul_data_length = shortToBytes(packetSize);
        System.arraycopy(ul_data_length, 0, writeBytes, p, 2); p += 2;

        //packet type (2 bytes)
        byte[] ul_packet_type = new byte[] { (byte)0 };
        // Both type bytes are zero.
        System.arraycopy(ul_packet_type, 0, writeBytes, p, 1); p += 1;
        System.arraycopy(ul_packet_type, 0, writeBytes, p, 1); p += 1;

        //sequence number
        byte[] ull_sequence_number = longToBytes(0);
        // The sequence number is always zero.
        System.arraycopy(ull_sequence_number, 0, writeBytes, p, 8); p += 8;

        //payload
        System.arraycopy(packetBytes, 0, writeBytes, p, packetBytes.length);

        return writeBytes;
    }
}
