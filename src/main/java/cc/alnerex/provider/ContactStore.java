/*
 * Reads and updates rows of the contacts table behind ContactProvider.CONTACTS_URI, and for
 * profile changes also the users and followers data behind MeetupProvider. addPhoneContact maps a
 * Bundle of named arguments onto contact columns; the update methods change registered, invited,
 * uid, nickname, photo and country columns, selected by row id, uid or phone. Most update counts
 * of 9999 are treated as zero rows changed. registerMatchingPhones links both providers: it parses
 * a number with libphonenumber, finds contacts whose stored phone starts with any of eight
 * spellings of it, and copies the user's nickname and photo onto them.
 */
package cc.alnerex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cc.alnerex.core.BaseContext;
import cc.alnerex.core.Constants;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactStore {
    private static final Logger logger = LoggerFactory.getLogger(ContactStore.class);

    /**
     * Skips null so closing in a finally block never throws over the original exception.
     */
    private static void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * Returns an open cursor over all contacts ordered by sys_data_id ascending; the caller owns
     * it and must close it.
     */
    public static Cursor queryContacts(String[] projection) {
        return BaseContext.getApplication().getContentResolver()
                .query(ContactProvider.CONTACTS_URI, projection, null, null, "sys_data_id" + " ASC");
    }

    /**
     * sysIds is placed into the IN list as written, so it must already be a comma-separated list
     * such as "12,15,40"; the caller closes the returned cursor.
     */
    public static Cursor queryContactsBySysIds(String sysIds) {
        Context ctx = BaseContext.getApplication();
        String where = "sys_data_id" + " IN (" + sysIds + ")";
        return ctx.getContentResolver().query(ContactProvider.CONTACTS_URI, null, where, null, null);
    }

    /**
     * Inserts a phone contact built from the given arguments.
     *
     * @return uri of the new contact, <code>null</code> if the provider reported an invalid row.
     */

    public static Uri addPhoneContact(Bundle args) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();

        // The phone doubles as the display name: contact_name falls back to it when name is blank,
        // so phone "5550100" with no name stores "5550100" in both columns.
        String contactName = args.getString("phone");
        values.put("phone", contactName);
        contactName = PhoneUtils.isBlank(args.getString("name"))
                ? contactName : args.getString("name");

        values.put("contact_name", contactName);
        // The pinyin is built from whichever value ended up as contact_name.
        values.put("contact_pinyin", PhoneUtils.toPinyin(contactName, PhoneUtils.getRegistry()));

        // Only regStatus 1 sets uid and registered, and the stored registered value is 2.
        if (args.getInt("regStatus") == 1) {
            values.put("uid", args.getInt("uid"));
            values.put("registered", 2);
        }
        // Optional arguments are written only when present, so absent keys leave those columns
        // unset in the inserted row.
        if (args.getString("systemPhotoUri") != null) {
            values.put("contact_photo_uri", args.getString("systemPhotoUri"));
        }
        if (args.getString("lookup") != null) {
			values.put("contact_lookup_uri", args.getString("lookup"));
        }
        if (args.getString("nick") != null) {
            values.put("nickname", args.getString("nick"));
            values.put("nick_pinyin", PhoneUtils.toPinyin(args.getString("nick"), PhoneUtils.getRegistry()));
        }
        if (args.getString("userPhotoUri") != null) {
            values.put("user_photo_uri", args.getString("userPhotoUri"));
        }
        if (args.getString("isoCode") != null) {
			values.put("country_iso", args.getString("isoCode"));
        }
        if (args.getString("phoneticName") != null) {
			values.put("phonetic_name", args.getString("phoneticName"));
        }
        // getLong returns 0 for a missing key, so an absent or non-positive sysId is not stored.
        if (args.getLong("sysId") > 0) {
            values.put("sys_data_id", args.getLong("sysId"));
        }

        Uri contactUri = ctx.getContentResolver().insert(ContactProvider.CONTACTS_URI, values);

        String contactId = contactUri.getLastPathSegment();
        // Compared as a string, so only a last path segment of exactly "-1" turns the result into
        // null.
        if (PhoneUtils.equalsNullSafe(contactId, "-1")) {
            contactUri = null;
        }
        logger.debug("addPhoneContact " + values + " " + contactUri);

        return contactUri;
    }

    /**
     * Moves every contact in registered state 1 to state 2 in one update and returns how many rows
     * changed.
     */
    public static int markNewlyNotified() {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("registered", 2);
        String where = "registered" + "=?";
        String[] selectionArgs = {
                Integer.toString(1)
        };
        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        logger.debug("markNewlyNotified " + itc);
        // the provider reports 9999 when the update failed
        return itc == 9999 ? 0 : itc;
    }

    /**
     * Resets every contact in registered state -1 to 0; returns the changed count, with 9999
     * mapped to 0.
     */
    public static int markNotRegistered() {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("registered", 0);
        String where = "registered" + "=?";
        String[] selectionArgs = {Integer.toString(-1)};

        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        logger.debug("markNotRegistered " + itc);
        return itc == 9999 ? 0 : itc;
    }

    /**
     * Match by user entered phone number found in contacts, mark as registered
     *
     * @return sys data ids of the updated contacts
     */
    public static List<Long> registerMatchingPhones(PhoneNumberUtil phoneUtil, Phonenumber.PhoneNumber theAlnerexNumber, String phone,
                                               String[] registeredPhones, String NddPrefix, int uid) {
        Context ctx = BaseContext.getApplication();
		try
		{
			final String NO_HINT_COUNTRY = null;
			// With a null default region the number must carry its country code in international
			// form such as a leading "+", otherwise parsing fails; theAlnerexNumber is filled in
			// place and read below.
			phoneUtil.parse(phone, NO_HINT_COUNTRY, theAlnerexNumber);
		} catch (NumberParseException e)
		{
			// The failure is printed and no contact is matched or updated.
			e.printStackTrace();
			return new ArrayList<Long>(0);
		}
		// For "+44 20 7946 0000" the national number is 2079460000, the country code 44, the
		// region GB, and nddNumber is "0" followed by "2079460000", giving "02079460000".
		String nationalSignificantNumber = Long.toString(theAlnerexNumber.getNationalNumber());
		String countryCode = Integer.toString(theAlnerexNumber.getCountryCode());
		String countryPrefix = phoneUtil.getRegionCodeForCountryCode(theAlnerexNumber.getCountryCode());
		String nddNumber = PhoneNumberUtil.getInstance().getNddPrefixForRegion(countryPrefix, true)
				+ nationalSignificantNumber;
        final String plus = "+";


		String[] projection = {
                "_id", "registered", "sys_data_id"
        };
		// Build DB search conditions, 8 possible conditions:
		// the national number with or without the region's NDD prefix,
		// each alone or after the country code, "+" and country code, or NDD prefix and country code
		String where = "(" + "phone" + " LIKE ?"
				+ " OR "
				+ "phone" + " LIKE ?"
				+ " OR "
				+ "phone" + " LIKE ?"
                + " OR "
                + "phone" + " LIKE ?"
				+ " OR "
				+ "phone" + " LIKE ?"
                + " OR "
                + "phone" + " LIKE ?"
                + " OR " + "phone" + " LIKE ?"
                + " OR " + "phone" + " LIKE ?"
                + ")";
		// Every pattern is a prefix match with a trailing "%", so stored numbers with extra
		// trailing digits also match; with the example above the second pattern is
		// "+442079460000%". NddPrefix is the caller's value and is placed before the country code,
		// separate from the region's prefix inside nddNumber.
		String[] whereArgs = {
				nationalSignificantNumber + "%",
				plus + countryCode + nationalSignificantNumber + "%",
				countryCode + nationalSignificantNumber + "%",
				NddPrefix + countryCode + nationalSignificantNumber + "%",
				nddNumber + "%",
				plus + countryCode + nddNumber + "%",
				countryCode + nddNumber + "%",
				NddPrefix + countryCode + nddNumber + "%"
		};

		Cursor c = ctx.getContentResolver().query(ContactProvider.CONTACTS_URI, projection, where, whereArgs, null);

        String nickname = null;
        String userPhotoUri = null;
        String selection = "uid IN ('" + uid + "')";
        String want = "uid IN ('" + uid + "')";
        // Looks up the user row for this uid; the uid filters are passed in the selection-args
        // position with a null selection, so MeetupProvider decides how they are applied.
        Cursor cur = ctx.getContentResolver().query(
                MeetupProvider.usersUri,
                null, null, new String[]{selection, want}, null);

        // Nickname and photo are read by position from columns 3 and 4 of that provider's rows;
        // with no row both stay null and are not written to any contact.
        if (cur.moveToFirst()) {
            nickname = cur.getString(3);
            userPhotoUri = cur.getString(4);
        }
        try {
            List<Long> result = new ArrayList<Long>(3);
            if (c.getCount() > 0) {
                // moveToNext from the initial position before the first row visits every row.
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    int alreadyRegistered = c.getInt(1);
                    long sysDataId = c.getLong(2);

                    ContentValues values = new ContentValues();
                    // Transitions are -1 to 2 and 0 to 1; rows in any other state are neither
                    // updated nor reported.
                    if (alreadyRegistered == -1) {
                        values.put("registered", 2);
                    } else if (alreadyRegistered == 0) {
                        values.put("registered", 1);
                    } else {
                        continue;
                    }
                    values.put("uid", uid);
                    if (!PhoneUtils.isBlank(countryPrefix)) {
                        values.put("country_iso", countryPrefix);
                    }
                    if(!PhoneUtils.isBlank(userPhotoUri)) {
                        values.put("user_photo_uri", userPhotoUri);
                    }
                    if (!PhoneUtils.isBlank(nickname)) {
                        values.put("nickname", nickname);
                        values.put("nick_pinyin", PhoneUtils.toPinyin(nickname, PhoneUtils.getRegistry()));
                    }

                    // For the uid AvatarUtils.isUserUid accepts, contact_name comes from
                    // Constants.systemContact, and phonetic_name is built from its nickname rather
                    // than its contact name.
                    if (AvatarUtils.isUserUid(uid)) {
                        values.put("contact_name", Constants.systemContact.getContactName());
                        values.put("phonetic_name", PhoneUtils.toPinyin(Constants.systemContact.getNickname(), PhoneUtils.getRegistry()));
                    }
                    String selectionArgs[] = {
                            String.valueOf(id)
                    };
                    int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, "_id=?", selectionArgs);
                    logger.debug("markPhoneRegistered " + phone + " as registered, uid " +
                            uid + " countryPrefix " + countryPrefix
                            + " , updated " + itc + " " + values);
                    // Only rows whose update reported a real change add their sys_data_id to the
                    // result.
                    if (itc != 9999 && itc > 0) {
                        result.add(sysDataId);
                    }
                }
            }
            return result;
        } finally {
            closeCursor(cur);
            closeCursor(c);
        }

    }

    /**
     * Sets user_photo_uri on every contact row with this uid, and contact_photo_uri as well for
     * the uid isUserUid accepts. A zero uid or blank uri throws before any write; the result is
     * the changed-row count, with 9999 mapped to 0.
     */
    public static synchronized int updateUserPhotoUri(int uid, String photoUri) {
        if (uid == 0 || PhoneUtils.isBlank(photoUri)) {
            throw new IllegalArgumentException("updateUserPhotoUri wrong parameter  " + uid + " " + photoUri);
        }
        Context ctx = BaseContext.getApplication();

        ContentValues values = new ContentValues();
        values.put("user_photo_uri", photoUri);
        if (AvatarUtils.isUserUid(uid)) {
			values.put("contact_photo_uri", photoUri);
        }
        String where = "uid" + "=?";
        String[] selectionArgs = {String.valueOf(uid)};

        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        if (itc == 9999) {
            itc = 0;
        }
        logger.debug("update contact userPhotoUri " + uid + " " + photoUri + " " + itc);
        return itc;
    }

    /**
     * Returns the same three flags as AccountStore.updateNickname, but compares against the
     * MeetupProvider users row for this uid. A changed non-blank nickname goes to followers, along
     * with reg_status when that also changed, and then with nick_pinyin to contacts; succeed
     * reflects only the contacts update.
     */
    public static synchronized HashMap<String, Boolean> updateUserProfile(int uid, int regStatus,
                                                String newNickname, String photoTokenId)
	{
        Context ctx = BaseContext.getApplication();
        final HashMap<String, Boolean> map = new HashMap<String, Boolean>(2);//约定key的含义，
        map.put("succeed", false);
        map.put("toDownload", false);
        map.put("nickUpdated", false);

        String selection = "uid IN ('" + uid + "')";
        String want = "uid IN ('" + uid + "')";
        Cursor cur = ctx.getContentResolver().query(
                MeetupProvider.usersUri,
                null, null, new String[]{selection, want}, null);

        logger.debug("updateUserProfile " + uid + " " + regStatus + " " + cur.getCount());
        try {
            if (cur.moveToFirst()) {
                String oldNickname = cur.getString(3);
                String oldPhoto = cur.getString(4);
                // Registration status is read by position from column 9, next to nickname at 3 and
                // photo at 4.
                int oldRegStatus = cur.getInt(9);

                if (AvatarUtils.isNotSubstring(oldPhoto, photoTokenId)) {
                    map.put("toDownload", true);
                }
                if (!PhoneUtils.equalsNullSafe(newNickname, oldNickname)) {
                    map.put("nickUpdated", true);
                }

                ContentValues values = new ContentValues();
                if (regStatus != oldRegStatus) {
                    values.put("reg_status", regStatus);
                }

                int i = 0;
                int j = 0;
                int k = 0;
                if (!PhoneUtils.isBlank(newNickname) && !PhoneUtils.equalsNullSafe(newNickname, oldNickname)) {
                    values.put("nickname", newNickname);
                    i = ctx.getContentResolver().update(MeetupProvider.followersUri, values, "uid=?", new String[]{String.valueOf(uid)});
                    // The followers update has already run; removing reg_status leaves only
                    // nickname and nick_pinyin for the contacts update.
                    values.remove("reg_status");
                    values.put("nick_pinyin", PhoneUtils.toPinyin(newNickname, PhoneUtils.getRegistry()));
                    j = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, "uid=?", new String[]{String.valueOf(uid)});
                    map.put("succeed", (j > 0 && j != 9999));
                }
                // After the nickname branch reg_status is gone from values, so this second
                // followers update runs only when the nickname was blank or unchanged but
                // regStatus differed; otherwise k reuses i, which is 0 when nothing was written.
                k = values.containsKey("reg_status")
                        ? ctx.getContentResolver().update(MeetupProvider.followersUri, values, "uid=?", new String[]{String.valueOf(uid)})
                        : i;
                logger.debug("updateUserProfile: " + uid +
                        " nickname: " + newNickname + " " + oldNickname + " photoServerInfo: " + photoTokenId + " "
                        + oldPhoto + " " + map + " " + values + " " + k + " " + j);
            } else {
                // With no users row nothing is written, and the flags only reflect whether the
                // inputs are non-blank.
                if (!PhoneUtils.isBlank(photoTokenId)) {
                    map.put("toDownload", true);
                }
                if (!PhoneUtils.isBlank(newNickname)) {
                    map.put("nickUpdated", true);
                }
            }
            return map;
        } finally {
            closeCursor(cur);
        }
    }

    /**
     * Sets registered to 2 on the contact with this _id; true only when a row really changed.
     */
    public static boolean markContactNotified(long id) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("registered", 2);
		String where = "_id" + "=?";
        String[] selectionArgs = {
                Long.toString(id)
        };
        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        logger.debug("markNewlyNotified " + id + " " + itc);
        return itc > 0 && itc != 9999;
    }
    /**
     * Matches the stored phone string exactly, so the same number in another format matches no
     * row.
     */
    public static boolean markPhoneInvited(String phone) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("invited", 1);
        String where = "phone" + "=?";
        String[] selectionArgs = {
                phone
        };
        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        logger.debug("markPhoneInvited " + phone + " " + itc);
        return itc > 0 && itc != 9999;
    }

    /**
     * Update contact's country iso code based on country code prefix
     * Note that there are multiple iso for 1 calling code
     *
     * @return <code>true</code> if successful.
     */
    public static boolean updateCountryIso(String contactLookupUri, String countryPrefix, String countryIso) {
        Context ctx = BaseContext.getApplication();
        ContentValues values = new ContentValues();
        values.put("country_iso", countryIso);

        String where = "contact_lookup_uri" + "=? AND " + "phone" + " LIKE ?";
        String[] selectionArgs = {
                contactLookupUri,
                "%" + countryPrefix
        };

        // Both the lookup URI and the phone pattern must match for a row to change.
        int itc = ctx.getContentResolver().update(ContactProvider.CONTACTS_URI, values, where, selectionArgs);
        logger.debug("update contact country prefix " + countryPrefix + " " + contactLookupUri + " " + countryIso + " " + itc);
        return itc >= 1 && itc != 9999;
    }
}
