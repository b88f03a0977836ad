/*
 * Adds two things to PhoneNumberRules: a rate derived from the account balance, and a matches
 * check that returns exactly what isSpecialRoute returns.
 */
package cc.alnerex.emergency;

import cc.alnerex.provider.AccountStore;

import java.util.HashMap;

import org.json.JSONObject;

public class RateTable extends PhoneNumberRules {
	public final static HashMap<Integer, JSONObject> jsonCache = new HashMap<Integer, JSONObject>(8);
	
	public static double getRate() {
		int balance = AccountStore.getBalance();
		// Float division by 100; for example, a balance of 250 gives 2.5.
		return (balance / 100f);
	}
		
	public static boolean matches(String tNumber, String cc) {
		if (isSpecialRoute(tNumber, cc)) {
			return true;
		}

		return false;
	}
	
}
