package cc.alnerex.ui.settings;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import cc.alnerex.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Balance records: what each kind of entry is labelled with, and its amount in points. */
@RunWith(RobolectricTestRunner.class)
public class BalanceLogAdapterTest {
    private static JSONObject entry(int actionId, int amount, String actionData) throws Exception {
        return new JSONObject().put("created", 1500000000000L).put("amount", amount).put("actionId", actionId)
                .put("actionData", new JSONObject(actionData));
    }

    @Test
    public void labelsCallsByCalleeAndSharesByChannel() throws Exception {
        BalanceLogAdapter adapter = new BalanceLogAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                entry(1, -350, "{\"callee\":\"+33123456789\"}"),
                entry(1, -100, "{}"),
                entry(21, 1250, "{\"activityId\":10006}"),
                entry(21, 500, "{\"activityId\":99}")));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        String[] labels = new String[4];
        String[] amounts = new String[4];
        for (int i = 0; i < 4; i++) {
            BalanceLogAdapter.BalanceViewHolder holder = (BalanceLogAdapter.BalanceViewHolder) adapter.onCreateViewHolder(parent, i);
            adapter.onBindViewHolder(holder, i);
            labels[i] = holder.title.getText().toString();
            amounts[i] = holder.amount.getText().toString();
        }
        String app = RuntimeEnvironment.getApplication().getString(R.string.label_balance_call);
        assertEquals(Arrays.asList("+33123456789", app,
                RuntimeEnvironment.getApplication().getString(R.string.channel_wechat_timeline),
                RuntimeEnvironment.getApplication().getString(R.string.label_balance_share)), Arrays.asList(labels));
        assertEquals(Arrays.asList("-3.5", "-1", "12.5", "5"), Arrays.asList(amounts));
    }
}
