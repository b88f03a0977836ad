/*
 * Keeps three message counters packed into one short, restores them from a private file in the
 * constructor, and writes them on save. increment first calls flushIfOverThreshold. It then
 * rebuilds the packed value through a 16-character binary string in which one field is replaced.
 * When any field has reached the threshold, the flush passes all three counts to
 * ApiClient.Stats.reportCounts and then clears them and deletes the file.
 */
package cc.alnerex.net.stats;

import android.content.Context;

import cc.alnerex.net.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message counters packed into one short: group count in the top 6 bits, chat count in the next 5 bits and peer
 * count in the low 5 bits.
 */
public class MessageStats implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(MessageStats.class);

    /**
     * Works out to 32 - 1 - 10 = 21 and is applied to all three fields, the 6-bit group field
     * included.
     */
    private static final short THRESHOLD = (short) (Math.pow(2, 5) - 1 - 10);
    private transient Context context;
    /**
     * Volatile so that every read sees the latest packed value.
     */
    private volatile short packedCounts;


    public MessageStats(Context context) {
        super();
        this.context = context;
        load();
    }

    private String binarySubstring(short s, short begin, short end) {
        // Masking with 0xFFFF turns a negative short into its 16-bit pattern, and the loop pads
        // with leading zeros. For example, 5 becomes 0000000000000101, and substring(11, 16) gives
        // 00101.
        String wholeBinaryString = Integer.toBinaryString(s & 0xFFFF);
        StringBuilder sb = new StringBuilder(16);
        for (int i = 16 - wholeBinaryString.length(); i > 0; i--) {
            sb.append("0");
        }
        sb.append(wholeBinaryString);

        return sb.toString().substring(begin, end);
    }

    private synchronized void copyFrom(MessageStats stats) {
        this.packedCounts = stats.packedCounts;
    }

    private synchronized void load() {

        try {
            FileInputStream fileIn = context.openFileInput("9&6pm238x2MxNLkEp");
            byte[] buffer = new byte[fileIn.available()];
            fileIn.read(buffer);
            fileIn.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bis);
            copyFrom((MessageStats) ois.readObject());
            ois.close();
            bis.close();

        } catch (IOException e) {
            log.warn("stats data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("MessageStats class error when loading " + e);
        }
    }

    public synchronized void reportCounts() {
        // The mask keeps the top six bits before shifting. For 0x0421, that is 0000010000100001,
        // group, chat and peer each come out as 1.
        final short group = (short) ((short) (packedCounts & 0xFC00) >>> 10);
        final short chat = (short) ((short) (packedCounts & 0x03E0) >>> 5);
        final short peer = (short) (packedCounts & 0x001F);

        // Reporting does not reset the fields; flushIfOverThreshold calls clear right after it.
        ApiClient.Stats.reportCounts(group, chat, peer);
    }

    public synchronized void increment(short type) {

        // Runs before the switch, even for an unsupported type. A field that reached 21 is
        // therefore reported and zeroed before it is incremented again.
        flushIfOverThreshold();

        // Characters 0 to 5 hold group, 6 to 10 hold chat, and 11 to 15 hold peer.
        String binaryCountString = binarySubstring(packedCounts, (short) 0, (short) 16);
        StringBuilder sb = new StringBuilder();

        short count;
        boolean modified = false;
        switch (type) {
            case 3: // peer
                // With 0x0421, peer goes from 00001 to 00010, and the rebuilt string gives 0x0422.
                count = Short.parseShort(binaryCountString.substring(11, 16), 2);
                count++;

                sb.append(binaryCountString.substring(0, 11));
                sb.append(binarySubstring(count, (short) (16 - 5), (short) 16));

                modified = true;
                break;
            case 1: // group
                count = Short.parseShort(binaryCountString.substring(0, 6), 2);
                count++;
                // Taking characters 10 to 16 keeps the six low bits of the new group count for the
                // top field.
                sb.append(binarySubstring(count, (short) (16 - 6), (short) 16));

                sb.append(binaryCountString.substring(6, 16));
                modified = true;
                break;

            case 2: // chat
                count = Short.parseShort(binaryCountString.substring(6, 11), 2);
                count++;

                sb.append(binaryCountString.substring(0, 6));
                sb.append(binarySubstring(count, (short) (16 - 5), (short) 16));
                sb.append(binaryCountString.substring(11, 16));
                modified = true;
                break;

            default:
                log.warn("do not support this type " + type);
                break;
        }

        if (modified) {
            // The rebuilt string is parsed only when a known type changed it, so an unknown type
            // leaves packedCounts unchanged.
            packedCounts = Short.parseShort(sb.toString(), 2);
        }
    }

    public synchronized void flushIfOverThreshold() {
        // An all-zero value cannot be over the threshold, so it returns without reporting.
        if (packedCounts == 0) {
            return;
        }

        boolean flush = false;

        final short group = (short) ((short) (packedCounts & 0xFC00) >>> 10);
        flush |= group >= THRESHOLD;
        final short chat = (short) ((short) (packedCounts & 0x03E0) >>> 5);
        flush |= chat >= THRESHOLD;
        final short peer = (short) (packedCounts & 0x001F);
        flush |= peer >= THRESHOLD;

        // For example, with peer at 21 the three counts are reported and cleared, and the pending
        // increment then sets peer to 1.
        if (flush) {
            reportCounts();
            clear();
        }
    }


    public synchronized void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            byte[] buffer = bos.toByteArray();
            oos.close();
            bos.close();
            // MODE_PRIVATE overwrites the earlier value, and sync forces it to storage before
            // close.
            FileOutputStream fileOut = context.openFileOutput("9&6pm238x2MxNLkEp", Context.MODE_PRIVATE);
            try {
                fileOut.write(buffer);
                fileOut.getFD().sync();
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            log.debug("CrashStats not found when saving " + e);
        }
    }

    public synchronized void clear() {
        // Zeroing memory and deleting the file together keeps load from restoring counts that were
        // already reported.
        this.packedCounts = 0;
        context.getFileStreamPath("9&6pm238x2MxNLkEp").delete();
    }

}
