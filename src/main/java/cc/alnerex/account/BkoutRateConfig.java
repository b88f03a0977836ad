/*
 * Holds a map from two-letter country codes to integer rates and persists it with Java
 * serialization in an app-private file. The constructor starts from the defaults, and load then
 * replaces the map with the saved one when the file can be read; save writes the whole object
 * back. GlobalConfigFetcher builds one, swaps in the server's map and saves it.
 */
package cc.alnerex.account;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BkoutRateConfig implements Serializable {
    private final static Logger logger = LoggerFactory.getLogger(BkoutRateConfig.class);
    /**
     * Eleven codes, each at 100, kept in key order by the TreeMap.
     */
    public final static Map<String, Integer> DEFAULT_RATES = new TreeMap<String, Integer>();
    /**
     * Transient, so the context is not written; a deserialized copy has none, which is why load
     * copies only rates from it.
     */
    private transient Context context;

    public Map<String, Integer> rates;

    static {
        DEFAULT_RATES.put("US", 100);
        DEFAULT_RATES.put("SG", 100);
        DEFAULT_RATES.put("CA", 100);
        DEFAULT_RATES.put("TH", 100);
        DEFAULT_RATES.put("TW", 100);
        DEFAULT_RATES.put("HK", 100);
        DEFAULT_RATES.put("PH", 100);
        DEFAULT_RATES.put("CN", 100);
        DEFAULT_RATES.put("JP", 100);
        DEFAULT_RATES.put("KR", 100);
        DEFAULT_RATES.put("IN", 100);
    }

    public BkoutRateConfig(Context context) {
        rates = DEFAULT_RATES;
        this.context = context;
        load();
    }

    private synchronized void copyFrom(BkoutRateConfig other) {
        rates = other.rates;
    }

    /**
     * A missing or unreadable file is logged and leaves the defaults set in the constructor.
     */
    private synchronized void load() {
        try {
            final FileInputStream fis = context.openFileInput("132SmSX321XQLD_Zc");
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            copyFrom((BkoutRateConfig) ois.readObject());
            ois.close();
            bais.close();

        } catch (IOException e) // file not found?
        {
            logger.warn("global config data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            logger.debug("BKGlobalConfig class error when loading " + e);
        }
    }

    public synchronized void save() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            byte[] data = baos.toByteArray();
            oos.close();
            baos.close();

            FileOutputStream fos = context.openFileOutput("132SmSX321XQLD_Zc", Context.MODE_PRIVATE);
            try {
                fos.write(data);
                // Syncing the descriptor pushes the bytes to storage before the stream closes.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            logger.error("BKGlobalConfig not found when saving " + e);
        }
    }
}
