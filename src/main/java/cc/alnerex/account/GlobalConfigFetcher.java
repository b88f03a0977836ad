/*
 * Requests the server's global config through ApiClient.fetchConfig and applies each entry of its
 * config array by name. bkout_rate replaces the saved BkoutRateConfig rates, bkout_free_min sets
 * the free seconds in AppPrefs, enable_jc1 picks a codec name, and enable_utopia is passed with
 * utopiaId to UtopiaChecker. Entries with other names are ignored. After parsing, the caller's
 * listener gets a fixed string instead of the JSON, while a network error is only logged and the
 * listener is not called.
 */
package cc.alnerex.account;

import cc.alnerex.core.BaseContext;
import cc.alnerex.net.ApiClient;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfigFetcher {
    private final static Logger logger = LoggerFactory.getLogger(GlobalConfigFetcher.class);

    public static void fetch(final int utopiaId, final Response.Listener listener) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                logger.debug("global config onResponse " + json);
                // A JSONException from any entry ends the loop, so later entries are skipped, but
                // the listener below is still notified.
                try {
                    JSONArray array = json.getJSONArray("config");
                    for (int ii = 0; ii < array.length(); ++ii) {
                        JSONObject jobj = array.getJSONObject(ii);
                        String name = jobj.getString("name");
                        // value can be JSONObject, int, boolean, etc. varies depending on type of config
                        if (PhoneUtils.equalsNullSafe(name, "bkout_rate")) {
                            JSONObject gjobj = jobj.getJSONObject("value");
                            // An empty rate object leaves the saved rates as they are.
                            if (gjobj.length() > 0) {
                                BkoutRateConfig bkrc = new BkoutRateConfig(BaseContext.getApplication());
                                // Building the config loads the saved file, but the map is then
                                // replaced whole, so a country missing from the server's object
                                // loses its saved rate and the defaults are not merged in.
                                bkrc.rates = new TreeMap<String, Integer>();
                                Iterator<String> keyIter = gjobj.keys();
                                String key;
                                while (keyIter.hasNext()) {
                                    key = keyIter.next();
                                    try {
                                        // A value that getInt rejects throws, and the catch skips
                                        // only that key.
                                        Integer value = gjobj.getInt(key);
                                        bkrc.rates.put(key, value);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                bkrc.save();
                            }
                        } else if (PhoneUtils.equalsNullSafe(name, "bkout_free_min")) {
                            // The server sends minutes and setBkoutFreeSeconds stores seconds. For example, 5
                            // becomes 300, and 2.9 is truncated to 2 and becomes 120. Any other
                            // value type stores 0.
                            int nfm = 0;
                            Object fmObj = jobj.get("value");
                            if (fmObj instanceof Double) {
                                nfm = Double.valueOf(fmObj.toString()).intValue();
                            } else if (fmObj instanceof Integer) {
                                nfm = Integer.valueOf(fmObj.toString());
                            }
                            AppPrefs.getInstance().setBkoutFreeSeconds(nfm * 60);
                        } else if (PhoneUtils.equalsNullSafe(name, "enable_jc1")) {
                            // The value must be a JSON boolean for this cast; true selects JC1 and
                            // false selects NVWA.
                            boolean enableJC1 = (Boolean) jobj.get("value");
                            final String codecA = enableJC1 ? "JC1" : "NVWA";
                            final String oldCodecAName = AppPrefs.getInstance().getCodecName();
                            // A stored name ending in -p is kept, so the server setting only
                            // replaces a blank name or a name without that ending.
                            if (PhoneUtils.isBlank(oldCodecAName) || !oldCodecAName.endsWith("-p")) {
                                AppPrefs.getInstance().setCodecName(codecA);
                            }
                        } else if (PhoneUtils.equalsNullSafe(name, "enable_utopia")) {
                            int engineFlag = jobj.getInt("value");
                            UtopiaChecker.applyEngineSetting(engineFlag, utopiaId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    // The listener receives this fixed string, not the parsed config.
                    listener.onResponse(new String("Well done"));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.error("BKNET get global config error " + DiagnosticsUploader.getStackTrace(error));
            }
        };

        ApiClient.fetchConfig(responseListener, errorListener);
    }
}
