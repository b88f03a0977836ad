package cc.alnerex.service.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.alnerex.core.AppCallback2;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.push.LinkBkCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Calls go through each hand-written proxy and arrive at the stub with their arguments in place. */
@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {

    /** Hides the local interface, so asInterface builds the proxy a remote caller would get. */
    private static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void linkManagerCarriesRequestsAndAnswers() throws Exception {
        final List<ActionRequest> sent = new ArrayList<ActionRequest>();
        final List<String> ended = new ArrayList<String>();
        ILinkManager.Stub stub = new ILinkManager.Stub() {
            public void send(ActionRequest request) {
                sent.add(request);
            }

            public int[] getLinkStats(String key) {
                return new int[]{1, key.length()};
            }

            public boolean isConnected() {
                return true;
            }

            public void shutdown() {
            }

            public void markSessionEnded(long time, String meetupId) {
                ended.add(time + " " + meetupId);
            }
        };
        ILinkManager proxy = ILinkManager.Stub.asInterface(remote(stub));

        proxy.send(new ActionRequest(7, 13, "payload").putString("meetupId", "m1"));
        proxy.markSessionEnded(42L, "m2");

        assertEquals(7, sent.get(0).getUiToken());
        assertEquals(13, sent.get(0).getType());
        assertEquals("payload", sent.get(0).getResp());
        assertEquals("m1", sent.get(0).getExtras().getString("meetupId"));
        assertEquals("42 m2", ended.get(0));
        assertArrayEquals(new int[]{1, 3}, proxy.getLinkStats("abc"));
        assertTrue(proxy.isConnected());
    }

    @Test
    public void linkEventsKeepTheirArgumentOrder() throws Exception {
        final List<String> calls = new ArrayList<String>();
        ILinkBkInterface.Stub stub = new ILinkBkInterface.Stub() {
            public void setState(int state) {
                calls.add("state " + state);
            }

            public void registerReceiver(LinkBkCallback receiver) {
                calls.add("register " + (receiver != null));
            }

            public void unregisterReceiver(LinkBkCallback receiver) {
            }

            public void addAlias(String uri) {
            }

            public void bindAlias(String uri, String nick) {
                calls.add("response " + uri + " " + nick);
            }

            public void deliverMessage(String uri) {
                calls.add("message " + uri);
            }

            public void deliverRequest(String uri) {
                calls.add("notice " + uri);
            }

            public void setEnabled(boolean enabled, int registrarId) {
                calls.add("network " + enabled + " " + registrarId);
            }

            public void setLevel(int level) {
            }
        };
        ILinkBkInterface proxy = ILinkBkInterface.Stub.asInterface(remote(stub));

        proxy.setState(-3);
        proxy.bindAlias("12", "{\"type\":4}");
        proxy.deliverMessage("{\"type\":1}");
        proxy.deliverRequest("{\"type\":2}");
        proxy.setEnabled(true, 4);
        proxy.registerReceiver(new LinkBkCallback.LinkBkCallbackStub() {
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
            }
        });

        assertEquals("state -3", calls.get(0));
        assertEquals("response 12 {\"type\":4}", calls.get(1));
        assertEquals("message {\"type\":1}", calls.get(2));
        assertEquals("notice {\"type\":2}", calls.get(3));
        assertEquals("network true 4", calls.get(4));
        assertEquals("register true", calls.get(5));
    }

    @Test
    public void appCallbackCarriesResultsAndEvents() throws Exception {
        final List<Object> got = new ArrayList<Object>();
        AppCallback2.Stub stub = new AppCallback2.Stub() {
            public void onObject(int type, ActionResult actionResult) {
                got.add(type);
                got.add(actionResult.getUiToken() + "/" + actionResult.getType() + "/" + actionResult.getResp());
            }

            public void onBytes(int type, byte[] bytes) {
                got.add(type);
                got.add(new String(bytes));
            }
        };
        AppCallback2 proxy = AppCallback2.Stub.asInterface(remote(stub));

        proxy.onObject(36865, new ActionResult(3, 6, "joined"));
        proxy.onBytes(32774, "s1".getBytes());

        assertEquals(36865, got.get(0));
        assertEquals("3/6/joined", got.get(1));
        assertEquals(32774, got.get(2));
        assertEquals("s1", got.get(3));
    }
}
