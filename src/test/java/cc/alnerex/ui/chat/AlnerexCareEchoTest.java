package cc.alnerex.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.Constants;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.database.DatabaseFactory;
import cc.alnerex.push.LinkService;
import cc.alnerex.service.BKService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test call with Alnerex Care, started as the care screen starts it: the daemon (BKService with
 * its audio client and RTC engine) is bound, the screen opens in its echo-call mode and goes into
 * the call when the engine reports the echo test joined (event 33, status 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AlnerexCareEchoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final Throwable[] crash = new Throwable[1];
    private BKService bk;
    private BoundServiceManager ui;
    private ActivityController<ActivityAlnerexCare> screen;
    private ActivityAlnerexCare care;

    /** The daemon bound and the care screen in its test call. */
    @Before
    public void setUp() throws Exception {
        // each test has a new application and data directory: drop the per-process singletons
        for (Field single : new Field[]{AppPrefs.class.getDeclaredField("instance"),
                DatabaseFactory.class.getDeclaredField("helper"), AppProcContext.class.getDeclaredField("mInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        // a crash of the audio thread fails the test instead of the crash reporter ending the run
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // the echo prompts (raw sounds) play for a second each
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppPrefs.getInstance().saveUserInfo(7, "+8613800000002", "ticket", "+86", "CN");
        host.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        bk = Robolectric.buildService(BKService.class).create().get();
        Intent intent = new Intent(app, BKService.class);
        host.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bk.onBind(intent));
        host.declareComponentUnbindable(new Intent(app, LinkService.class).getComponent());
        AppProcContext.getInstance().initApp();
        ui = AppProcContext.getInstance().getBKInterface();
        ui.bind(app);
        until(ui::isBound);
        MeetupDataHelper.addCareMeetup(System.currentTimeMillis(), false);

        screen = Robolectric.buildActivity(ActivityAlnerexCare.class,
                new Intent(app, ActivityAlnerexCare.class).putExtra("active_call_launch_way", 1)).setup();
        care = screen.get();
        until(() -> care.findViewById(R.id.call_action_bar).getVisibility() == View.VISIBLE);
        assertEquals(Constants.logTag, ui.getAccount().getMeetupId());
    }

    @After
    public void tearDown() {
        // the screen ends with its test: its BoundServiceManager goes on binding LinkService every
        // 5 s (unbindable here), and a later test's link would reach this screen's listener
        screen.pause().stop().destroy();
        bk.onDestroy();
    }

    @Test
    public void theCareScreenRunsTheTestCallThroughItsStepsOnceTheEngineHasJoinedIt() throws Exception {
        // welcome tip, 10 s recording (unmuted), 10 s playback (muted), the finish tip: then it ends
        // by itself
        until(() -> ui.getAccount() == null);
        assertNull(crash[0]);
    }

    @Test
    public void theUserStopsTheTestCallAndTheCareScreenLeavesIt() throws Exception {
        care.findViewById(R.id.fab).performClick();
        until(care::isFinishing);
        assertNull(ui.getAccount());
        assertNull(crash[0]);
    }

    /** Runs the main looper, its clock 100 ms on each round, until done holds. */
    private static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
