/*
 * Queues call establish records in memory, stores them with Java serialization in a private file
 * on save, and restores them in the constructor. toMaps converts each record through
 * CallEstablishEvent into a map and then calls clear. clear drops the list and deletes the file,
 * so a batch can be taken only once. Every public method holds the instance lock, toMaps through a
 * synchronized block.
 */
package cc.alnerex.net.stats;

import android.content.Context;

import cc.alnerex.analytics.CallEstablishEvent;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects call establish records. The records are persisted by {@link #save()} and handed out, then cleared, by
 * {@link #toMaps(int)}.
 *
 */
public class CallEstablishRateStats implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(CallEstablishRateStats.class);
    private transient Context context;
    /**
     * Null until the first addRecord or a successful load, and again after clear.
     */
    private List<EstablishRecord> records;

    public CallEstablishRateStats(Context context) {
        this.context = context;
        load();
    }

    private synchronized void copyFrom(CallEstablishRateStats stats) {
        this.records = stats.records;
    }

    private synchronized void load() {
        try {
            FileInputStream fileIn = context.openFileInput("Q039^83232SP_23b");
            // Sized from available() and read in one call before the bytes are decoded.
            byte[] buffer = new byte[fileIn.available()];
            fileIn.read(buffer);
            fileIn.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bis);
            copyFrom((CallEstablishRateStats) ois.readObject());
            ois.close();
            bis.close();

        } catch (IOException e) {
            // A missing file leaves records null, and addRecord creates the list when needed.
            log.warn("stats data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("CallEstablishRateStats class error when loading " + e);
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
            // MODE_PRIVATE overwrites the earlier queue, and sync forces the bytes to disk before
            // close.
            FileOutputStream fileOut = context.openFileOutput("Q039^83232SP_23b", Context.MODE_PRIVATE);
            try {
                fileOut.write(buffer);
                fileOut.getFD().sync();
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            log.debug("CallEstablishRateStats not found when saving " + e);
        }
    }


    public synchronized void addRecord(long ts,
            short callDirection, short callResChange, String deviceId,
            short finalResponse, short currentCallSession, short readyTicketSession) {
        if (records == null) {
            records = new ArrayList<EstablishRecord>();
        }
        // Arguments go in by position: callDirection becomes type, callResChange becomes status,
        // and deviceId becomes name. finalResponse, currentCallSession and readyTicketSession fill
        // stepOne to stepThree.
        records.add(new EstablishRecord(ts, callDirection, callResChange, deviceId, finalResponse, currentCallSession, readyTicketSession));
    }


    public HashMap[] toMaps(int uid) {
        synchronized (this) {
            HashMap[] maps;
            if (records == null || records.size() == 0) {
                // An empty or missing list yields null instead of an empty array, and the file is
                // left alone.
                return null;
            } else if (records.size() >= 1) {

                maps = new HashMap[records.size()];

                for (int i = 0; i < records.size(); ++i) {
                    EstablishRecord c = records.get(i);
                    // The event takes name before status, the reverse of the record constructor,
                    // so the order here follows the CallEstablishEvent signature.
                    maps[i] = new CallEstablishEvent(uid, c.timestamp, c.type, c.name, c.status,
                            c.stepOne, c.stepTwo, c.stepThree).getData();
                }
                // After this, the returned maps are the only copy left, both in memory and on
                // disk.
                clear();
                return maps;
            }
            return null;
        }
    }

    public synchronized void clear() {
        this.records = null;
        // Removing the file keeps load from restoring records already handed out, until save
        // writes again.
        context.getFileStreamPath("Q039^83232SP_23b").delete();
    }

    /**
     * Fields are filled by position, so the mapping set up in addRecord decides what each one
     * holds.
     */
    class EstablishRecord implements Serializable {

        long timestamp;
        String name;
        short type;
        short status;

        short stepOne;
        short stepTwo;
        short stepThree;


        EstablishRecord(long timestamp, short type, short status, String name, short s1, short s2, short s3) {
            this.timestamp = timestamp;
            this.name = name;
            this.type = type;
            this.status = status;

            this.stepOne = s1;
            this.stepTwo = s2;
            this.stepThree = s3;

        }
    }
}
