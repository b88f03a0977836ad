/*
 * Shows each product as its point count and price, and reports taps to a listener together with
 * the tapped product's JSON object. The list is the caller's own object, so the activity's
 * additions and removals appear once it notifies the adapter.
 */
package cc.alnerex.ui.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<JSONObject> items;
    private OnProductClickListener listener;

    public ProductAdapter(Context context, List<JSONObject> items, OnProductClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_item, viewGroup, false);

        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int position) {
        JSONObject item = items.get(position);
        try {
            // parse
            int points = item.getInt("point");
            String name = context.getString(R.string.label_balance_unit);
            // For example, point 100 gives "100 " followed by label_balance_unit.
            name = String.format("%d " + name, Math.round(points));
            // The store price under "iab", attached after an inventory query, wins; otherwise the
            // CNY value follows a yen sign, so 6.0 becomes "¥ 6.0".
            String price = item.has("iab") ? item.getJSONObject("iab").getString("price") : "\u00a5 " + item.getJSONObject("price").getDouble("CNY");

            // bind
            ((ProductViewHolder) x).pointsView.setText(name);
            ((ProductViewHolder) x).priceView.setText(price);
        } catch (JSONException e) {
            // Both texts are cleared so a recycled row does not keep another product's values.
            e.printStackTrace();
            ((ProductViewHolder) x).pointsView.setText("");
            ((ProductViewHolder) x).priceView.setText("");
        }
    }

    public interface OnProductClickListener {
        void onProductClick(JSONObject item);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public TextView pointsView;
        public TextView priceView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            pointsView = (TextView) itemView.findViewById(R.id.points);
            priceView = (TextView) itemView.findViewById(R.id.price);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION occurs while the row is being removed or an adapter update is
                    // pending; such taps are ignored.
                    int position = getAdapterPosition();

                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onProductClick(items.get(position));
                }
            });
        }
    }
}
