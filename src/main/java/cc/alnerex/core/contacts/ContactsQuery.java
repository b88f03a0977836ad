package cc.alnerex.core.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.util.ArrayMap;

import cc.alnerex.core.BaseContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's own contacts provider: the owner's profile, the name and photo saved for a
 * number, and the phone rows of one contact.
 */
public class ContactsQuery {

    /**
     * The phone-row columns that the pickers read: _id, sort_key, data1, display_name,
     * photo_thumb_uri, contact_id and lookup.
     */
    static final String[] PHONE_PROJECTION = { Phone._ID, Phone.SORT_KEY_PRIMARY, Phone.NUMBER,
            Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.CONTACT_ID, Phone.LOOKUP_KEY };

    /**
     * @return the display name saved for this number, or null when no contact has it
     */
    public static String getContactName(Context context, String phone) {
        return lookupNumber(context, phone, PhoneLookup.DISPLAY_NAME);
    }

    /**
     * @return the thumbnail photo uri of the contact with this number, or null
     */
    public static String getContactPhotoUri(Context context, String phone) {
        return lookupNumber(context, phone, PhoneLookup.PHOTO_THUMBNAIL_URI);
    }

    /**
     * The rows of the device owner's profile, each as column name to value.
     */
    public static List<ArrayMap<String, Object>> queryUserProfile() {
        List<ArrayMap<String, Object>> rows = new ArrayList<ArrayMap<String, Object>>();
        Cursor cursor = BaseContext.getApplication().getContentResolver().query(
                ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return rows;
        }
        try {
            while (cursor.moveToNext()) {
                ArrayMap<String, Object> row = new ArrayMap<String, Object>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i),
                            cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i) : cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The phone rows (PHONE_PROJECTION) of the contact that a contact uri names, as the contact
     * screens get it back from the system's contact editor. The caller closes the cursor.
     *
     * @return null when the uri names no contact
     */
    public static Cursor queryContactPhones(Context context, Uri contactUri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor contact = resolver.query(contactUri, null, null, null, null);
        if (contact == null) {
            return null;
        }
        String contactId;
        try {
            if (!contact.moveToFirst()) {
                return null;
            }
            // A raw contact uri carries contact_id, a contact uri its own _id.
            int index = contact.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            contactId = contact.getString(index >= 0 ? index : contact.getColumnIndex(ContactsContract.Contacts._ID));
        } finally {
            contact.close();
        }
        return queryPhones(context, Phone.CONTACT_ID + "=?", new String[] { contactId });
    }

    /**
     * Phone rows of the whole phone book (selection null) or of a part of it.
     */
    static Cursor queryPhones(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, selection,
                selectionArgs, Phone._ID + " ASC");
    }

    private static String lookupNumber(Context context, String phone, String column) {
        if (phone == null || phone.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
