/*
 * Reports device facts: build constants, the Android ID, the SIM country and phone number, and ROM
 * families. ROM families are detected from the manufacturer, the system build.prop file and a
 * reflective Build lookup. build.prop is read once at class load into a shared Properties object.
 * If that read fails, the object stays empty and every property-based check returns false.
 * getRomFlags runs the ROM checks in a fixed order and, for the first family that matches, turns
 * SystemConfig fields into a small bit set.
 */
package cc.alnerex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import cc.alnerex.avatar.SystemConfig;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import cc.alnerex.core.BaseContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtils {

    private static final Logger logger = LoggerFactory.getLogger(DeviceUtils.class);

    /**
     * Filled only by the static block below and never written afterwards, so lookups see the file
     * as it was at class load.
     */
    private static Properties buildProperties = new Properties();

    static {
        try {
            FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            try {
                buildProperties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logger.error(Log.getStackTraceString(e));
        }
    }

    public static final String release = android.os.Build.VERSION.RELEASE;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Evaluated during class initialization, after the static block, so
     * BaseContext.getApplication() must already return the application the first time this class
     * is touched.
     */
    public static final String androidId = getAndroidId(BaseContext.getApplication());

    public static String getAndroidId(Context context) {
        // The Context argument is not used; the value is read through the application's content
        // resolver.
        return Settings.Secure.getString(BaseContext.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isXiaomi() {
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return true;
        }

        // True when the manufacturer name matches ignoring case, or when any of three MIUI keys is
        // present in build.prop.
        return buildProperties.containsKey("ro.miui.ui.version.code") || buildProperties.containsKey("ro.miui.ui.version.name") || buildProperties.containsKey("ro.miui.internal.storage");
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = null;

        try {
            // Returns null unless at least one of the two permissions is granted; exceptions from
            // the lookup are logged and also end in null.
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                return result;
            }

            result = telephonyMgr.getLine1Number();
        } catch (Exception e) {
            logger.warn(Log.getStackTraceString(e));
        }

        if (PhoneUtils.isBlank(result)) {
            return null;
        }

        return PhoneUtils.removeNonPhoneChars(result);
    }

    public static boolean hasSmartBar() {
        try {
            // Looks up Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            // getMethod throws when Build has no public hasSmartBar method and never returns null,
            // so the result is true exactly when the method exists.
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    public static String getSimCountry(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyMgr.getSimCountryIso();
        // A missing SIM country becomes an empty string rather than null; otherwise the ISO code
        // is upper-cased, e.g. "us" becomes "US".
        if (PhoneUtils.isBlank(countryIso)) {
            return "";
        }

        return countryIso.toUpperCase();
    }

    public static boolean isMiPad() {
        return PhoneUtils.equalsNullSafe(Build.MODEL, "MI PAD");
    }

    public static String getPhoneCountryCode(Context context) {
        String countryIso = getSimCountry(context);

        if (!PhoneUtils.isBlank(countryIso)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Prefixes the region's calling code with a plus, e.g. "US" gives "+1"; libphonenumber
            // returns 0 for an unknown region, which gives "+0".
            return "+" + phoneUtil.getCountryCodeForRegion(countryIso);
        }

        return null;
    }

    public static boolean isEmui() {
        return buildProperties.containsKey("ro.build.version.emui");
    }

    public static boolean isSamsungAndroid() {
        return PhoneUtils.equalsNullSafe(buildProperties.getProperty("ro.com.google.clientidbase"), "android-samsung");
    }

    public static boolean needsExtraCheck(Context context) {
        // Devices that are neither Xiaomi nor smart-bar always need the check; for those two
        // families it is needed only when the stored config version is positive.
        if (!isXiaomi() && !hasSmartBar()) {
            return true;
        }

        SystemConfig sysCfg = new SystemConfig(context);
        return sysCfg.version > 0;
    }

    // returns a bit set of rom checks, 0 when none applies
    public static int getRomFlags(Context context) {
        // The first matching family wins, so a Xiaomi device that also has EMUI keys gets the
        // Xiaomi rule. Example: EMUI with wifiOnly false and not fresh returns 1|2 = 3.
        SystemConfig sysCfg = new SystemConfig(context);

        if (isXiaomi()) {
            return sysCfg.version > 0 ? 0 : 1;
        }

        if (hasSmartBar()) {
            return sysCfg.version > 0 ? 0 : 1;
        }

        if (isEmui()) {
            int flags = 0;
            if (!sysCfg.wifiOnly) {
                flags |= 1;
            }

            if (!sysCfg.isFresh()) {
                flags |= 2;
            }

            return flags;
        }

        if (isLegacyMiui()) {
            return sysCfg.isFresh() ? 0 : 1;
        }

        if (isVivo()) {
            int flags = 0;
            if (!sysCfg.debugMode) {
                flags |= 1;
            }

            if (!sysCfg.isFresh()) {
                flags |= 2;
            }

            return flags;
        }

        return 0;
    }

    public static boolean isLegacyMiui() {
        // Requires the Samsung client-ID property and an SDK above 17; from SDK 21 on, nothing
        // else is checked and the result is true.
        if (!isSamsungAndroid() || android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final String KEY_BUILD_DESCRIPTION = "ro.build.description";
            String description = buildProperties.getProperty(KEY_BUILD_DESCRIPTION);

            if (PhoneUtils.isBlank(description) || description.length() < 10) {
                return false;
            }

            description = description.replace(" release-keys", "");
            // Keeps the two characters just before the last one; the length check above keeps this
            // in range. Example: after stripping, a description ending "ABCMJ7" yields "MJ", which
            // sorts before "NF", so the method returns false.
            description = description.substring(description.length() - 3, description.length() - 1);

            final String KEY_BUILD_MODEL = "ro.product.model";
            String model = buildProperties.getProperty(KEY_BUILD_MODEL);

            if (description.compareToIgnoreCase("NF") < 0 || PhoneUtils.equalsNullSafe(model, "GT-I9500")) {
                return false;
            }
        }

        return true;
    }

    public static boolean isVivo() {
        return buildProperties.containsKey("ro.vivo.rom.version") || buildProperties.containsKey("ro.vivo.os.version");
    }

    public static boolean isOppo() {
        return buildProperties.containsKey("ro.build.version.opporom");
    }


}
