/*
 * Binds balance history entries, one JSON object per row, to an icon, a label, a date and a signed
 * amount. The entry's actionId picks the icon and label, and share entries are split further by
 * their activityId. Amounts are stored in hundredths and shown as decimals. A row whose JSON lacks
 * a needed field is blanked rather than left showing a recycled row's data.
 */
package cc.alnerex.ui.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceLogAdapter extends RecyclerView.Adapter {
    private static final Logger LOG = LoggerFactory.getLogger(BalanceLogAdapter.class);
    /**
     * Kept by reference, so the owner calls the notify methods after changing it.
     */
    private List<JSONObject> items;
    private Context context;
    /**
     * At most two decimals with trailing zeros dropped: 250 hundredths prints as 2.5, 300 as 3.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##");

    public BalanceLogAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.balance_log_item, viewGroup, false);

        return new BalanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int position) {
        JSONObject item = items.get(position);

        try {
            // parse
            long created = item.getLong("created");
            // Signed and in hundredths: -120 shows as -1.2 on the yellow background, 500 as 5 on
            // blue; zero also gets yellow.
            int amount = item.getInt("amount");
            int actionId = item.getInt("actionId");
            String label = "";
            // Defaults for an actionId not listed: the new-user icon and an empty label; case 22
            // also keeps this icon.
            int icon = R.drawable.icon_newuser;
            switch (actionId) {
                case 2:
                    icon = R.drawable.icon_recharge_s;
                    label = context.getString(R.string.label_balance_recharge);
                    break;
                case 1:
                    icon = R.drawable.icon_exhalation;
                    // The callee from actionData is preferred; a missing actionData object throws,
                    // which blanks the row.
                    label = item.getJSONObject("actionData").has("callee") ? item.getJSONObject("actionData").getString("callee") : context.getString(R.string.label_balance_call);
                    break;
                case 22:
                    label = context.getString(R.string.label_balance_award);
                    break;
                case 3:
                    icon = R.drawable.icon_refund;
                    label = context.getString(R.string.label_balance_refund);
                    break;
                case 21:
                    // share action, the activity id tells the channel
                    int activityId = item.getJSONObject("actionData").getInt("activityId");
                    // The generic share label stays only when activityId matches none of the cases
                    // below, and the icon then stays the default.
                    label = context.getString(R.string.label_balance_share);

                    // Each listed id sets both the channel's label and its share icon.
                    switch (activityId) {
                        case 10008:
                            label = context.getString(R.string.channel_wechat);
                            icon = R.drawable.icon_share_wechat;
                            break;
                        case 10006:
                            label = context.getString(R.string.channel_wechat_timeline);
                            icon = R.drawable.icon_share_friend;
                            break;
                        case 10001:
                            label = context.getString(R.string.channel_facebook);
                            icon = R.drawable.icon_share_facebook;
                            break;
                        case 10007:
                            label = context.getString(R.string.channel_qq);
                            icon = R.drawable.icon_share_qq;
                            break;
                        case 10004:
                            label = context.getString(R.string.channel_qzone);
                            icon = R.drawable.icon_share_qzone;
                            break;
                        case 10002:
                            label = context.getString(R.string.channel_twitter);
                            icon = R.drawable.icon_share_twitter;
                            break;
                        case 10005:
                            label = context.getString(R.string.channel_sms);
                            icon = R.drawable.icon_share_message;
                            break;
                    }
                    break;
            }

            // bind
            ((BalanceViewHolder) x).icon.setImageResource(icon);
            ((BalanceViewHolder) x).title.setText(label);
            ((BalanceViewHolder) x).date.setText(TimeUtils.formatDateTime(created));
            ((BalanceViewHolder) x).amount.setText(amountFormat.format(amount / 100F));
            ((BalanceViewHolder) x).amount.setBackgroundResource(amount > 0 ? R.drawable.blue_bg_12dp : R.drawable.yellow_bg_12dp);
        } catch (JSONException e) {
            // Every view is reset because a recycled holder would otherwise keep the previous
            // row's icon, text and background; background resource 0 removes the background.
            LOG.warn("Could not bind balance log entry at position " + position, e);
            BalanceViewHolder holder = (BalanceViewHolder) x;
            holder.icon.setImageDrawable(null);
            holder.title.setText("");
            holder.date.setText("");
            holder.amount.setText("");
            holder.amount.setBackgroundResource(0);
        }
    }

    /**
     * Holds the four views of balance_log_item so binding does not call findViewById again.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView date;
        public TextView amount;

        public BalanceViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.text_1);
            date = (TextView) itemView.findViewById(R.id.text_2);
            amount = (TextView) itemView.findViewById(R.id.amount);
        }
    }
}
