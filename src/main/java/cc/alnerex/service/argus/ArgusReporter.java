package cc.alnerex.service.argus;

import android.content.Context;

import cc.alnerex.analytics.PacketSender;
import cc.alnerex.avatar.RomVendors;
import cc.alnerex.core.Constants;
import cc.alnerex.locale.LocaleManager;
import cc.alnerex.net.ServerConfig;
import cc.alnerex.service.client.ClientLifecycle;
import cc.alnerex.service.client.ServiceClient;
import cc.alnerex.util.PacketUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArgusReporter implements LocaleManager.LocaleChangeListener, ClientLifecycle {
	private static final Logger logger = LoggerFactory.getLogger(ArgusReporter.class);

	private Context context;
	private InetAddress address;
    private AuxThread worker;
    private DatagramSocket socket;
    ServiceClient client;

	public ArgusReporter(Context context, ServiceClient client) {
        this.context = context;
        this.client = client;
	}

	@Override
	public void onLocaleChanged() {
		// Pending data is synced and uploaded before resources are reloaded for the new locale.
		flush();
		Constants.loadResources();
	}

    public void sendPeriodicHeartbeat(int level) {
        // Heartbeat divisor: a pull happens on every 12th level on Xiaomi and every 6th elsewhere,
        // e.g. levels 0, 6 and 12 on other vendors.
        int count = RomVendors.Vendor.detect() == RomVendors.Vendor.XIAOMI ? 12 : 6;
        if (level % count == 0) {
            worker.pullSystemMessage();
        }
    }

    /**
     * Hands the payload to the worker thread; a null payload is ignored.
     * 
     * @param msg payload to upload.
     */
    public void enqueue(byte[] msg) {
        if (msg == null)
            return;

        worker.reportToArgus(msg);
    }

    public void resetAddress() {
        address = null;
    }

    /**
     * Sends the payload to an Argus host over UDP port 8000.
     *
     * @param msg payload to send
     */
    void sendPacket(byte[] msg) {
        // socket stays null when start failed to create it, and after stop. Payloads are then
        // dropped.
        if (socket == null) {
            logger.warn("socket for argus is null, ignore it " + msg.length);
            return;
        }

        // The resolved address is cached across sends. resetAddress clears it so the next send
        // resolves a host again.
        if (address == null) {
            boolean broken = false;
            int i = 0;
            do {
                try {
                    address = InetAddress.getByName(ServerConfig.host(PacketSender.hosts[i]));
                    broken = false;
                } catch (UnknownHostException e) {
                    logger.warn("unknown host for argus, ignore it " + e);

                    // Retries skip index 0. With 4 hosts, (0..9) % 3 + 1 yields 1, 2 or 3, so the
                    // first host is tried only on the first pass.
                    i = (int) (Math.random() * 10) % (PacketSender.hosts.length - 1) + 1;
                    broken = true;
                }
            } while (broken && i < PacketSender.hosts.length);
        }

        if (address != null) {
            byte[] data = PacketUtils.buildPacket(msg);
            DatagramPacket packet = new DatagramPacket(data, data.length, address, ServerConfig.port(8000));
            try {
                socket.send(packet);
                logger.debug("send " + packet + " " + data.length + " " + msg.length);
            } catch (IOException e) {
                // A failed send is only logged, and the packet is not retried.
                e.printStackTrace();
            }
        }
    }

	public void flush() {
        worker.syncLocalAndUpload();
	}

    public void requestHeartbeat() {
        worker.pullSystemMessage();
    }

	@Override
	public boolean isReady() {
		// Requires start to have created the worker. Ready only while the worker's status is 1.
		return worker.status == 1;
	}

    public void reportCrash() {
        worker.reportEventToArgus("app_crash".hashCode());
    }

    public void reportAlive() {
        worker.reportEventToArgus("alive".hashCode());
    }

    public void reportSignal() {
        worker.reportEventToArgus("sig_estb".hashCode());
        worker.reportEventToArgus("sig_brk".hashCode());
    }

    @Override
    public void start() {
        if (worker != null) {
            throw new IllegalStateException("Can not instantiate auxiliary thread!");
        }

        // Initialize DatagramSocket instance to send UDP over port 8000
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            logger.warn("failed to instantiate socket " + e);
        }

        worker = new AuxThread(context, this);
        worker.start(); // Initialize worker thread
        LocaleManager.getInstance().registerLocaleChangeListener(this);

        logger.debug(ArgusReporter.class.getSimpleName() + " is ready!");
    }

    @Override
    public void stop() {
        LocaleManager.getInstance().unregisterLocaleChangeListener(this);
        worker.exit(); // notify worker thread
        try {
            worker.join(); // wait worker thread to exit gracefully
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }

        worker = null; // destroy worker thread

        logger.debug(ArgusReporter.class.getSimpleName() + " stopped!");
    }

    @Override
    public void release() {
        logger.debug("Thread: " + worker.getName() + ", state: " + worker.getState());
    }
}
