/*
 * Counts service crashes in three short slots, restores them from a private file in the
 * constructor, and writes them back only on save. recordCrash picks the slot or slots to bump.
 * collectCounts hands the array to the caller when slot 0 or 1 is positive, then calls clear,
 * which nulls the array and deletes the file.
 */
package cc.alnerex.net.stats;

import android.content.Context;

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
 * Service crash stats. Each crash will increment the internal counter. Upon {@link #collectCounts()}, it will returns the counts and clears the counter.
 *
 */
public class CrashStats implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(CrashStats.class);
    /**
     * Null until the first recordCrash and again after clear. Slot 2 only ever rises together with
     * slot 1, so starting from zero it never exceeds it.
     */
    private short[] counts; // crashWithoutException, crashWithException, crashWithExceptionWhileDead
    private transient Context context;

    public CrashStats(Context context) {
        this.context = context;
        load();
    }

    private synchronized void copyFrom(CrashStats stats) {
        this.counts = stats.counts;
    }

    private synchronized short[] getCountsIfAny() {
        // Slot 2 is not tested because, when counts come from recordCrash, it cannot be non-zero
        // while slot 1 is zero.
        if (counts != null && (counts[0] > 0 || counts[1] > 0)) {
            return counts;
        } else {
            return null;
        }
    }

    private synchronized void load() {

        try {
            FileInputStream fileIn = context.openFileInput("30_S1208x2MXEL8Z2");
            byte[] buffer = new byte[fileIn.available()];
            fileIn.read(buffer);
            fileIn.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // Only the array reference is copied over from the object read back.
            copyFrom((CrashStats) ois.readObject());
            ois.close();
            bis.close();

        } catch (IOException e) {
            log.warn("stats data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("CrashStats class error when loading " + e);
        }
    }

    public synchronized void recordCrash(boolean withException, boolean whileDead) {
        if (counts == null) {
            counts = new short[3];
        }
        // A crash without an exception bumps only slot 0. A crash with one bumps slot 1, and also
        // slot 2 when whileDead is set.
        if (!withException) {
            counts[0]++;
        } else {
            counts[1]++;

            if (whileDead) {
                counts[2]++;
            }
        }
    }

    /**
     * @return an array of 3 shorts with [0]: crash without exception, [1]: crash with exception; [2]: crash with
     *          exception while dead, or null if no counts.
     */
    public short[] collectCounts() {
        // For example, after recordCrash(false, false), recordCrash(true, true) and
        // recordCrash(true, false), counts are {1, 2, 1}. This call then returns that array and
        // deletes the file.
        if (counts != null && (counts[0] != 0 || counts[1] != 0)) {

            if (counts[0] < 1 && counts[1] < 1) {
                return null;
            } else {
                // The array itself is returned and then dropped by clear, so the caller holds the
                // only reference.
                final short[] result = getCountsIfAny();
                clear();
                return result;
            }
        }
        return null;
    }

    public synchronized void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            byte[] buffer = bos.toByteArray();
            oos.close();
            bos.close();
            FileOutputStream fileOut = context.openFileOutput("30_S1208x2MXEL8Z2", Context.MODE_PRIVATE);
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
        this.counts = null;
        // Deleting the file keeps the collected counts from being loaded again after a restart.
        context.getFileStreamPath("30_S1208x2MXEL8Z2").delete();
    }

}
