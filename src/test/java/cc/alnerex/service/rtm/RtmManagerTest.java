package cc.alnerex.service.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtmManagerTest {

    /** A peer that logs in under its own id and queues the texts it receives. */
    private static final class Peer implements RtmClientListener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final CountDownLatch connected = new CountDownLatch(1);

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            if (state == RtmClient.CONNECTION_STATE_CONNECTED) {
                connected.countDown();
            }
        }

        @Override
        public void onMessageReceived(RtmMessage message, String peerId) {
            received.add(peerId + ": " + message.getText());
        }

        void login(String id) throws Exception {
            RtmClient.createInstance(RuntimeEnvironment.getApplication(), "app", this).login(id, "token", null);
            assertTrue(connected.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void messagesWaitForAnOfflinePeerButCommandsDoNot() throws Exception {
        // a broker of this test's own, not one that another build on the machine runs
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("io.agora.rtm.port", String.valueOf(free.getLocalPort()));
        free.close();
        Peer self = new Peer();
        RtmManager manager = RtmManager.getInstance(RuntimeEnvironment.getApplication(), "app", self);
        manager.login("rtm-a", "token");
        assertTrue(self.connected.await(5, TimeUnit.SECONDS));

        manager.sendCommand("rtm-b", "command while offline");
        manager.sendMessage("rtm-b", "message while offline");
        Thread.sleep(300);

        Peer other = new Peer();
        other.login("rtm-b");
        manager.sendCommand("rtm-b", "command while online");

        assertEquals("rtm-a: message while offline", other.received.poll(5, TimeUnit.SECONDS));
        assertEquals("rtm-a: command while online", other.received.poll(5, TimeUnit.SECONDS));
        manager.logout();
    }
}
