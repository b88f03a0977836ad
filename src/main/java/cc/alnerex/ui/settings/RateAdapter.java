/*
 * Turns a map from country code to rate into a list of entries and shows each entry with its
 * localized country name and formatted rate. Entries are built once in the constructor, so later
 * changes to the map are not seen.
 */
package cc.alnerex.ui.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class RateAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<RateEntry> rates;
    private DecimalFormat formatter = new DecimalFormat("#.##");

    public RateAdapter(Context context, Map<String, Integer> rates) {
        this.context = context;

        // Row order follows the map's keySet iteration order.
        this.rates = new ArrayList<>(rates.size());

        // create entry containing rate and country name
        for (String cc : rates.keySet()) {
            this.rates.add(new RateEntry(cc, rates.get(cc)));
        }
    }

    @Override
    public int getItemCount() {
        return rates.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.rate_item, viewGroup, false);

        return new RateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int position) {
        // Rates are in hundredths: 150 shows as 1.5 inside label_rates_unit, 200 as 2.
        RateAdapter.RateEntry entry = rates.get(position);

        // bind
        ((RateAdapter.RateViewHolder) x).nameView.setText(entry.countryName);
        ((RateAdapter.RateViewHolder) x).rateView.setText(context.getString(R.string.label_rates_unit, formatter.format(entry.rate / 100F)));
    }

    public class RateViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView rateView;

        public RateViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            rateView = (TextView) itemView.findViewById(R.id.rate);
        }
    }

    /**
     * One map entry, with countryName resolved once here rather than on every bind.
     */
    public class RateEntry {
        public int rate;
        public String countryCode;
        public String countryName;

        public RateEntry(String cc, int rate) {
            countryCode = cc;
            this.rate = rate;

            // A Locale with an empty language and only the country yields the country's name in
            // the default locale's language.
            this.countryName = new Locale("", cc).getDisplayCountry();
        }
    }
}
