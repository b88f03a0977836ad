/*
 * An overlay for an active call that shows a data rate and, optionally, a balance and a per-minute
 * rate. updateTraffic builds a horizontal bubble container on its first call, then refreshes the
 * traffic icon and rate text each time. It adds or removes a balance item depending on how many
 * values it gets. setDurationLabel inflates its label into the same container, so it depends on
 * updateTraffic having run first.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.util.DensityUtil;

import java.text.DecimalFormat;

public class CallTrafficPanel extends FrameLayout {

	/**
	 * Null until the first updateTraffic call, which creates it and adds it centred horizontally
	 * in this panel.
	 */
	LinearLayout trafficContainer = null;
	private DecimalFormat rateFormat;

	public CallTrafficPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rates up to 512 are shown in KB as given, so 300 becomes "300.0". Larger rates are converted
	 * to MB with one decimal: 1536 gives 1536/1024 = 1.5, then ×10 = 15, rounded to 15, then ÷10 =
	 * 1.5. The text gets "/s" appended.
	 */
	private void showTraffic(Context ctx, float traffic) {
		int unit = R.string.value_with_unit_kb;
		if (traffic > 512) { // MB
			unit = R.string.value_with_unit_mb;
			traffic = Math.round(traffic * 1.0f / 1024 * 10) / 10f;
		}

		TextView text = (TextView) trafficContainer
				.findViewById(R.id.call_traffic_item_text);
		text.setText(ctx.getString(unit, String.valueOf(traffic)) + "/s");
	}

	public void setDurationLabel(String duration) {
		final Context ctx = getContext();

		// The label is inflated into trafficContainer only on the first call. Later calls find it
		// by id and only change its text.
		View durationLabelView = this.findViewById(R.id.call_duration_label);
		if (durationLabelView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);

			inflater.inflate(R.layout.call_duration_label,
					trafficContainer);
			trafficContainer.requestLayout();

			durationLabelView = this.findViewById(R.id.call_duration_label);
		}

		((TextView) durationLabelView).setText(duration);
	}

	public void setPanelVisible(boolean visible) {
		final int vis = visible ? VISIBLE : GONE;
		setVisibility(vis);
	}

	// fill "vararg" with 2 or 5 items:
	// 0: traffic icon
	// 1: traffic
	// 2: balance icon
	// 3: rate
	// 4: balance
	public void updateTraffic(Integer... traffic) {
		final Context ctx = getContext();

		if (trafficContainer == null) {
			trafficContainer = new LinearLayout(ctx);
			trafficContainer.setGravity(Gravity.CENTER_VERTICAL);
			trafficContainer.setOrientation(LinearLayout.HORIZONTAL);
			trafficContainer.setBackgroundResource(R.drawable.bubble_status);

			trafficContainer.setPadding(0, 0, DensityUtil.dpToPx(ctx, 18f), 0);

			LayoutInflater inflater = LayoutInflater.from(ctx);
			inflater.inflate(R.layout.call_traffic_item,
					trafficContainer);

			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

			addView(trafficContainer, rlp);
		}

		ImageView img = (ImageView) trafficContainer
				.findViewById(R.id.call_traffic_item_icon);
		img.setImageResource(traffic[0]);

		showTraffic(ctx, traffic[1]);

		// A length other than 5 takes the hide branch, and values past index 1 are ignored there.
		if (traffic.length == 5) { // show balance
			// Add balance item if needed
			if (trafficContainer.findViewById(R.id.call_balance_item_icon) == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View balance = inflater.inflate(R.layout.call_balance_item,
						null);

				// Index 1 places the balance item right after the container's first child.
				trafficContainer.addView(balance, 1);
				trafficContainer.requestLayout();
			}

			img = (ImageView) trafficContainer
					.findViewById(R.id.call_balance_item_icon);
			img.setImageResource(traffic[2]);

			TextView balanceText = (TextView) trafficContainer
					.findViewById(R.id.call_balance_item_text);
			balanceText.setText(traffic[4] + " "
					+ ctx.getString(R.string.label_balance_unit));

			TextView rateText = (TextView) trafficContainer
					.findViewById(R.id.my_pstn_rate);
			// The rate is in hundredths: 125 is formatted with "#.##" as 1.25 and shown as " -1.25
			// PT/min". A value of zero or less hides the rate text.
			if (traffic[3] > 0) {
				rateText.setVisibility(View.VISIBLE);
				if (rateFormat == null) {
					rateFormat = new DecimalFormat("#.##");
				}

				rateText.setText(" -"
						+ rateFormat.format(traffic[3] / 100f) + " PT/min");

			} else {
				rateText.setVisibility(View.GONE);
			}

		} else { // hide balance
			// The balance item is looked up through this panel and removed from trafficContainer,
			// so a panel that never showed a balance is left unchanged.
			View balance = findViewById(R.id.call_balance_item);
			if (balance != null) {
				trafficContainer.removeView(balance);
			}
		}

	}
}
