/*
 * Looks up the region that libphonenumber assigns to a phone number and checks it against the rate
 * map from BkoutRateConfig. When the config's rates field is null, BkoutRateConfig.DEFAULT_RATES
 * is used instead. getScore and isSpecialRoute both parse the number first, then pass the region
 * code to lookupValue or isListed. A parse failure leaves the region null, which yields 500 or
 * false.
 */
package cc.alnerex.emergency;

import android.content.Context;

import cc.alnerex.account.BkoutRateConfig;
import cc.alnerex.core.BaseContext;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Map;

public class PhoneNumberRules {
	
	public static final boolean isListed(String country) {
		Context context = BaseContext.getApplication();
		BkoutRateConfig config = new BkoutRateConfig(context);
		Map<String, Integer> map = config.rates;
		map = map != null ? map : BkoutRateConfig.DEFAULT_RATES;
		// A country that PhoneUtils.isBlank rejects returns false before the map is consulted.
		return PhoneUtils.isBlank(country) ? false : map.keySet().contains(country);
	}
	
	private static int lookupValue(String input) {
		if (PhoneUtils.isBlank(input)) {
			return 500;
		}
		
		Context context = BaseContext.getApplication();
		BkoutRateConfig config = new BkoutRateConfig(context);
		Map<String, Integer> map = config.rates;
		map = map != null ? map : BkoutRateConfig.DEFAULT_RATES;
		// A region that is not a key in the map gets the same 500 as a blank one.
		return map.containsKey(input) ? map.get(input) : 500;
	}
	
	public static final int getScore(String tNumber, String defaultCountry) {
		PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
		String country = null;
		try {
			// If NumberParseException is thrown, country stays null and getScore returns 500.
			country = pnu.getRegionCodeForNumber(pnu.parse(tNumber, defaultCountry));
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		
		return PhoneNumberRules.lookupValue(country);
	}
	
	public static final boolean isSpecialRoute(String tNumber, String cc) {
		PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
		String country = null;
		try {
			// If NumberParseException is thrown, country stays null and isSpecialRoute returns false.
			country = pnu.getRegionCodeForNumber(pnu.parse(tNumber, cc));
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		return PhoneNumberRules.isListed(country);
	}
	
}
