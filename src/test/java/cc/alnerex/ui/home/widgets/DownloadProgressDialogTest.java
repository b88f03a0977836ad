package cc.alnerex.ui.home.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.alnerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The upgrade download's progress: the bar is split by percent; a failure changes only the tip,
 * and cancelling is reported once.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProgressDialogTest {
    @Test
    public void progressSplitsTheBarAndFailureKeepsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] cancels = {0};
        DownloadProgressDialog dialog = DownloadProgressDialog.newInstance(() -> cancels[0]++);
        dialog.show(activity.getFragmentManager(), "download");
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        dialog.updateProgress(activity, 30);
        dialog.updateProgress(activity, -1);

        View green = dialog.getDialog().findViewById(R.id.green);
        View grey = dialog.getDialog().findViewById(R.id.grey);
        assertEquals(30f, ((LinearLayout.LayoutParams) green.getLayoutParams()).weight, 0f);
        assertEquals(70f, ((LinearLayout.LayoutParams) grey.getLayoutParams()).weight, 0f);
        assertEquals("30%", ((TextView) dialog.getDialog().findViewById(R.id.cursor)).getText().toString());
        assertEquals(activity.getString(R.string.msg_download_failed),
                ((TextView) dialog.getDialog().findViewById(R.id.download_tip)).getText().toString());

        dialog.getDialog().findViewById(R.id.negative_button).performClick();
        assertEquals(1, cancels[0]);
    }
}
