/*
 * Base of every analytics event. The constructor fills a key-value map with fields common to all
 * reports: source, OS version, device maker and model, API level, app id, build number, version
 * and SDK version. It then stores the event name under _n. Subclasses add their own keys to data,
 * and getData returns the map itself.
 */
package cc.alnerex.analytics;

import android.os.Build;

import cc.alnerex.core.Constants;

import java.util.HashMap;

public class BaseEvent {

    protected HashMap<String, Object> data;

    protected BaseEvent(String name) {
        data = new HashMap<String, Object>();
        data.clear();

        data.put("_s", "bk");
        data.put("_t", 1);
        data.put("os", 1);
        data.put("o_v", Build.VERSION.RELEASE);
        data.put("mfr", Build.MANUFACTURER);
        data.put("md", Build.MODEL);
        data.put("api_lvl", Build.VERSION.SDK_INT);
        // The literals never match, so app is always "cc.alnerex".
        data.put("app", "standalone".equals("okcall") ? "cc.okcall" : "cc.alnerex");
        data.put("bld", 1113011500);
        data.put("ver", "5.0.0");
        data.put("sdk", Constants.sdkVersion);
        data.put("_n", name);
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
