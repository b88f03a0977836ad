/*
 * Fills the seven channel reward labels (channels 1 to 5, 7 and 8) of a backend activity from
 * cached rate entries, and hides any channel whose reward comes out as zero. updateChannelRewards
 * reads each rate from RateTable.jsonCache and multiplies its amount by its per-cycle maximum. It
 * then picks a day or month suffix and writes text and visibility for every label in one pass. It
 * also hides the channel 3 line under the zh_CN locale. hideMessageInput is a separate helper that
 * closes the soft keyboard for the message input view.
 */
package cc.alnerex.ui;

import android.view.View;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.util.PhoneUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelRewardViews {
    /**
     * Views are looked up on the given activity, so its current layout must contain all seven
     * channel ids.
     */
    public static void updateChannelRewards(final BaseBackendActivity activity) {
        final TextView channel1View = (TextView)activity.findViewById(R.id.channel_1_text);
        final TextView channel2View = (TextView)activity.findViewById(R.id.channel_2_text);
        final TextView channel3View = (TextView)activity.findViewById(R.id.channel_3_text);
        final TextView channel4View = (TextView)activity.findViewById(R.id.channel_4_text);
        final TextView channel5View = (TextView)activity.findViewById(R.id.channel_5_text);
        final TextView channel7View = (TextView)activity.findViewById(R.id.channel_7_text);
        final TextView channel8View = (TextView)activity.findViewById(R.id.channel_8_text);
        
        // Counters start at zero and suffixes empty, so a missing rate or a skipped lookup ends as
        // a hidden label.
        int facebookRewards1 = 0;
        int facebookRewards2 = 0;
        int facebookRewards3 = 0;
        int facebookRewards4 = 0;
        int facebookRewards5 = 0;
        int facebookRewards7 = 0;
        int facebookRewards8 = 0;
        String suffix1 = "";
        String suffix2 = "";
        String suffix3 = "";
        String suffix4 = "";
        String suffix5 = "";
        String suffix7 = "";
        String suffix8 = "";
        // Without a backend interface no rate is read, so every channel keeps zero and all seven
        // labels are hidden below.
        if (activity.getBkInterface() != null) {
	        // One try covers all seven lookups, so a JSONException stops the remaining ones. For
	        // example, failing to read entry 10005's amount leaves channels 3, 4, 1, 5 and 2 at
	        // zero, while 7 and 8 keep their values.
	        try {
                JSONObject jRate;
	        	// Each entry feeds one channel in a fixed order: 10002 to 7, 10001 to 8, 10005 to
	        	// 3, 10006 to 4, 10008 to 1, 10004 to 5 and 10007 to 2. A null entry leaves its
	        	// channel at zero.
	        	jRate = RateTable.jsonCache.get(10002);
	        	if (jRate != null) {
	        		// The shown reward is the per-cycle total, e.g. amount 5 with maxNumPerCycle 3
	        		// gives 15.
	        		facebookRewards7 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		// cycle type 4 is a daily cycle, anything else a monthly one
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix7 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix7 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
	        	jRate = RateTable.jsonCache.get(10001);
	        	if (jRate != null) {
	        		facebookRewards8 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix8 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix8 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
	        	jRate = RateTable.jsonCache.get(10005);
	        	if (jRate != null) {
	        		facebookRewards3 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix3 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix3 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
                jRate = RateTable.jsonCache.get(10006);
                if (jRate != null) {
                	facebookRewards4 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
                    if (jRate.getInt("cycleType") == 4) {
                        suffix4 = activity.getString(R.string.share_rewards_cycle_day);
                    } else {
                        suffix4 = activity.getString(R.string.share_rewards_cycle_month);
                    }
                }
	        	jRate = RateTable.jsonCache.get(10008);
	        	if (jRate != null) {
	        		facebookRewards1 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix1 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix1 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
	        	jRate = RateTable.jsonCache.get(10004);
	        	if (jRate != null) {
	        		facebookRewards5 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix5 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix5 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
	        	jRate = RateTable.jsonCache.get(10007);
	        	if (jRate != null) {
	        		facebookRewards2 = jRate.getInt("amount") * jRate.getInt("maxNumPerCycle");
	        		if (jRate.getInt("cycleType") == 4) {
	        			suffix2 = activity.getString(R.string.share_rewards_cycle_day);
	        		} else {
	        			suffix2 = activity.getString(R.string.share_rewards_cycle_month);
	        		}
	        	}
			} catch (JSONException ex) {
				ex.printStackTrace();
	        }
        }

	        // Each label gets text even when hidden, e.g. a total of 15 with cycle type 4 reads
	        // "15 <unit> / <day suffix>". A total of zero or less hides the label with GONE, so it
	        // takes no layout space.
	        channel1View.setVisibility(facebookRewards1 > 0 ? View.VISIBLE : View.GONE);
	        channel1View.setText(facebookRewards1 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix1);
	        channel2View.setVisibility(facebookRewards2 > 0 ? View.VISIBLE : View.GONE);
	        channel2View.setText(facebookRewards2 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix2);
	        channel3View.setVisibility(facebookRewards3 > 0 ? View.VISIBLE : View.GONE);
	        channel3View.setText(facebookRewards3 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix3);
	        channel4View.setVisibility(facebookRewards4 > 0 ? View.VISIBLE : View.GONE);
	        channel4View.setText(facebookRewards4 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix4);
	        channel5View.setVisibility(facebookRewards5 > 0 ? View.VISIBLE : View.GONE);
	        channel5View.setText(facebookRewards5 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix5);
	        channel7View.setVisibility(facebookRewards7 > 0 ? View.VISIBLE : View.GONE);
	        channel7View.setText(facebookRewards7 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix7);
	        channel8View.setVisibility(facebookRewards8 > 0 ? View.VISIBLE : View.GONE);
	        channel8View.setText(facebookRewards8 + " " + activity.getString(R.string.label_balance_unit) + " / " + suffix8);
	        //hide channel 3
	        final View channel3LineView = activity.findViewById(R.id.channel_line_3);
	        // Locale.toString joins language and country with an underscore, so only the exact
	        // zh_CN locale matches. Other locales never change this line's visibility here,
	        // leaving whatever state it already had.
	        String locale = Locale.getDefault().toString();
	        if (PhoneUtils.equalsNullSafe(locale, "zh_CN")) {
	        	channel3LineView.setVisibility(View.GONE);
	        }
	    }

    /**
     * The lookup returns null when the activity's layout lacks the message input, in which case
     * nothing is closed.
     */
    public static void hideMessageInput(final BaseActivity activity) {
        final View input = activity.findViewById(R.id.message_input);
        if (input != null) {
            activity.closeIME(input);
        }
    }
}
