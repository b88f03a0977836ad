package cc.alnerex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import cc.alnerex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    @Test
    public void aDialogRestoredWithTheRecreatedScreenCloses() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        PhotoOptionDialog.newInstance(screen.get(), new PhotoOptionDialog.PhotoOptionListener() {
            @Override public void onTakePhoto() {}
            @Override public void onChoosePhoto() {}
        }).show(screen.get().getSupportFragmentManager(), "photo");
        screen.get().getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("photo").isAdded());

        screen.recreate();
        ShadowLooper.idleMainLooper();

        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("photo"));
    }
}
