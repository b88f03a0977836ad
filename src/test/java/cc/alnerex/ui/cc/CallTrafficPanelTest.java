package cc.alnerex.ui.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import cc.alnerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallTrafficPanelTest {

    @Test
    public void showsTheRateInKbUpTo512AndInMbAbove() {
        CallTrafficPanel panel = new CallTrafficPanel(RuntimeEnvironment.getApplication(), null);

        panel.updateTraffic(R.drawable.icon_meetuppage_number_wifi_white, 512);
        TextView text = (TextView) panel.findViewById(R.id.call_traffic_item_text);
        assertEquals("512.0 KB/s", text.getText().toString());

        panel.updateTraffic(R.drawable.icon_meetuppage_number_wifi_white, 1536);
        assertEquals("1.5 MB/s", text.getText().toString());
    }

    @Test
    public void showsTheBalanceItemOnlyWithFiveValues() {
        CallTrafficPanel panel = new CallTrafficPanel(RuntimeEnvironment.getApplication(), null);

        panel.updateTraffic(R.drawable.icon_meetuppage_number_wifi_white, 10, R.drawable.icon_meetuppage_timeleft_white, 250, 30);
        assertEquals(" -2.5 PT/min", ((TextView) panel.findViewById(R.id.my_pstn_rate)).getText().toString());

        panel.updateTraffic(R.drawable.icon_meetuppage_number_wifi_white, 10);
        assertNull(panel.findViewById(R.id.call_balance_item));
    }
}
