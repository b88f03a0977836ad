package cc.alnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import cc.alnerex.net.ServerConfig;
import cc.alnerex.stubs.apiserver.ApiServer;
import cc.alnerex.ui.account.ActivityAccount;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherUITest {
    private final ApiServer server = new ApiServer(0, null);

    @Before
    public void startServer() throws Exception {
        server.start(0);
        System.setProperty(ServerConfig.PROPERTY, "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartShowsTheTermsAndAcceptingThemLeadsToTheAccountScreen() {
        Robolectric.buildActivity(LauncherUI.class).setup();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.dialog_tos_accept).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(ActivityAccount.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingTheTermsClosesThemWithTheLauncher() {
        LauncherUI launcher = Robolectric.buildActivity(LauncherUI.class).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();

        terms.findViewById(R.id.dialog_tos_refuse).performClick();

        assertTrue(launcher.isFinishing());
        assertFalse(terms.isShowing());
    }
}
