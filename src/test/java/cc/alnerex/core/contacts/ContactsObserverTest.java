package cc.alnerex.core.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.StoresTest;
import cc.alnerex.push.AppServices;
import cc.alnerex.push.Peer;
import cc.alnerex.stubs.apiserver.SignUps;
import cc.alnerex.stubs.sigserver.SignalServer;
import cc.alnerex.ui.contact.ActivityContact;

import com.chat.protocol.packet.Response;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The contact sync: the phone book's phone rows mirrored into the local contacts and uploaded
 * through the link, with the registered state that the signalling server's answer and its
 * registered-buddy notices give them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsObserverTest {

    /** The phone's contacts provider, holding phone rows only (which a phone lookup reads too). */
    public static class PhoneBook extends ContentProvider {
        private final TreeMap<Long, ContentValues> phones = new TreeMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // a phone lookup gives the rows with that number, compared loosely (one ends with the other)
            String number = uri.getPathSegments().contains("phone_lookup") ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
            for (ContentValues row : phones.values()) {
                String digits = row.getAsString(Phone.NUMBER).replaceAll("\\D", "");
                if (number != null && !number.endsWith(digits) && !digits.endsWith(number)) {
                    continue;
                }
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

    private final SignUps api = new SignUps();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private SignalServer server;
    private AppServices services;
    private ContentResolver resolver;

    /** Signed in on the servers; the phone book empty. */
    @Before
    public void setUp() throws Exception {
        services = new AppServices();
        StoresTest.signIn(app);
        Field single = AppProcContext.class.getDeclaredField("mInstance");
        single.setAccessible(true);
        single.set(null, null);
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        }
        api.start(0);
        System.setProperty("alnerex.server", "127.0.0.1:" + api.port());
        server = new SignalServer(api);
        server.start();
        Object[] me = api.signUp("+15550000005");
        AppPrefs.getInstance().saveUserInfo((Integer) me[0], "+15550000005", (String) me[1], "+1", "US");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();
    }

    /** The daemon (whose ServiceClient syncs the contacts and registers the sync) and the link, logged in. */
    private void start() throws Exception {
        host.grantPermissions(Manifest.permission.READ_CONTACTS);
        services.start(app);
    }

    @After
    public void tearDown() throws Exception {
        AppProcContext.getInstance().getBKInterface().getSessionService().shutdown();
        services.bk.onDestroy();
        server.stop();
        api.stop();
        services.close();
    }

    @Test
    public void phoneBookIsMirroredWithTheRegisteredState() throws Exception {
        api.signUp("+15550000008");
        addPhone("Bob", "+1 555-000-0008");
        start();
        // the phone book is uploaded once the link is up; the server says Bob's number is registered
        until(() -> mirror().equals(Arrays.asList("Bob +15550000008 2")));

        // a number added later is uploaded too: Ann's first login brings the new-friend notice
        Uri ann = addPhone("Ann", "+1 555-000-0007");
        assertEquals(Arrays.asList("Bob +15550000008 2", "Ann +15550000007 -1"), mirror());
        until(AccountStore::isContactsUploaded);
        Object[] annUser = api.signUp("+15550000007");
        Peer peer = new Peer((Integer) annUser[0]);
        peer.call(new Peer.Login((Integer) annUser[0], (String) annUser[1]), Response.class);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(notices).getNotification(30005) != null);
        assertEquals("Ann joined Alnerex", shadowOf(notices).getNotification(30005).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann +15550000007 2", mirror().get(1));
        peer.rtm.logout(null);

        // renamed in the phone book: the mirror follows and keeps the state; removed: gone
        ContentValues renamed = new ContentValues();
        renamed.put(Phone.DISPLAY_NAME, "Annie");
        resolver.update(ann, renamed, null, null);
        resolver.delete(ContentUris.withAppendedId(Phone.CONTENT_URI, 1), null, null);
        assertEquals(Arrays.asList("Annie +15550000007 2"), mirror());
    }

    @Test
    public void changesWaitWhileHeldAndSyncWhenReleased() throws Exception {
        start();
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        ui.setMeetupActive(1, true);
        ui.setMeetupActive(2, true);
        addPhone("Ann", "+15550000007");
        assertTrue(mirror().isEmpty());
        ui.setMeetupActive(1, false);
        assertTrue(mirror().isEmpty());
        ui.setMeetupActive(2, false);
        assertEquals(Arrays.asList("Ann +15550000007 -1"), mirror());
    }

    @Test
    public void thePickerListsThePhoneBooksContacts() throws Exception {
        start();
        addPhone("Ann", "+1 555-000-0007");
        addPhone("Bob", "+1 555-000-0008");
        mirror();
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ListView list = Robolectric.buildActivity(ActivityContact.class).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
    }

    private void until(Callable<Boolean> done) throws Exception {
        services.until(done);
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
