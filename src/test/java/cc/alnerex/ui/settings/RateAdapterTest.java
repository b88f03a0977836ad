package cc.alnerex.ui.settings;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each country's call-out rate, kept in hundredths of a point, shows as points per minute. */
@RunWith(RobolectricTestRunner.class)
public class RateAdapterTest {
    @Test
    public void showsCountryNameAndRateInPoints() {
        Locale.setDefault(Locale.US);
        Map<String, Integer> rates = new LinkedHashMap<>();
        rates.put("FR", 125);
        rates.put("US", 200);
        RateAdapter adapter = new RateAdapter(RuntimeEnvironment.getApplication(), rates);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        RateAdapter.RateViewHolder first = (RateAdapter.RateViewHolder) adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        RateAdapter.RateViewHolder second = (RateAdapter.RateViewHolder) adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(second, 1);

        assertEquals(2, adapter.getItemCount());
        assertEquals("France", first.nameView.getText().toString());
        assertEquals("1.25 credits/min", first.rateView.getText().toString());
        assertEquals("2 credits/min", second.rateView.getText().toString());
    }
}
