package cc.alnerex.ui.chat.internal;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import cc.alnerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageOptionDialogTest {

    private final StringBuilder calls = new StringBuilder();

    private View show(int status) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageOptionDialog dialog = MessageOptionDialog.newInstance(host, new MessageOptionDialog.MessageOptionListener() {
            public void onResend() { calls.append("resend "); }
            public void onCopy() { calls.append("copy "); }
            public void onDelete() { calls.append("delete "); }
        }, status);
        dialog.show(host.getSupportFragmentManager(), "message_option");
        host.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void offersResendOnlyForAFailedMessage() {
        assertEquals(View.GONE, show(0).findViewById(R.id.option_resend_container).getVisibility());

        View failed = show(-1);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.option_resend_container).getVisibility());
        failed.findViewById(R.id.option_resend).performClick();
        show(0).findViewById(R.id.option_delete).performClick();
        assertEquals("resend delete ", calls.toString());
    }
}
