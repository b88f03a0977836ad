package cc.alnerex.ui.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

import cc.alnerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SingleLineEditDialogFragmentTest {

    public static class Host extends FragmentActivity implements SingleLineEditDialogFragment.OnSingleLineEditListener {
        String confirmed;

        @Override
        public void onEditCancel(String tag) {
        }

        @Override
        public void onEditConfirm(String tag, String initString, String finalString) {
            confirmed = finalString;
        }
    }

    @Test
    public void enablesOkOnlyForNewNonBlankTextAndReportsItTrimmed() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SingleLineEditDialogFragment fragment = SingleLineEditDialogFragment.newInstance("Rename", "Bob", "name");
        fragment.show(host.getSupportFragmentManager(), "update_group_name");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Dialog dialog = fragment.getDialog();
        EditText line = (EditText) dialog.findViewById(R.id.editable_line);
        Button ok = (Button) dialog.findViewById(R.id.positive_button);
        assertFalse(ok.isEnabled());

        line.setText("   ");
        assertFalse(ok.isEnabled());
        line.setText("Bob");
        assertFalse(ok.isEnabled());
        line.setText("  Ann ");
        assertTrue(ok.isEnabled());

        ok.performClick();
        assertEquals("Ann", host.confirmed);
    }

    @Test
    public void keepsTypedTextWhenTheAppComesBack() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        SingleLineEditDialogFragment fragment = SingleLineEditDialogFragment.newInstance("Rename", "Bob", "name");
        fragment.show(host.getSupportFragmentManager(), "update_group_name");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        EditText line = (EditText) fragment.getDialog().findViewById(R.id.editable_line);
        line.setText("Ann");

        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("Ann", line.getText().toString());
        Button ok = (Button) fragment.getDialog().findViewById(R.id.positive_button);
        ok.performClick();
        assertEquals("Ann", host.confirmed);
    }
}
