package cc.alnerex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.CallServiceThread;
import cc.alnerex.service.BKService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * The daemon and the link as the host runs them in a test: start() creates BKService and
 * LinkService, hands their binders out and binds the UI to them; until() runs them and the main
 * looper. From its creation until close(), an uncaught exception fails the test instead of the
 * crash reporter ending the run.
 */
public final class AppServices {
    public BKService bk;
    public LinkService link;
    private ShadowApplication host;
    private final Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
    private volatile Throwable crash;
    private final java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();

    public AppServices() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    public void start(Application app) throws Exception {
        host = shadowOf(app);
        bk = Robolectric.buildService(BKService.class).create().get();
        link = Robolectric.buildService(LinkService.class).create().get();
        for (Service service : new Service[]{bk, link}) {
            Intent intent = new Intent(app, service.getClass());
            host.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        AppProcContext.getInstance().initApp();
        BoundServiceManager ui = AppProcContext.getInstance().getBKInterface();
        ui.bind(app);
        until(() -> ui.isBound() && ui.checkStatus());
    }

    /** Runs the main looper, and the services that were started, until done holds. */
    public void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (crash != null || System.currentTimeMillis() > end) {
                throw new AssertionError(crash != null ? "uncaught exception" : "timed out", crash);
            }
            for (Intent started; (started = host.getNextStartedService()) != null; ) {
                (started.getComponent().getClassName().equals(BKService.class.getName()) ? bk : link)
                        .onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The app thread ends, as with its process on a device (else it would go on handling the
     * test's last messages in the next test's app, whose providers are new), the app's and the
     * daemon's threads end; the crash reporter is back.
     */
    public void close() throws InterruptedException {
        CallServiceThread appThread = AppProcContext.getInstance().getAppThread();
        if (appThread != null) appThread.exitThread();
        // the app's and the daemon's threads finish what they hold while this test still catches their crashes
        long end = System.currentTimeMillis() + 3000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!earlier.contains(thread) && thread.getName().matches("(CallService|Notification|Message|Voice)Thread-\\d+")) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(reporter);
    }
}
