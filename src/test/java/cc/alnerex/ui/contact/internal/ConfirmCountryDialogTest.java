package cc.alnerex.ui.contact.internal;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.model2.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfirmCountryDialogTest {

    @Test
    public void aCountryThatLeavesTheNumberUnparsableKeepsTheNumberShown() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle extra = new Bundle();
        extra.putString("_phe", "5");
        extra.putString("_itz", "");
        extra.putString("_p^d", "+44");
        extra.putSerializable("_Usr", new User("5", 0));
        ConfirmCountryDialog dialog = ConfirmCountryDialog.newInstance(null, "+44 5", 0, 0, extra);
        dialog.showDialog(host.getSupportFragmentManager(), "show_country_confirm", false, true);
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        dialog.updateNumber("1", "US");

        Bundle kept = dialog.getArguments().getBundle("extra");
        assertEquals("+44", kept.getString("_p^d"));
        assertEquals("5", ((User) kept.getSerializable("_Usr")).getPhoneNumber());
        assertEquals("+44 5", ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
    }
}
