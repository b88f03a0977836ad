package cc.alnerex.service.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.ContactProvider;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.provider.StoresTest;
import cc.alnerex.push.LinkBkCallback;
import cc.alnerex.service.BKService;
import cc.alnerex.service.client.ServiceClient;

import com.chat.protocol.packet.ConnectionState;
import com.chat.protocol.packet.command.GetMessages;
import com.chat.protocol.packet.command.UploadContactHashes2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Results of the link that the daemon stores before the UI hears of them: pulled chat messages
 * (request 21), the contact upload (request 17) and the contacts found registered (17 and 16).
 * The link process is played by a callback that hands each command sent to the test, which
 * answers it as the server would.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredResultsTest {
    private MessageService link;
    private final LinkedBlockingQueue<JSONObject> commands = new LinkedBlockingQueue<JSONObject>();
    private final List<ActionResult> toUi = new ArrayList<ActionResult>();

    @Before
    public void connect() throws Exception {
        StoresTest.signIn(RuntimeEnvironment.getApplication());
        BKService bk = Robolectric.buildService(BKService.class).get();
        Field handler = BKService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        handler.set(bk, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 36865) {
                    toUi.add((ActionResult) msg.obj);
                }
            }
        });
        link = new ServiceClient(bk).getSessionService();
        link.start();
        while (!link.isReady()) {
            Thread.sleep(10);
        }
        link.onSessionUpdate(new LinkBkCallback.LinkBkCallbackStub() {
            public int startSession(String accId) {
                return 0;
            }

            public void stopSession() {
            }

            public void dispatchEvent(int code, String body, String accid) {
            }

            public void pushMessage(long groupId, String message) {
            }

            public void setBackground(boolean background) {
            }

            public String queryData(long cmdFlag, String params) {
                return null;
            }

            public void sendAction(long cmdFlag, String params) {
                try {
                    commands.add(new JSONObject(params));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        link.cutOutUser(ConnectionState.Connected.getCode());
    }

    @After
    public void stop() {
        link.stop();
    }

    @Test
    public void pulledMessagesAreStoredPageByPageAndTheChatToldWhichAreNew() throws Exception {
        // as CallServiceThread.pullMessage asks for the unread messages 1..52 of m1
        link.send(new ActionRequest(3, 21, new GetMessages("m1", 0, 52, 50)).putInt("pullType", 1)
                .putString("rep_id", "m1").putLong("readId", 0).putLong("headId", 52).putInt("size", 50)
                .putString("meetup_id", "m1"));
        JSONObject first = command("getMessages");
        assertEquals(0, first.getJSONObject("data").getLong("minId"));
        answer(first, "messages", messages(1, 50));
        ActionResult page1 = result(21);
        assertFalse(page1.getExtras().getBoolean("finish"));
        assertTrue(page1.getExtras().getString("newIds").startsWith("'1','2',"));

        // the next page starts after the last message stored
        JSONObject second = command("getMessages");
        assertEquals(50, second.getJSONObject("data").getLong("minId"));
        answer(second, "messages", messages(51, 52));
        ActionResult page2 = result(21);
        Bundle extras = page2.getExtras();
        assertTrue(extras.getBoolean("finish"));
        assertEquals(3, page2.getUiToken());
        assertEquals("'51','52'", extras.getString("newIds"));
        assertEquals("'s1'", extras.getString("newSessionIds"));
        assertEquals("m1", extras.getString("meetup_id"));
        assertEquals(3, MessageDao.queryMessageIdSet("'1','25','52'").size());
        assertEquals("message 52", MessageDao.queryMessage(52L, false).getBody());
    }

    @Test
    public void contactUploadMarksTheContactsUploadedWithTheirCountryAndTheRegisteredOnes() throws Exception {
        assertFalse(AccountStore.isContactsUploaded());
        addContact(1, "+15550000007");
        addContact(2, "+15550000008");
        // as CallServiceThread.uploadContacts sends the picked numbers
        UploadContactHashes2 upload = new UploadContactHashes2(new ArrayList<String>(Arrays.asList("+15550000007")), true);
        upload.putValue("countryInfo", new String[] { "US", "1" });
        link.send(new ActionRequest(4, 17, upload));
        answer(command("do_not_send_to_server"), "buddies", "[{\"uid\":7,\"pNum\":\"+15550000007\"}]");
        result(17);
        assertTrue(AccountStore.isContactsUploaded());
        assertArrayEquals(new String[] { "US", "1" }, AccountStore.getContactsCountryInfo());
        assertEquals(Arrays.asList("+15550000007 7", "+15550000008 0"), registeredUids());
        // as CallServiceThread.syncRegisteredContact asks again
        link.send(new ActionRequest(6, 16, null));
        answer(command("getRegisteredBuddies"), "registeredBuddies", "[{\"uid\":8,\"pNum\":\"+15550000008\"}]");
        result(16);
        assertEquals(Arrays.asList("+15550000007 7", "+15550000008 8"), registeredUids());

        // a failed upload leaves the flag as it was
        AccountStore.setContactsUploaded(false, null);
        link.send(new ActionRequest(5, 17, upload));
        JSONObject again = command("do_not_send_to_server");
        link.addSessionKey(again.getString("id"), "{\"id\":" + again.getLong("id") + ",\"type\":4,\"code\":500,\"success\":false}");
        result(17);
        assertFalse(AccountStore.isContactsUploaded());
    }

    @Test
    public void unreadBriefNamesTheMeetupsWithNews() throws Exception {
        // asked for as soon as the link is connected
        answer(command("getChangeBriefs"), "meetups", "[{\"id\":\"m1\"},{\"id\":\"m2\"}]");
        assertEquals(Arrays.asList("m1", "m2"), result(20).getExtras().getStringArrayList("meetupIds"));
    }

    private static void addContact(long sysId, String phone) {
        ContentValues values = new ContentValues();
        values.put("sys_data_id", sysId);
        values.put("phone", phone);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactProvider.CONTACTS_URI, values);
    }

    /** "phone uid" of each contact, uid 0 while not registered. */
    private static List<String> registeredUids() {
        List<String> rows = new ArrayList<String>();
        Cursor c = ContactStore.queryContacts(new String[] { "phone", "registered", "uid" });
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + (c.getInt(1) > 0 ? c.getInt(2) : 0));
        }
        c.close();
        return rows;
    }

    private JSONObject command(String name) throws Exception {
        while (true) {
            JSONObject command = commands.poll(5, TimeUnit.SECONDS);
            if (command == null || name.equals(command.getString("cmd"))) {
                return command;
            }
        }
    }

    private void answer(JSONObject command, String key, String json) {
        link.addSessionKey(String.valueOf(command.optLong("id")), "{\"id\":" + command.optLong("id") + ",\"type\":4,\"cmd\":\""
                + command.optString("cmd") + "\",\"code\":200,\"success\":true,\"timestamp\":5000,\"" + key + "\":" + json + "}");
    }

    private ActionResult result(int type) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActionResult result : toUi) {
                if (result.getType() == type) {
                    toUi.remove(result);
                    return result;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result of type " + type);
    }

    /** Messages from uid 7 in m1, the last one sent during call s1. */
    private static String messages(int from, int to) {
        StringBuilder sb = new StringBuilder("[");
        for (int id = from; id <= to; id++) {
            sb.append(id == from ? "" : ",").append("{\"msgId\":").append(id).append(",\"from\":7,\"cType\":1,")
                    .append("\"meetupId\":\"m1\",\"content\":\"message ").append(id).append("\",\"timestamp\":")
                    .append(1000 + id).append(id == to && to == 52 ? ",\"sessionId\":\"s1\"" : "").append("}");
        }
        return sb.append("]").toString();
    }
}
