package cc.alnerex.util;

import java.lang.reflect.Type;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static volatile com.google.gson.f_2 gson;

    /**
     * Built lazily without a lock; racing callers may each build one, and volatile makes the
     * stored instance visible to other threads.
     */
    public static com.google.gson.f_2 getGson() {
        if (gson == null) {
            gson = new com.google.gson.g_2()
                    .a(Date.class, new UtilDateSerializer())
                    .a(Date.class, new UtilDateDeserializer())
                    .a(1)
                    .a();
        }

        return gson;
    }

    public static <T> T fromJson(String json, Type t) {
        return getGson().a(json, t);
    }

    public static String toJson(Object object) {
        return getGson().b(object);
    }

    /**
     * True only for text that parses as a JSON object or array; bare values such as "42" give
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
