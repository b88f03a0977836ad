package cc.alnerex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import cc.alnerex.account.AppPrefs;
import cc.alnerex.core.BaseContext;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.ui.chat.ChatEntry;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.util.JsonUtils;

import cc.alnerex.util.PhoneUtils;

import com.app.meetup.api.model.Meetup;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stores over alnerex.db, called as the services and screens call them, for a signed-in user
 * (uid 5, +1 555 000 0005).
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    static final int ME = 5;

    @Before
    public void signIn() throws Exception {
        signIn(RuntimeEnvironment.getApplication());
    }

    /** Each test has a new application and data directory: drop the per-process singletons. */
    public static void signIn(Application app) throws Exception {
        for (String[] field : new String[][] { { "cc.alnerex.provider.database.DatabaseFactory", "helper" },
                { "cc.alnerex.account.AppPrefs", "instance" } }) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        BaseContext.setApplication(app);
        AppPrefs.getInstance().saveUserInfo(ME, "+15550000005", "ticket", "+1", "US");
    }

    @Test
    public void accountValuesAreKeptPerAccount() throws Exception {
        // the first setter creates the row, the others update it
        assertTrue(AccountStore.setBalance(120));
        assertTrue(AccountStore.setNickname("Ann"));
        assertTrue(AccountStore.setContactsUploaded(true, new String[] { "US", "1" }));
        assertTrue(AccountStore.setSyncTime(777L));

        assertEquals(120, AccountStore.getBalance());
        assertEquals("Ann", AccountStore.getAccountInfo().getString("nickname"));
        assertTrue(AccountStore.isContactsUploaded());
        assertArrayEquals(new String[] { "US", "1" }, AccountStore.getContactsCountryInfo());
        assertEquals(777L, AccountStore.getSyncTime());
        Follower me = AccountStore.getMyself(AppPrefs.getInstance().getUserInfo());
        assertEquals(ME, me.getUid());
        assertEquals("Ann", me.getNickname());

        // new phone-book numbers: not uploaded any more, the country goes with it
        AccountStore.setContactsUploaded(false, null);
        assertFalse(AccountStore.isContactsUploaded());
        assertArrayEquals(new String[2], AccountStore.getContactsCountryInfo());

        // another account signed in on the device has values of its own
        AppPrefs.getInstance().saveUserInfo(6, "+15550000006", "ticket", "+1", "US");
        assertEquals(0, AccountStore.getBalance());
        assertNull(AccountStore.getAccountInfo().getString("nickname"));
        AccountStore.setBalance(9);
        AppPrefs.getInstance().saveUserInfo(ME, "+15550000005", "ticket", "+1", "US");
        assertEquals(120, AccountStore.getBalance());
    }

    @Test
    public void serverMeetupAndSessionShowOnTheHomeList() {
        // a meetup from the server, stored as the link's syncMeetup stores it
        Meetup meetup = JsonUtils.fromJson("{\"id\":\"m1\",\"status\":0,\"createdAt\":1000,\"members\":["
                + "{\"id\":5,\"pNum\":\"+15550000005\",\"nick\":\"Me\",\"status\":1,\"joinedAt\":1000},"
                + "{\"id\":7,\"pNum\":\"+15550000007\",\"nick\":\"Bob\",\"status\":1,\"joinedAt\":1000},"
                + "{\"id\":8,\"pNum\":\"+15550000008\",\"nick\":\"Cy\",\"status\":1,\"joinedAt\":1000}]}",
                Meetup.class);
        cc.alnerex.core.model.Meetup local = MeetupConverter.convertMeetup(ME, meetup, new ArrayList<Follower>(),
                new ArrayList<Follower>(), new HashMap<Integer, String>(), new HashMap<Integer, String>());
        assertNotNull(MeetupDataHelper.insertMeetupIfAbsent(local));
        MeetupDataHelper.saveSMeetupUsersToLocal(ME, meetup.getId(), meetup.getMembers());
        // a second sync of the same meetup updates it
        assertNull(MeetupDataHelper.insertMeetupIfAbsent(local));

        // a call in it, converted as the call thread converts a created session
        com.app.meetup.api.model.Session server = JsonUtils.fromJson("{\"id\":\"s1\",\"meetupId\":\"m1\","
                + "\"creator\":7,\"status\":1,\"channel\":42,\"created\":2000,\"started\":2100,"
                + "\"members\":[{\"uid\":7,\"status\":3,\"ct\":0},{\"uid\":5,\"status\":2,\"ct\":0},"
                + "{\"uid\":8,\"status\":1,\"ct\":0},{\"uid\":9,\"status\":2,\"ct\":1}]}",
                com.app.meetup.api.model.Session.class);
        Follower me = AccountStore.getMyself(AppPrefs.getInstance().getUserInfo());
        Participant[] members = MeetupConverter.toAppMembers(me, server);
        // the users in the call: 8 is only invited; 9 is unknown here and stands as a bare uid
        assertEquals(3, members.length);
        assertEquals("Bob", members[0].getNickname()); // found among the stored followers
        assertEquals(ME, members[1].getUid());
        assertEquals(9, members[2].getUid());
        assertNull(members[2].getPhoneNumber());
        MeetupDataHelper.addOrUpdateSession(new Session(server.getId(), server.getMeetupId(), server.getCreatorUid(),
                members, server.getStatus(), server.getCreated().getTime(), server.getStarted().getTime(),
                server.getChannelId()), null);

        List<MeetupCacheItem> home = MeetupDataHelper.getHomeMeetups(0, 40);
        assertEquals(1, home.size());
        MeetupCacheItem item = home.get(0);
        assertEquals("m1", item.getMeetup().getMeetupId());
        List<Integer> uids = new ArrayList<Integer>();
        for (User user : item.getFollowers()) {
            uids.add(user.getUid());
        }
        assertTrue(uids.containsAll(Arrays.asList(7, 8)));
        assertFalse(uids.contains(ME));
        Session active = item.getLastSession();
        assertEquals("s1", active.getSessionId());
        assertEquals(1, active.getStatus());
        // the chat reads the call with its members
        assertEquals(2, MeetupDataHelper.getSessionBySessionId(me, "s1").getMembers().length);

        // the call ends: the home list shows the ended session
        assertTrue(MeetupDataHelper.markSessionEnded("s1", 3000L));
        assertEquals(-1, MeetupDataHelper.getHomeMeetup("m1").getLastSession().getStatus());
    }

    @Test
    public void missedCallsAreCountedUntilSeen() {
        MeetupDataHelper.insertMeetupIfAbsent(new cc.alnerex.core.model.Meetup("m1", ME, true, 0L));
        Follower me = AccountStore.getMyself(AppPrefs.getInstance().getUserInfo());
        for (String id : new String[] { "s1", "s2" }) {
            MeetupDataHelper.addOrUpdateSession(new Session(id, "m1", 7, new Participant[] { new Participant(ME, me) },
                    1, 2000L, 0L, 42L), null);
            MeetupDataHelper.markSessionEnded(id, 2500L);
            // as the call thread marks a call that rang out unanswered
            MeetupDataHelper.updateSessionFlag(id, 1);
        }
        assertEquals(2, MeetupDataHelper.getHomeMeetup("m1").getNotificationCount("missed_call"));
        assertEquals(Integer.valueOf(2), MeetupDataHelper.getRepUnreadMissCalls().get("m1"));

        // the chat was opened
        assertEquals(2, MeetupDataHelper.markMissCallsConsumed("m1"));
        assertEquals(0, MeetupDataHelper.getHomeMeetup("m1").getNotificationCount("missed_call"));
        assertTrue(MeetupDataHelper.getRepUnreadMissCalls().isEmpty());
    }

    @Test
    public void messagesAreStoredPagedAndCountedUnread() {
        MeetupDataHelper.insertMeetupIfAbsent(new cc.alnerex.core.model.Meetup("m1", ME, true, 0L));
        // as the message thread stores arriving messages
        for (int i = 1; i <= 15; i++) {
            Message2 message = new Message2(i, null, "m1", 1000L + i, 7, 1, "hello " + i, 10);
            assertNull(MessageDao.queryMessage((long) i, false));
            MessageDao.insertMessage(message);
            assertTrue(message.getRowId() > 0);
        }
        assertEquals("hello 3", MessageDao.queryMessage(3L, false).getBody());

        // the chat reads pages of ten, oldest first within a page, going back in time
        Follower me = AccountStore.getMyself(AppPrefs.getInstance().getUserInfo());
        List<ChatEntry> page = MeetupDataHelper.getMeetupHistory(me, "m1", false, 0L, 10);
        assertEquals(10, page.size());
        assertEquals("hello 6", ((Message2) page.get(0).getPayload()).getBody());
        assertEquals("hello 15", ((Message2) page.get(9).getPayload()).getBody());
        long before = ((Message2) page.get(0).getPayload()).getServerTime();
        page = MeetupDataHelper.getMeetupHistory(me, "m1", false, before, 10);
        assertEquals(5, page.size());
        assertEquals("hello 1", ((Message2) page.get(0).getPayload()).getBody());

        // unread bookkeeping as the call thread keeps it, read by the home list
        ContentValues values = new ContentValues();
        values.put("headId", 15);
        values.put("unread_count", 3);
        MeetupDataHelper.updateUnreadCount("m1", values);
        assertEquals(3, MeetupDataHelper.getHomeMeetup("m1").getNotificationCount("unRead_message"));
        assertEquals(15L, MeetupDataHelper.getUnreadInfosByRep("m1").get("m1").getLong("headId"));
        MeetupDataHelper.clearUnreadCount("m1");
        assertEquals(0, MeetupDataHelper.getHomeMeetup("m1").getNotificationCount("unRead_message"));
        assertEquals("hello 15", MessageDao.queryLatestByRepId("'m1'").get("m1").getBody());
    }

    @Test
    public void callMessagesAreGroupedUnderTheEndedCallInTheChat() {
        MeetupDataHelper.insertMeetupIfAbsent(new cc.alnerex.core.model.Meetup("m1", ME, true, 0L));
        Follower me = AccountStore.getMyself(AppPrefs.getInstance().getUserInfo());
        MessageDao.insertMessage(new Message2(1, null, "m1", 1001L, 7, 1, "before", 10));
        MeetupDataHelper.addOrUpdateSession(new Session("s1", "m1", 7, new Participant[] { new Participant(ME, me) },
                1, 2000L, 2000L, 42L), null);
        // as the message thread stores a message during the call: it takes the call's session id
        Message2 during = new Message2(2, null, "m1", 2050L, 7, 1, "during", 10);
        during.setSessionId(MeetupDataHelper.getActiveSession(me, "m1").getSessionId());
        MessageDao.insertMessage(during);
        // the call goes on in the chat as its own messages
        assertEquals(Arrays.asList("before", "during"), bodies(MeetupDataHelper.getMeetupHistory(me, "m1", false, 0L, 10)));

        MeetupDataHelper.markSessionEnded("s1", 3000L);
        MessageDao.insertMessage(new Message2(3, null, "m1", 3001L, 7, 1, "after", 10));
        List<ChatEntry> history = MeetupDataHelper.getMeetupHistory(me, "m1", false, 0L, 10);
        assertEquals(Arrays.asList("before", "s1", "after"), bodies(history));
        assertEquals(1, ((cc.alnerex.ui.chat.ChatEntryGroup) history.get(1)).getGroupId()); // its message count
        assertNull(MeetupDataHelper.getActiveSession(me, "m1"));
        assertEquals("s1", MeetupDataHelper.getLatestEndedSessionByMeetup(me, "m1").getSessionId());
    }

    @Test
    public void pickedPhoneBookContactNamesTheMemberWithThatNumber() {
        AppPrefs.getInstance().saveUserInfo(ME, "+12015550105", "ticket", "+1", "US");
        Meetup meetup = JsonUtils.fromJson("{\"id\":\"m1\",\"status\":0,\"createdAt\":1000,\"members\":["
                + "{\"id\":7,\"pNum\":\"+12015550107\",\"nick\":\"Bob\",\"status\":1,\"joinedAt\":1000}]}",
                Meetup.class);
        MeetupDataHelper.insertMeetupIfAbsent(new cc.alnerex.core.model.Meetup("m1", ME, true, 0L));
        MeetupDataHelper.saveSMeetupUsersToLocal(ME, "m1", meetup.getMembers());

        // as the contact screen hands on a picked number it does not know a user for
        for (String[] pick : new String[][] { { "(201) 555-0107", "Robert" }, { "2015550105", "Me at home" } }) {
            ContentValues contact = new ContentValues();
            contact.put("contact_lookup_uri", "content://com.android.contacts/contacts/lookup/k/1");
            contact.put("contact_name", pick[1]);
            contact.put("uid", -99);
            MeetupDataHelper.updateUserContactInfo(-99, PhoneUtils.removeNonPhoneChars(pick[0]), new String[] { "US", "1" },
                    PhoneNumberUtil.getInstance(), new Phonenumber.PhoneNumber(), ME, "+12015550105", contact);
        }
        assertEquals("Robert", MeetupDataHelper.getFollowerByIdAndMeetup(7, "m1").getContactName());
        // the own number names the account
        assertEquals("Me at home", AccountStore.getAccountInfo().getString("contact_name"));
    }

    private static List<String> bodies(List<ChatEntry> entries) {
        List<String> bodies = new ArrayList<String>();
        for (ChatEntry entry : entries) {
            Object payload = entry.getPayload();
            bodies.add(payload instanceof Message2 ? ((Message2) payload).getBody() : ((Session) payload).getSessionId());
        }
        return bodies;
    }

    @Test
    public void pulledMessagesAreStoredOnceWithoutOwnOrActionMessages() {
        MeetupDataHelper.insertMeetupIfAbsent(new cc.alnerex.core.model.Meetup("m1", ME, true, 0L));
        MessageDao.insertMessage(new Message2(1, null, "m1", 1001L, 7, 1, "already here", 10));
        List<com.chat.protocol.packet.Message2> pulled = new ArrayList<com.chat.protocol.packet.Message2>();
        for (String json : new String[] {
                "{\"msgId\":1,\"from\":7,\"cType\":1,\"meetupId\":\"m1\",\"content\":\"already here\",\"timestamp\":1001}",
                "{\"msgId\":2,\"from\":5,\"cType\":1,\"meetupId\":\"m1\",\"content\":\"mine\",\"timestamp\":1002}",
                "{\"msgId\":3,\"from\":7,\"cType\":2,\"meetupId\":\"m1\",\"content\":\"{}\",\"timestamp\":1003}",
                "{\"msgId\":4,\"from\":7,\"cType\":1,\"meetupId\":\"m1\",\"sessionId\":\"s1\",\"content\":\"new\",\"timestamp\":1004}" }) {
            pulled.add(JsonUtils.fromJson(json, com.chat.protocol.packet.Message2.class));
        }

        assertEquals(Arrays.asList(3L, 4L), MessageDao.insertMessages(ME, pulled, "m1"));
        assertEquals(Arrays.asList(1L, 4L), MessageDao.queryMessageIds("'1','2','3','4'"));
        Message2 stored = MessageDao.queryMessage(4L, false);
        assertEquals("s1", stored.getSessionId());
        assertEquals(1004L, stored.getServerTime());
        assertEquals(1, MessageDao.countBySession("s1"));
    }
}
