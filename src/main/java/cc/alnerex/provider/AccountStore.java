/*
 * Reads and writes the account row exposed by AccountProvider.ACCOUNTS_URI through the
 * application's ContentResolver, one column or a small group of columns per method. Every setter
 * follows the same upsert pattern: it updates with no selection, and only if no row changed does
 * it insert a new row holding just the supplied values. Most getters query the same URI with no
 * selection, throw IllegalStateException when more than one row comes back, and fall back to 0,
 * false, null or an empty result when there is no row. Most methods are static synchronized on the
 * class, so their update-then-insert steps do not interleave with each other; getBalance,
 * getSysMessageSyncTime and getMyself are not synchronized.
 */
package cc.alnerex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.core.BaseContext;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All account DB operations
 *
 */
public class AccountStore {
    private static final Logger logger = LoggerFactory.getLogger(AccountStore.class);

    /**
     * Used from every finally block; skipping null keeps the close from raising a second exception
     * over whatever the try body threw.
     */
    private static void closeCursor (Cursor c) {
        if (c != null) {
            c.close();
        }
    }
    /**
     * Returns the balance column of the account row, or 0 when no row exists; reading index 0
     * works because the projection holds only that column.
     */
    public static int getBalance() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                new String[] {
                        "balance"
                },
                null, null, null);
        try {
            // The setters update with no selection, so they rely on there being at most one
            // account row; a second row is rejected here rather than silently reading the first.
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
            int balance = 0;

            if (c.moveToFirst()) {
                balance = c.getInt(0);
            }
            logger.debug("getBalance"+balance);
            return balance;
        } finally {
            closeCursor(c);
        }
    }


    /**
     * Upserts the nickname column and returns true when an existing row was updated or a new row
     * was inserted. A row created by this insert starts with only the nickname set.
     */
    public static synchronized boolean setNickname( String displayName) {

        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("nickname", displayName);
        // update the single account record, insert it if it does not exist yet
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        // A positive count means a row already existed; the insert below only runs for the first
        // write to an empty table.
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        logger.debug("insert account " + AppPrefs.getInstance().getUserId() + "'s contactPrefix " + displayName
                + " " + (uri != null));
        return uri != null;
    }

    /**
     * Returns on_board_option from the account row, looked up by column name, or 0 when there is
     * no row.
     */
    public static synchronized int getOnBoardOption() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                new String[] {
                        "on_board_option"
                },
                null, null, null);
        try {
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
            int contactStatus = 0;
            if (c.moveToFirst()) {
                contactStatus = c.getInt(c.getColumnIndex("on_board_option"));
            }
            return contactStatus;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Any non-zero stored value counts as uploaded, and a missing row gives false. Because at most
     * one row is accepted, the DESC sort does not change which row is read.
     */
    public static synchronized boolean isContactsUploaded() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                new String[] {
                        "contacts_uploaded"
                },
                null, null, "contacts_uploaded" + " DESC");
        try {
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
            boolean contactsUploaded = false;
            if (c.moveToFirst()) {
                contactsUploaded = c.getInt(c.getColumnIndex("contacts_uploaded")) != 0;
            }
            return contactsUploaded;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Largest row count getAccountInfo accepts before it throws.
     */
    private static final int BUNDLE_RECORD_NUM = 1;
    /**
     * Returns the nickname, own photo and contact-side fields of the account row in a Bundle keyed
     * by column name. With no row the Bundle is empty, so getString on it yields null for every
     * key.
     */
    public static synchronized Bundle getAccountInfo() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                new String[] {
                        "nickname",
                        "photo_uri",
                        "contact_lookup_uri",
						"contact_name",
						"contact_photo_uri"
                },
                null, null, null);
        try {
            if (c.getCount() == 0) {
                return new Bundle();
            }
            if (c.getCount() > BUNDLE_RECORD_NUM) {
                throw new IllegalStateException("Account records wrong "
                        + AppPrefs.getInstance().getUserId()
                        + " " + c.getCount());
            }
            // Values are read by position, so the getString indexes below must stay in the
            // projection's order: 0 nickname through 4 contact_photo_uri.
            c.moveToFirst();
            Bundle result = new Bundle();
            result.putString("nickname", c.getString(0));
            result.putString("photo_uri", c.getString(1));
            result.putString("contact_lookup_uri", c.getString(2));
            result.putString("contact_name", c.getString(3));
            result.putString("contact_photo_uri", c.getString(4));

            return result;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Upserts sync_time; the table row is created if this is the first account write.
     */
    public static synchronized boolean setSyncTime(long syncTime) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("sync_time", syncTime);
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;
    }

    /**
     * Queries every column (null projection) and finds sync_time by name; returns 0 when there is
     * no row.
     */
    public static  synchronized long getSyncTime() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                null,
                null, null, "sync_time" + " DESC");
        try {
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
            long lastSyncTime = 0;
            if (c.moveToFirst()) {
                lastSyncTime = c.getLong(c.getColumnIndex("sync_time"));
            }
            return lastSyncTime;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Upserts on_board_option, the value getOnBoardOption reads back.
     */
    public static synchronized boolean setOnBoardOption(int contactStatus) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("on_board_option", contactStatus);
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;

    }

    /**
     * When status is true, countryInfo must hold at least two entries, the ISO code at 0 and the
     * prefix at 1, the same order getContactsCountryInfo returns. When status is false both
     * country columns are cleared to null and countryInfo is never dereferenced, so it may be
     * null.
     */
    public static synchronized boolean setContactsUploaded(boolean status, String[] countryInfo) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
		values.put("contacts_uploaded", status ? 1 : 0);
		values.put("contacts_country_iso", status ? countryInfo[0] : null);
		values.put("contacts_country_prefix", status ? countryInfo[1] : null);
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;

    }

    /**
     * Returns a two-element array ordered as ISO code then prefix; both entries stay null when
     * there is no row or the columns are unset.
     */
    public static synchronized String[] getContactsCountryInfo() {
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                new String[] {
						"contacts_country_iso",
						"contacts_country_prefix"
                },
                null, null, null);
        try {
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
			String[] result = new String[2];
            if (c.moveToFirst()) {
				result[0] = c.getString(c.getColumnIndex("contacts_country_iso"));
				result[1] = c.getString(c.getColumnIndex("contacts_country_prefix"));
            }
            return result;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Upserts sync_sys_message_time, read back by getSysMessageSyncTime.
     */
    public static synchronized boolean setSysMessageSyncTime(long syncTime) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("sync_sys_message_time", syncTime);
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;
    }

    public static long getSysMessageSyncTime() {
        String[] projection = new String[] {
                "sync_sys_message_time"
        };
        Cursor c = BaseContext.getApplication().getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                projection,
                null, null, "sync_sys_message_time" + " DESC");
        try {
            if (c.getCount() > 1) {
                throw new IllegalStateException("more than 1 account found for uid "
                        + AppPrefs.getInstance().getUserId());
            }
            long lastSyncTime = 0;
            if (c.moveToFirst()) {
                // Index 0 is the only projected column; a missing row leaves the result at 0.
                lastSyncTime = c.getLong(0);
            }
            return lastSyncTime;
        } finally {
            closeCursor(c);
        }
    }


    /**
     * Writes photo_uri and, when AvatarUtils.isUserUid accepts the logged-in user id, also
     * contact_photo_uri, so getMyself then sees the new photo in both of the photo fields it
     * passes to Follower.
     */
    public static synchronized boolean setPhotoUri(String photoUri) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("photo_uri", photoUri);
        if (AvatarUtils.isUserUid(AppPrefs.getInstance().getUserId())) {
			values.put("contact_photo_uri", photoUri);
        }
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;
    }

    /**
     * Upserts balance, read back by getBalance.
     */
    public static synchronized boolean setBalance(int balance) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("balance", balance);
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;
    }

    /**
     * General form of the setters: the caller's ContentValues go to the provider as given, so on
     * an empty table the inserted row contains only those keys.
     */
    public static synchronized boolean updateAccount(ContentValues values) {
        Context ctx = BaseContext.getApplication();

        // update the single account record, insert it if it does not exist yet
        int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
        if (its > 0) {
            return true;
        }
        Uri uri = ctx.getContentResolver().insert(AccountProvider.ACCOUNTS_URI, values);
        return uri != null;
    }

    /*
     * Builds the current user's profile from the stored account record
     */
    public static Follower getMyself(UserInfo userinfo) {
        int uid = userinfo.userId;
        String phone =  userinfo.phoneNumber;

        logger.debug("myself " + uid + " " + phone);

        // Both a non-blank phone and a non-zero uid must come from the UserInfo; the account row
        // does not supply either.
        if (PhoneUtils.isBlank(phone) || uid == 0) {
            throw new IllegalStateException("myself() can not get phone number or uid " + phone + " " + uid);
        }

        // With no account row the Bundle is empty, so all five strings below are null and the
        // Follower carries only uid and phone.
        Bundle info = AccountStore.getAccountInfo();

        String nickname = info.getString("nickname");
        String photoUri = info.getString("photo_uri");
        String contactLookupUri = info.getString("contact_lookup_uri");
        String contactPhotoUri = info.getString("contact_photo_uri");
        String contactName = info.getString("contact_name");

        // The literals 1 and -11 are passed unchanged on every call; contact_name and
        // contact_photo_uri fill the contact-side arguments, and nickname and photo_uri the
        // account's own ones.
        return new Follower(null, uid, 1, contactName,
                phone, contactPhotoUri, contactLookupUri,
                -11, nickname, photoUri);
    }

    public static synchronized HashMap<String, Boolean> updateNickname(String newNickname, String nickPhotoInfo) {
        Context ctx = BaseContext.getApplication();
        final HashMap<String, Boolean> map = new HashMap<String, Boolean>(2);//约定key的含义，
        // All three keys are set before any branch, so callers always find a value for each of
        // them.
        map.put("succeed", false);
        map.put("toDownload", false);
        map.put("nickUpdated", false);

        Cursor c = ctx.getContentResolver().query(
                AccountProvider.ACCOUNTS_URI,
                null,
                null, null, null);
        try {
            if (c.moveToFirst()) {
                String oldNickname = c.getString(c.getColumnIndex("nickname"));
                String oldPhoto = c.getString(c.getColumnIndex("photo_uri"));

                if (AvatarUtils.isNotSubstring(oldPhoto, nickPhotoInfo)) {
                    map.put("toDownload", true);
                }
                // nickUpdated is raised for any difference, including a blank new nickname, while
                // the write below skips blank values; for example old "Ann" and new "" give
                // nickUpdated true and succeed false.
                if (!PhoneUtils.equalsNullSafe(newNickname, oldNickname)) {
                    map.put("nickUpdated", true);
                }
                ContentValues values = new ContentValues();
                if (!PhoneUtils.isBlank(newNickname) && !PhoneUtils.equalsNullSafe(newNickname, oldNickname)) {
                    values.put("nickname", newNickname);
                    // The update has no selection, so it rewrites the nickname on every account
                    // row.
                    int its = ctx.getContentResolver().update(AccountProvider.ACCOUNTS_URI, values, null, null);
                    map.put("succeed", its > 0);
                }
            } else {
                if (!PhoneUtils.isBlank(nickPhotoInfo)) {
                    map.put("toDownload", true);
                }
                if (!PhoneUtils.isBlank(newNickname)) {
                    map.put("nickUpdated", true);
                }
            }
            return map;
        } finally {
            closeCursor(c);
        }
    }
}
