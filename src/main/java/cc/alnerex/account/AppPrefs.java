/*
 * Keeps app settings in one SharedPreferences file reached through a lazily built singleton, and
 * reads or writes the signed-in user's details through UserInfo, which is rebuilt from its own
 * file on every call so each read sees the last save. Every public method is synchronized on the
 * singleton, so a read-modify-write such as updateTicket or addWeChatUnfinishedOrder cannot
 * interleave with another call here. Writes that use commit finish before returning, while writes
 * that use apply return at once and reach disk later. saveUserInfo also copies the country and
 * phone fields into the preferences, and getSavedUserFields reads them back.
 */
package cc.alnerex.account;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cc.alnerex.core.BaseContext;
import cc.alnerex.util.PhoneUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPrefs
{
    private final static Logger logger = LoggerFactory.getLogger(AppPrefs.class);

    private final Application application = BaseContext.getApplication();
    private final SharedPreferences prefs;
    private static AppPrefs instance;


    private AppPrefs() 
    {
        // For a package named a.b the file is a.b_preferences, the same name Android's default
        // shared preferences use.
        prefs = application.getSharedPreferences(prefsName(application), Context.MODE_PRIVATE); 
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized AppPrefs getInstance() 
    {
        if (instance == null)
        {
            instance = new AppPrefs();
        }
        return instance;
    }

    private static String prefsName(Context context) 
    {
        return context.getPackageName() + "_preferences";
    }

    public synchronized void setOffBoardReason(int offBoardReason) 
    {
        prefs.edit().putInt("off_board_reason", offBoardReason).commit();
    }

    public synchronized void updateTicket(int userId, String ticket)
    {
        // The userId check means a ticket for any user other than the saved one is dropped without
        // writing.
        UserInfo userInfo = new UserInfo(application);  // reload user info
        if (userId == userInfo.userId)
        {
            userInfo.ticket = ticket;
            userInfo.save();
        }
    }

    public synchronized void saveUserInfo(int userId, String phoneNumber, String ticket, String countryPrefix, String country2LetterISO) 
    {
        // Loading first and then setting all five fields rewrites the whole saved record in one
        // save.
        UserInfo userInfo = new UserInfo(application);
        userInfo.phoneNumber = phoneNumber;
        userInfo.userId = userId;
        userInfo.ticket = ticket;
        userInfo.countryCode = countryPrefix;
        userInfo.countryIso = country2LetterISO;
        userInfo.save();

        // the ticket value itself is kept out of the log
        logger.debug("saveUserInfo " + userInfo.phoneNumber + " " + userInfo.userId + ", ticket " + (ticket == null ? null : "<redacted>") + ", countryPrefix " + countryPrefix + ", country2LetterISO " + country2LetterISO);

        // Mirrors the fields only when the ticket is non-blank. The saved phone number drops as
        // many leading characters as the prefix has, so with prefix +1 the number +15551234567 is
        // stored as 5551234567.
        if (!PhoneUtils.isBlank(userInfo.ticket))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("country_code", countryPrefix).putString("phone_number", phoneNumber.substring(countryPrefix.length())).putString("country_iso", country2LetterISO).commit();
        }
    }

    public synchronized void setTimestamp(long timestamp) 
    {
        prefs.edit().putLong("Lxtxl", timestamp).apply();
    }

    public synchronized void setCodecName(final String codecName)
    {
        prefs.edit().putString("XuCodecAName", codecName).apply();
    }

    public synchronized String getCountryPrefix() {
        return new UserInfo(application).countryCode;
    }

    public synchronized void setEngineInstance(int instance)
    {
        prefs.edit().putInt("XiXetEngineInstance", instance).apply();
    }

    public synchronized void addWeChatUnfinishedOrder(String outTradeNo)
    {
        logger.debug("szc addWeChatUnfinishedOrder " + outTradeNo);
        // copy, since the set returned by getStringSet must not be modified
        Set<String> orders = new LinkedHashSet<String>(prefs.getStringSet("wechat_unfinished_order", new LinkedHashSet<String>(5)));
        // Adding an order number that is already in the set leaves it unchanged.
        orders.add(outTradeNo);
        prefs.edit().putStringSet("wechat_unfinished_order", orders).apply();
    }

    public synchronized String getCountryIso() {
        final UserInfo userInfo = new UserInfo(application);
        String iso = userInfo.countryIso;
        // A stored ISO code wins. Otherwise six prefixes map to codes, for example +852 gives HK,
        // and any other prefix returns the stored blank value as it is.
        if (PhoneUtils.isBlank(iso)) 
        {// derive the ISO code from the country prefix
            if (PhoneUtils.equalsNullSafe("+86", userInfo.countryCode)) 
            {// China
                iso = "CN";
            } 
            else if (PhoneUtils.equalsNullSafe("+1", userInfo.countryCode)) 
            { // US
                iso = "US";
            } 
            else if (PhoneUtils.equalsNullSafe("+61", userInfo.countryCode)) 
            { // Australia
                iso = "AU";
            } 
            else if (PhoneUtils.equalsNullSafe("+93", userInfo.countryCode)) 
            { // Afghanistan
                iso = "AF";
            } 
            else if (PhoneUtils.equalsNullSafe("+81", userInfo.countryCode)) 
            {// Japan
                iso = "JP";
            } 
            else if (PhoneUtils.equalsNullSafe("+852", userInfo.countryCode)) 
            {// HK
                iso = "HK";
            }
        }
        return iso;
    }

    public synchronized void setBkoutFreeSeconds(int seconds)
    {
        prefs.edit().putInt("XutPx", seconds).apply();
    }

    /**
     * The order is prefix, local number, ISO code, off-board reason; unset strings are null and an
     * unset reason reads as 0.
     */
    public synchronized String[] getSavedUserFields() {
        return new String[] {
            prefs.getString("country_code", null),
            prefs.getString("phone_number", null),
            prefs.getString("country_iso", null),
            Integer.toString(prefs.getInt("off_board_reason", 0))
            };
    }

    public synchronized boolean isFirstLaunch() {
        // True until markLandingPageShown writes a non-zero version_code.
        return prefs.getInt("version_code", 0) == 0;
    }

    public synchronized boolean isLandingPageShown() {
        return prefs.getBoolean("landing_page_showed", false);
    }

    public synchronized void markLandingPageShown() {
        // Both keys go in one edit and commit, so after this isFirstLaunch returns false.
        prefs.edit().putBoolean("landing_page_showed", true).putInt("version_code", 1113011500).commit();
    }

    public synchronized int getUserId() {
        return new UserInfo(application).userId;
    }

    /**
     * Each call returns a new object read from disk; changes to it persist only through its save.
     */
    public synchronized UserInfo getUserInfo() {
        return new UserInfo(application);
    }

    public synchronized void clearUserInfo() {
        UserInfo userInfo = new UserInfo(application);
        // Only the UserInfo file is removed; the country and phone keys mirrored into the
        // preferences stay.
        userInfo.clear();
    }

    public synchronized String getCodecName()
    {
        return prefs.getString("XuCodecAName", null);
    }

    public synchronized int getEngineInstance()
    {
        return prefs.getInt("XiXetEngineInstance", 0);
    }

    public synchronized long getTimestamp() 
    {
        return prefs.getLong("Lxtxl", 0);
    }

    public synchronized Set<String> getWeChatUnfinishedOrders()
    {
        // An empty set is returned when nothing was stored.
        return prefs.getStringSet("wechat_unfinished_order", new LinkedHashSet<String>(0));
    }
}
