/*
 * Wraps one lazily built Gson, configured with the project's Date adapters and a long date style,
 * for JSON conversion. It also checks whether a string parses as an org.json object or array.
 */
package cc.alnerex.util;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {
    private static volatile Gson gson;

    public static Gson getGson() {
        // There is no lock, so concurrent first calls may each build an instance; they are
        // configured alike, and the volatile field keeps the last one written.
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new UtilDateSerializer())
                    .registerTypeAdapter(Date.class, new UtilDateDeserializer())
                    .setDateFormat(DateFormat.LONG)
                    .create();
        }

        return gson;
    }

    public static <T> T fromJson(String json, Type t) {
        return getGson().fromJson(json, t);
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    /**
     * True only for text that parses as a JSON object or array; a bare value such as "42" returns
     * false.
     */
    public static boolean isJson(String inStr){
        try {
            new JSONObject(inStr);
        } catch (JSONException ex) {
            try {
                new JSONArray(inStr);
            } catch (JSONException ex1) {
                return false;
            }
        }

        return true;
    }
}
