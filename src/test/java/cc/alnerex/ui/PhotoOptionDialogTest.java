package cc.alnerex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;

import cc.alnerex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Choosing how to get a profile photo: the choice reaches the screen and the dialog closes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoOptionDialogTest {
    @Test
    public void choiceReachesTheListenerAndClosesTheDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> chosen = new ArrayList<>();
        PhotoOptionDialog dialog = PhotoOptionDialog.newInstance(activity, new PhotoOptionDialog.PhotoOptionListener() {
            @Override public void onTakePhoto() { chosen.add("camera"); }
            @Override public void onChoosePhoto() { chosen.add("gallery"); }
        });
        dialog.show(activity.getSupportFragmentManager(), "photo");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        dialog.getDialog().findViewById(R.id.choose_photo).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("gallery"), chosen);
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }
}
