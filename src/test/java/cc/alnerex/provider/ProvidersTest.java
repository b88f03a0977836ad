package cc.alnerex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.BaseContext;
import cc.alnerex.provider.database.DatabaseFactory;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four providers over alnerex.db, used the way the stores and screens use them, for a
 * signed-in user (uid 5).
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private ContentResolver resolver;

    @Before
    public void signIn() throws Exception {
        // each test has a new application and data directory: drop the per-process singletons
        resetStatic(DatabaseFactory.class, "helper");
        resetStatic(AppPrefs.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        BaseContext.setApplication(app);
        AppPrefs.getInstance().saveUserInfo(5, "+15550000005", "ticket", "+1", "US");
        resolver = app.getContentResolver();
    }

    @Test
    public void accountRowOfTheSignedInUserIsStoredAndReadBack() {
        ContentValues values = new ContentValues();
        values.put("nickname", "Ann");
        values.put("balance", 250);
        Uri row = resolver.insert(AccountProvider.ACCOUNTS_URI, values);

        // the item uri, as AccountProvider.ACCOUNT_ID_URI + id
        Cursor c = resolver.query(ContentUris.withAppendedId(AccountProvider.ACCOUNTS_URI, ContentUris.parseId(row)),
                new String[] { "nickname", "balance", "account_uid" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann", c.getString(0));
        assertEquals(250, c.getInt(1));
        assertEquals(5, c.getInt(2));
        c.close();

        // another user signs in: the row is not theirs
        AppPrefs.getInstance().saveUserInfo(6, "+15550000006", "ticket", "+1", "US");
        c = resolver.query(AccountProvider.ACCOUNTS_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void meetupWithFollowersAndSessionIsListedAsTheHomeListReadsIt() {
        insertMeetup("m1", 100L);
        insertMeetup("m2", 50L);
        insertFollower("m1", 7, -11);
        insertFollower("m1", 8, -11);
        insertFollower("m1", 9, -13); // left the meetup: not shown
        ContentValues session = new ContentValues();
        session.put("session_id", "s1");
        session.put("meetup_id", "m1");
        session.put("rep_id", "m1");
        session.put("creator", "7");
        session.put("members", "5,7");
        session.put("status", 1);
        session.put("create_time", 300L);
        session.put("end_time", 0L);
        resolver.insert(MeetupProvider.sessionsUri, session);

        Cursor home = resolver.query(MeetupProvider.meetupsUri, new String[] { "meetup_id", "last_event_time" },
                "meetup_id=rep_id AND status<>1", new String[0], "favourite DESC, last_event_time DESC LIMIT 0, 20");
        assertEquals(2, home.getCount());
        home.moveToFirst();
        assertEquals("m1", home.getString(0));
        assertEquals(300L, home.getLong(1)); // moved on by the session
        home.close();

        Cursor followers = resolver.query(MeetupProvider.followersUri, new String[] { "uid" },
                "meetup_id IN ('m1') AND status>=-12", null, "uid");
        assertEquals(2, followers.getCount());
        followers.close();

        Cursor active = resolver.query(MeetupProvider.sessionsUri, new String[] { "session_id" },
                "meetup_id IN ('m1') AND status=?", new String[] { "1" }, null);
        assertTrue(active.moveToFirst());
        assertEquals("s1", active.getString(0));
        active.close();
    }

    @Test
    public void messagesAreStoredAndPagedNewestFirst() {
        insertMeetup("m1", 0L);
        for (int i = 1; i <= 5; i++) {
            ContentValues m = new ContentValues();
            m.put("message_id", i);
            m.put("meetup_id", "m1");
            m.put("rep_id", "m1");
            m.put("server_time", 1000L + i);
            m.put("sender", 7);
            m.put("type", 1);
            m.put("body", "hello " + i);
            m.put("status", 10);
            resolver.insert(MessageProvider.messagesUri, m);
        }

        Cursor meetup = resolver.query(MeetupProvider.meetupsUri, new String[] { "last_event_time" }, null, null, null);
        meetup.moveToFirst();
        assertEquals(1005L, meetup.getLong(0)); // moved on by each new message
        meetup.close();

        // the chat history: (rep id, older than, page size); 0 means no upper bound
        assertEquals(listOf("hello 5", "hello 4"), bodies(resolver.query(MeetupProvider.eventsUri, null, null,
                new String[] { "m1", "0", "2" }, null)));
        assertEquals(listOf("hello 3", "hello 2"), bodies(resolver.query(MeetupProvider.eventsUri, null, null,
                new String[] { "m1", "1004", "2" }, null)));
    }

    @Test
    public void contactsAreMirroredWithTheirRegisteredState() {
        assertTrue(ContentUris.parseId(insertContact(11L, "+15550000011")) > 0);
        insertContact(12L, "+15550000012");
        // the same number again is ignored, as the provider reports with row id -1
        assertEquals(-1L, ContentUris.parseId(insertContact(13L, "+15550000011")));

        // the server reports the first number registered (0 or -1 becomes 1 or 2), the rest not
        ContentValues registered = new ContentValues();
        registered.put("registered", 2);
        registered.put("uid", 42);
        assertEquals(1, resolver.update(ContactProvider.CONTACTS_URI, registered, "phone=?",
                new String[] { "+15550000011" }));
        ContentValues notRegistered = new ContentValues();
        notRegistered.put("registered", 0);
        resolver.update(ContactProvider.CONTACTS_URI, notRegistered, "registered=?", new String[] { "-1" });

        Cursor c = resolver.query(ContactProvider.CONTACTS_URI, new String[] { "sys_data_id", "registered", "uid" },
                null, null, "sys_data_id ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(1));
        assertEquals(42, c.getInt(2));
        c.moveToNext();
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void triggersMarkEndedSessionsAndUnhideOnlyTheMeetupWithNews() {
        insertMeetup("m1", 10L);
        insertMeetup("m2", 10L);
        ContentValues hidden = new ContentValues();
        hidden.put("status", 1);
        resolver.update(MeetupProvider.meetupsUri, hidden, null, null);

        ContentValues session = new ContentValues();
        session.put("session_id", "s1");
        session.put("meetup_id", "m1");
        session.put("rep_id", "m1");
        session.put("creator", "5");
        session.put("status", 1);
        session.put("create_time", 20L);
        session.put("end_time", 0L);
        resolver.insert(MeetupProvider.sessionsUri, session);

        ContentValues ended = new ContentValues();
        ended.put("status", -1);
        ended.put("end_time", 30L);
        resolver.update(MeetupProvider.sessionsUri, ended, "session_id=?", new String[] { "s1" });

        // the session's marker message (type 99, hidden from message queries) is ended
        Cursor marker = resolver.query(MeetupProvider.eventsUri, null, null, new String[] { "m1", "0", "5" }, null);
        assertTrue(marker.moveToFirst());
        assertEquals(99, marker.getInt(marker.getColumnIndex("type")));
        assertEquals(-1, marker.getInt(marker.getColumnIndex("status")));
        marker.close();
        Cursor messages = resolver.query(MessageProvider.messagesUri, null, null, null, null);
        assertEquals(0, messages.getCount());
        messages.close();

        Cursor meetups = resolver.query(MeetupProvider.meetupsUri, new String[] { "meetup_id", "status", "last_event_time" },
                null, null, "meetup_id");
        meetups.moveToFirst();
        assertEquals(0, meetups.getInt(1)); // m1 had news and shows again
        assertEquals(30L, meetups.getLong(2));
        meetups.moveToNext();
        assertEquals(1, meetups.getInt(1)); // m2 stays hidden
        meetups.close();
    }

    @Test
    public void aDeleteWithAnOrSelectionKeepsToTheSignedInUsersRows() {
        insertMeetup("m1", 0L);
        insertMeetup("m2", 0L);
        AppPrefs.getInstance().saveUserInfo(6, "+15550000006", "ticket", "+1", "US");
        insertMeetup("m1", 0L);
        insertMeetup("m2", 0L);

        assertEquals(2, resolver.delete(MeetupProvider.meetupsUri, "meetup_id=? OR meetup_id=?",
                new String[] { "m1", "m2" }));

        AppPrefs.getInstance().saveUserInfo(5, "+15550000005", "ticket", "+1", "US");
        Cursor c = resolver.query(MeetupProvider.meetupsUri, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    private static void resetStatic(Class<?> clz, String name) throws Exception {
        Field field = clz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private void insertMeetup(String meetupId, long lastEventTime) {
        ContentValues values = new ContentValues();
        values.put("meetup_id", meetupId);
        values.put("rep_id", meetupId);
        values.put("creator", 5);
        values.put("create_time", lastEventTime);
        values.put("last_event_time", lastEventTime);
        resolver.insert(MeetupProvider.meetupsUri, values);
    }

    private void insertFollower(String meetupId, int uid, int status) {
        ContentValues values = new ContentValues();
        values.put("meetup_id", meetupId);
        values.put("rep_id", meetupId);
        values.put("uid", uid);
        values.put("phone", "+1555000000" + uid);
        values.put("status", status);
        resolver.insert(MeetupProvider.followersUri, values);
    }

    private Uri insertContact(long sysId, String phone) {
        ContentValues values = new ContentValues();
        values.put("sys_data_id", sysId);
        values.put("phone", phone);
        values.put("contact_name", phone);
        return resolver.insert(ContactProvider.CONTACTS_URI, values);
    }

    private static List<String> bodies(Cursor c) {
        List<String> bodies = new ArrayList<String>();
        while (c.moveToNext()) {
            bodies.add(c.getString(c.getColumnIndex("body")));
        }
        c.close();
        return bodies;
    }

    private static List<String> listOf(String... values) {
        List<String> list = new ArrayList<String>();
        for (String v : values) {
            list.add(v);
        }
        return list;
    }
}
