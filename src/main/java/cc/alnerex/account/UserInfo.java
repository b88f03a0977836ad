/*
 * Serializable record of the user's phone number, ticket, user id, country prefix and ISO code,
 * stored in one app-private file. The constructor loads the saved record into the new object, save
 * writes the whole object back, and clear resets the fields and deletes the file. AppPrefs builds
 * a fresh instance for each call, so every instance reflects the file as it was when the instance
 * was made.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfo implements Serializable {
    private final static Logger logger = LoggerFactory.getLogger(UserInfo.class);
    /**
     * A fixed serialVersionUID lets a saved file be read back as long as the class stays
     * serialization-compatible.
     */
    private static final long serialVersionUID = 2131689391866039450L;
    /**
     * Transient, so the context is not part of the saved file.
     */
    private transient Context context;


    public String phoneNumber;
    public String ticket;
    public int userId;
    public String countryCode;      // i.e. +1
    public String countryIso;


    public UserInfo(Context context) {
        this.context = context;
        // If no file exists the fields keep their defaults: null strings and userId 0.
        load();
    }

    private synchronized void copyFrom(UserInfo other) {
        phoneNumber = other.phoneNumber;
        ticket = other.ticket;
        userId = other.userId;
        countryCode = other.countryCode;
        countryIso = other.countryIso;
    }

    private synchronized void load() {
        try {
            final FileInputStream fis = context.openFileInput("O0KS1DGX72MXQL8Z3");
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            copyFrom((UserInfo) ois.readObject());
            ois.close();
            bais.close();

        } catch (IOException e) // file not found?
        {
            logger.warn("User data file not found when loading " + e);
        } catch (ClassNotFoundException e) {
            logger.debug("BKUserInfo class error when loading " + e);
        }
    }

    /**
     * True only for a non-null, non-empty ticket, so a ticket of only spaces still counts.
     */
    public boolean hasTicket() {
        return ticket != null && ticket.length() > 0;
    }

    public synchronized void save() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            byte[] data = baos.toByteArray();
            oos.close();
            baos.close();

            FileOutputStream fos = context.openFileOutput("O0KS1DGX72MXQL8Z3", Context.MODE_PRIVATE);
            try {
                fos.write(data);
                fos.getFD().sync();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            logger.debug("BKUserInfo not found when saving " + e);
        }
    }

    /**
     * Clearing does not call save; deleting the file makes the next load return the defaults.
     */
    public synchronized void clear() {
        phoneNumber = null;
        ticket = null;
        userId = 0;
        countryCode = null;
        countryIso = null;
        context.getFileStreamPath("O0KS1DGX72MXQL8Z3").delete();
    }
}
