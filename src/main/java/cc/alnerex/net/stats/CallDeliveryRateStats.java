/*
 * Queues one record per call delivery in memory, keeps the whole queue in a private file through
 * Java serialization, and converts it into maps built by CallDeliveryEvent. Callers add entries,
 * call save to persist them, and call toMaps to take them out. toMaps ends with clear, which drops
 * the list and deletes the file, so each batch is handed out once. Every public method locks on
 * the instance.
 */
package cc.alnerex.net.stats;

import android.content.Context;

import cc.alnerex.analytics.CallDeliveryEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects call delivery records. The records are persisted by {@link #save()} and handed out, then cleared, by
 * {@link #toMaps(int)}.
 *
 */
public class CallDeliveryRateStats implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(CallDeliveryRateStats.class);

    /**
     * Transient, so a deserialised copy has no context and load keeps using this instance's one.
     */
    private transient Context context;

    /**
     * Null until the first add or a successful load, and again after clear.
     */
    private List<DeliveryRecord> records;

    public CallDeliveryRateStats(Context context) {
        this.context = context;
        load();
    }

    private synchronized void copyFrom(CallDeliveryRateStats stats) {
        // Only the list is taken over, by reference, from the object read from the file.
        this.records = stats.records;
    }

    private synchronized void load() {
        try {
            FileInputStream fileIn = context.openFileInput("c03838x232XEL22l");
            // Sized from available() and filled with a single read before decoding from memory.
            byte[] buffer = new byte[fileIn.available()];
            fileIn.read(buffer);
            fileIn.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bis);
            copyFrom((CallDeliveryRateStats) ois.readObject());
            ois.close();
            bis.close();

        } catch (IOException e) {
            // A missing file leaves records null, and the first add then creates the list.
            log.warn("stats data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("CallDeliveryRateStats class error when loading " + e);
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
            // MODE_PRIVATE overwrites the earlier queue, and sync forces the bytes to storage
            // before close.
            FileOutputStream fileOut = context.openFileOutput("c03838x232XEL22l", Context.MODE_PRIVATE);
            try {
                fileOut.write(buffer);
                fileOut.getFD().sync();
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            log.debug("CallDeliveryRateStats not found when saving " + e);
        }
    }


    public synchronized void addRecord(long ts, short callDirection,
            Object stats, short cs, short ces, short cef,
            String deviceId,
            short lcc, short lccr, short rtpError) {
        // Fills the detailed-only slots with zero shorts, null strings and zero ints. Traced
        // through the two signatures, deviceId ends up in the record's number field and rtpError
        // in extraOne.
        addRecordDetailed(ts, callDirection, stats, cs, ces, cef, deviceId, lcc, lccr, (short) 0, rtpError, (short) 0 , null, null, null, 0, null, 0, null);

    }


    /**
     * The constructor assigns fields purely by position, and field names differ from the callers'
     * parameter names. Reordering either signature moves values between fields without any compile
     * error.
     */
    class DeliveryRecord implements Serializable {
        long timestamp;
        short callType;
        Object extra;
        short state;
        short cause;
        short reason;
        String number;
        short subCause;
        short subReason;
        short extraTwo;
        short extraOne;
        short extraThree;
        String textOne;
        String textTwo;
        String textThree;
        int intOne;
        String textFour;
        int intTwo;
        String textFive;

        DeliveryRecord(long timestamp, short callType, Object extra, short state, short cause,
                short reason,
                String number, short subCause, short subReason, short e1, short e2, short e3,
                String t1, String t2, String t3, int i2, String t4, int i3, String t5) {
            this.timestamp = timestamp;
            this.callType = callType;
            this.extra = extra;
            this.state = state;
            this.cause = cause;
            this.reason = reason;
            this.number = number;
            this.subCause = subCause;
            this.subReason = subReason;

            this.extraTwo = e1;
            this.extraOne = e2;
            this.extraThree = e3;

            this.textOne = t1;
            this.textTwo = t2;
            this.textThree = t3;

            this.intOne = i2;
            this.textFour = t4;
            this.intTwo = i3;
            this.textFive = t5;
        }
    }

    public synchronized void addRecordDetailed(long ts, short subType, Object duration,
            short state,
            short hu, short mc, String msg,
            short msgType, short msgStatus, short offlineAttempts,
            short netQuality, short netQuality2,
            String t1, String t2, String t3, int i2, String t4, int i3, String t5) {
        if (records == null) {
            records = new ArrayList<DeliveryRecord>();
        }
        // Arguments go in by position, so hu lands in cause, mc in reason, msg in number, and
        // offlineAttempts in extraTwo.
        records.add(new DeliveryRecord(ts, subType, duration, state, hu, mc, msg, msgType, msgStatus, offlineAttempts, netQuality,
                netQuality2, t1,t2,t3,i2,t4,i3,t5));
    }

    public synchronized Map[] toMaps(int uid) {
        Map[] maps = null;
        // With no records the method returns null rather than an empty array and leaves the file
        // in place.
        if (records == null || records.size() == 0) {
        } else if (records.size() >= 1) {

            maps = new HashMap[records.size()];

            for (int i = 0; i < records.size(); ++i) {
                DeliveryRecord e = records.get(i);
                // CallDeliveryEvent takes cause and reason before callType, an order unlike the
                // record constructor's, so these arguments follow the event's signature.
                maps[i] = new CallDeliveryEvent(uid, e.timestamp, e.cause,
                        e.reason, e.callType, e.number,
                        e.subCause,
                        e.subReason, e.extra, e.state, e.extraTwo,
                        e.extraOne, e.extraThree, e.textOne, e.textTwo, e.textThree,
                        e.intOne, e.textFour, e.intTwo, e.textFive).getData();
            }
            // Clearing after the loop makes the returned maps the only remaining copy of these
            // records, in memory and on disk.
            clear();
        }
        return maps;
    }

    public synchronized void clear() {
        this.records = null;
        // Deleting the file stops a later load from restoring records that were already handed
        // out, and the next save writes a fresh file.
        context.getFileStreamPath("c03838x232XEL22l").delete();
    }
}
