package cc.alnerex.ui.home.widgets;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The upgrade prompt: declining a forced update reports it (the screen then quits), skipping an
 * optional one reports nothing, and upgrading hands on the APK URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private final List<String> events = new ArrayList<>();

    private AlertDialog show(boolean force) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UpgradeDialog dialog = UpgradeDialog.newInstance(new UpgradeDialog.UpgradeListener() {
            @Override public void onUpgradeRequested(UpgradeDialog d, boolean forceUpdate, String apkUrl) {
                events.add("upgrade " + forceUpdate + " " + apkUrl);
            }
            @Override public void onUpgradeDismissed(UpgradeDialog d, boolean isInForeground) {
                events.add("dismissed " + isInForeground);
            }
        }, "http://updates.example/a.apk", force, "notes");
        dialog.show(activity.getSupportFragmentManager(), "upgrade");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void declineOfAForcedUpdateIsReportedAndASkipIsNot() {
        show(true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        show(false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        show(false).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("dismissed true", "upgrade false http://updates.example/a.apk"), events);
    }
}
