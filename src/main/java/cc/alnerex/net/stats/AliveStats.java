/*
 * Restores its fields from a private file in the constructor and writes the whole object back only
 * when save is called. startNewLife archives the current run as a Life in the previous list and
 * resets the fields. recordBreath refreshes the latest time and the flag value, and the setters
 * change the reason codes. None of these mutators touch the file, so callers must call save for
 * changes to survive a restart.
 */
package cc.alnerex.net.stats;

import android.content.Context;
import android.os.SystemClock;

import cc.alnerex.util.DeviceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the first and last breath time of an alive service, together with the reason when the service died. Earlier
 * lives are kept as previous stats, and everything is persisted by {@link #save()}.
 *
 */
public class AliveStats implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(AliveStats.class);
    /**
     * Seconds since boot from SystemClock.elapsedRealtime, so values recorded before a reboot do
     * not share a base with later ones.
     */
    private long firstBreathElapsed;
    private long lastBreathElapsed;
    private short permissionLacked;
    private short birthReason;
    private short diedReason;
    private List<Life> previousStats;
    /**
     * Transient, so it is never written; the object read back by load has a null context, which is
     * why copyFrom moves only the data fields into this live instance.
     */
    private transient Context context;

    public AliveStats(Context context) {
        this.context = context;
        load();
    }

    private synchronized void copyFrom(AliveStats stats) {
        this.firstBreathElapsed = stats.firstBreathElapsed;
        this.lastBreathElapsed = stats.lastBreathElapsed;
        this.permissionLacked = stats.permissionLacked;
        this.birthReason = stats.birthReason;
        this.diedReason = stats.diedReason;
        // The list is taken over by reference from the freshly read object, which is not kept
        // after load.
        this.previousStats = stats.previousStats;
    }

    private synchronized void load() {
        try {
            FileInputStream fileIn = context.openFileInput("I4339L9n3l670226343RU");
            // The buffer is sized by available() and filled by one read, and the bytes are then
            // decoded from memory.
            byte[] buffer = new byte[fileIn.available()];
            fileIn.read(buffer);
            fileIn.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bis);
            copyFrom((AliveStats) ois.readObject());
            ois.close();
            bis.close();

        } catch (IOException e) {
            // On first run no file exists, so this branch leaves every field at its default: zero
            // times and codes and a null previousStats.
            log.warn("stats data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            log.debug("AliveStats class error when loading " + e);
        }
    }

    public synchronized void save() {
        try {
            // The object is fully encoded in memory before the file is opened, so an encoding
            // error leaves the old file untouched.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            byte[] buffer = bos.toByteArray();
            oos.close();
            bos.close();
            // MODE_PRIVATE replaces earlier content, and the descriptor sync pushes the bytes to
            // storage before close.
            FileOutputStream fileOut = context.openFileOutput("I4339L9n3l670226343RU", Context.MODE_PRIVATE);
            try {
                fileOut.write(buffer);
                fileOut.getFD().sync();
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            log.warn("aliveStat not found when saving " + e);
        }
    }

    public void setDiedReason(short r) {
        diedReason = r;
    }

    public class Life implements Serializable {
        public long firstBreathElapsed;
        public long lastBreathElapsed;
        public short permissionLacked;
        public short birthReason;
        public short diedReason;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Life{");
                sb.append("fbe ").append(firstBreathElapsed);
                sb.append(" lbe ").append(lastBreathElapsed);
                sb.append(" pl ").append(permissionLacked);
                sb.append(" br ").append(birthReason);
                sb.append(" dr ").append(diedReason);
                sb.append("}");
            return sb.toString();
        }

    }

    public void startNewLife() {
        // The first call only creates the list, so the zeroed start state is never archived. Each
        // later call copies the current run into a Life first. For example, after two calls the
        // list holds one Life with the first run's values.
        if (previousStats == null) {
            previousStats = new ArrayList<Life>();
        } else {
            Life aPreviousStat = new Life();
            aPreviousStat.firstBreathElapsed = firstBreathElapsed;
            aPreviousStat.lastBreathElapsed = lastBreathElapsed;
            aPreviousStat.permissionLacked = permissionLacked;
            aPreviousStat.birthReason = birthReason;
            aPreviousStat.diedReason = diedReason;
            previousStats.add(aPreviousStat);
        }
        // Both times start at the same second, and only recordBreath moves the later one forward.
        this.firstBreathElapsed = this.lastBreathElapsed =
                (SystemClock.elapsedRealtime() /1000);
        this.permissionLacked = (short) DeviceUtils.getRomFlags(context);
        // Both codes are reset here, so setBirthReason has to be called after startNewLife for its
        // value to stick.
        this.birthReason = 0;
        this.diedReason = 0;
    }

    public void setBirthReason(short reason) {
        this.birthReason = reason;
    }

    public void recordBreath() {
        // Changes memory only; save must follow for the value to reach the file.
        this.lastBreathElapsed = (SystemClock.elapsedRealtime() / 1000L);
        this.permissionLacked = (short) DeviceUtils.getRomFlags(context);
    }

    public List<Life> getPreviousStats() {
        // Returns the live list, not a copy, and it is null until startNewLife has run or a saved
        // list was loaded.
        return previousStats;
    }

    public void clearPreviousStats() {
        this.previousStats.clear();
    }

    public short getDiedReason() {
        return diedReason;
    }

    public boolean isDead() {
        // Returns true only for codes 2 and 3; 0, which startNewLife sets, and every other code
        // give false.
        return this.diedReason == 2
                || this.diedReason == 3;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AliveStats{");
        sb.append(" firstBreathElapsed: ").append(firstBreathElapsed);
        sb.append(" lastBreathElapsed: ").append(lastBreathElapsed);
        sb.append(" permissionLacked: ").append(permissionLacked);
        sb.append(" birthReason: ").append(birthReason);
        sb.append(" diedReason: ").append(diedReason);
        sb.append(" previousStats {").append(previousStats).append("}");
        sb.append('}');
        return sb.toString();
    }
}
