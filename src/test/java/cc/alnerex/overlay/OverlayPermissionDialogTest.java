package cc.alnerex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import cc.alnerex.R;
import cc.alnerex.core.BaseContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The "draw over other apps" prompt: its button opens the system screen for this app and closes. */
@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionDialogTest {
    @Test
    public void openButtonLeadsToTheOverlaySettingsOfThisApp() {
        // The app's start hands the application to BaseContext (through AppProcContext, which is
        // not in the build yet); DeviceUtils waits for it.
        BaseContext.setApplication(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OverlayPermissionDialog.showDialog(activity);
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        OverlayPermissionDialog dialog = (OverlayPermissionDialog)
                activity.getSupportFragmentManager().findFragmentByTag("OverlayPermissionDialog");

        dialog.getDialog().findViewById(R.id.btn_open).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:cc.alnerex", started.getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OverlayPermissionDialog"));
    }
}
