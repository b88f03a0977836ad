package cc.alnerex.service.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtmManagerTest {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    private RtmClient peer(String id) throws Exception {
        RtmClient client = RtmClient.createInstance(RuntimeEnvironment.getApplication(), "app",
                new RtmClientListener() {
                    @Override
                    public void onConnectionStateChanged(int state, int reason) {
                    }

                    @Override
                    public void onMessageReceived(RtmMessage message, String peerId) {
                        received.add(peerId + ":" + message.getText());
                    }
                });
        final CountDownLatch in = new CountDownLatch(1);
        client.login(id, "token", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                in.countDown();
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
            }
        });
        assertTrue(in.await(5, TimeUnit.SECONDS));
        return client;
    }

    @Test
    public void messagesReachTheLoggedInPeerAndWaitForAnOfflineOneOnlyWhenAsked() throws Exception {
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        free.close();
        RtmManager manager = RtmManager.getInstance(RuntimeEnvironment.getApplication(), "app", null);
        manager.login("1001", "ticket");
        RtmClient bob = peer("1002");

        // login is asynchronous: retry until the manager's first message gets through
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            manager.sendCommand("1002", "hello");
            Thread.sleep(100);
        }
        assertEquals("1001:hello", received.poll(5, TimeUnit.SECONDS));
        received.clear();

        bob.logout(null);
        manager.sendCommand("1002", "lost");
        manager.sendMessage("1002", "kept");
        Thread.sleep(300);
        peer("1002");
        assertEquals("1001:kept", received.poll(5, TimeUnit.SECONDS));
        assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));
    }
}
