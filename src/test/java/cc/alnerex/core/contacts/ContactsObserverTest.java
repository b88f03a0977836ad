package cc.alnerex.core.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.StoresTest;
import cc.alnerex.service.BKService;
import cc.alnerex.ui.contact.ActivityContact;
import cc.alnerex.util.AvatarUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The contact sync: the phone book's phone rows mirrored into the local contacts, with the
 * registered state that the server's registered-buddy notices give them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsObserverTest {

    /** The phone's contacts provider, holding phone rows only. */
    public static class PhoneBook extends ContentProvider {
        private final TreeMap<Long, ContentValues> phones = new TreeMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : phones.values()) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = phones.isEmpty() ? 1 : phones.lastKey() + 1;
            values.put(Phone._ID, id);
            values.put(Phone.CONTACT_ID, id);
            values.put(Phone.LOOKUP_KEY, "key" + id);
            phones.put(id, values);
            changed();
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            phones.get(ContentUris.parseId(uri)).putAll(values);
            changed();
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            phones.remove(ContentUris.parseId(uri));
            changed();
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private void changed() {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    private ContentResolver resolver;
    private ContactsObserver observer;

    @Before
    public void setUp() throws Exception {
        StoresTest.signIn(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // as ServiceClient.init registers it
        observer = new ContactsObserver(new Handler(), null, null);
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Test
    public void phoneBookIsMirroredWithTheRegisteredState() {
        AccountStore.setContactsUploaded(true, new String[] { "US", "1" });
        Uri ann = addPhone("Ann", "+1 555-000-0007");
        addPhone("Bob", "+1 555-000-0008");
        assertEquals(Arrays.asList("Ann +15550000007 -1", "Bob +15550000008 -1"), mirror());
        // new numbers are to be uploaded again
        assertFalse(AccountStore.isContactsUploaded());

        // the server says Ann's number is registered, as NotificationThread.onContactRegistered
        // matches it; the rest are then known to be not registered
        String[] profile = AccountStore.getContactsCountryInfo();
        if (profile[0] == null) {
            profile = AvatarUtils.getAccountNames();
        }
        List<Long> matched = ContactStore.registerMatchingPhones(PhoneNumberUtil.getInstance(),
                new Phonenumber.PhoneNumber(), "+15550000007", profile, AvatarUtils.getFormattedNumber(profile[0]), 42);
        assertEquals(Arrays.asList(1L), matched);
        assertEquals(1, ContactStore.markNotRegistered());
        assertEquals(Arrays.asList("Ann +15550000007 2", "Bob +15550000008 0"), mirror());

        // renamed in the phone book: the mirror follows and keeps the state; removed: gone
        ContentValues renamed = new ContentValues();
        renamed.put(Phone.DISPLAY_NAME, "Annie");
        resolver.update(ann, renamed, null, null);
        resolver.delete(ContentUris.withAppendedId(Phone.CONTENT_URI, 2), null, null);
        assertEquals(Arrays.asList("Annie +15550000007 2"), mirror());
    }

    @Test
    public void changesWaitWhileHeldAndSyncWhenReleased() {
        observer.setStatus(1, true);
        observer.setStatus(2, true);
        addPhone("Ann", "+15550000007");
        assertTrue(mirror().isEmpty());
        observer.setStatus(1, false);
        assertTrue(mirror().isEmpty());
        observer.setStatus(2, false);
        assertEquals(Arrays.asList("Ann +15550000007 -1"), mirror());
    }

    @Test
    public void thePickerListsThePhoneBooksContacts() {
        addPhone("Ann", "+1 555-000-0007");
        addPhone("Bob", "+1 555-000-0008");
        mirror();
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        host.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), BKService.class));
        ListView list = Robolectric.buildActivity(ActivityContact.class).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
    }

    private Uri addPhone(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.SORT_KEY_PRIMARY, name);
        return resolver.insert(Phone.CONTENT_URI, values);
    }

    /** "name phone registered" of each local contact, after the observer has run. */
    private List<String> mirror() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        Cursor c = ContactStore.queryContacts(new String[] { "contact_name", "phone", "registered" });
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
        }
        c.close();
        return rows;
    }
}
