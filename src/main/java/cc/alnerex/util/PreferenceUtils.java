/*
 * Reads and writes boolean values in the app's default SharedPreferences, falling back to the
 * default, or to false, when no preferences object is returned.
 */
package cc.alnerex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceUtils {

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            return pref.getBoolean(key, defaultValue);
        }

        return defaultValue;
    }

    public static boolean setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously and returns whether the write succeeded, so it can block
            // the caller on disk.
            return editor.commit();
        }

        return false;
    }
}
