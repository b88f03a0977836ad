/*
 * Holds app-wide values fixed when the class first loads: RTC engine version strings, two
 * placeholder contacts, localized labels, storage paths and a log tag. The static block reads
 * string resources through BaseContext.getApplication(), so the application must exist before
 * anything touches this class.
 */
package cc.alnerex.core;

import android.content.res.Resources;
import android.os.Environment;

import cc.alnerex.R;

import cc.alnerex.core.model2.User;

import io.agora.rtc.RtcEngine;

import java.io.File;

public class Constants {
    public static final String sdkVersion;
    public static final String mediaVersion;

    public static final String cacheDir;
    public static final String rtpLogDir;

    public static final User systemContact;
    public static final User undefinedContact;
    public static final String logTag;

    public static String assistantName;
    public static String addLabel;
    public static String favoritesLabel;

    static {
        // assistantName is still null at this point. loadResources below fills in both contacts'
        // names later.
        systemContact = new User(1000, 1, "+15555550100", assistantName, "android.resource://cc.alnerex/2131230813", "ThisIsFakedLookupUriForAlnerexCare", assistantName, "android.resource://cc.alnerex/2131230813");
        undefinedContact = new User(0, -1, "", addLabel, "android.resource://cc.alnerex/2131230853", "", null, null);
        String sdk = "undefined";
        // Any Throwable from the RTC engine, such as a missing native library, leaves the version
        // as undefined instead of failing class loading.
        try {
            sdk = RtcEngine.getSdkVersion();
        } catch (Throwable ex) {
        }
        sdkVersion = sdk;

        String mediaVersion2 = "undefined";
        try {
            mediaVersion2 = RtcEngine.getMediaEngineVersion();
        } catch (Throwable ex) {
        }
        mediaVersion = mediaVersion2;

        // Must come after both User constructions, because loadResources calls setters on them.
        loadResources();
        cacheDir = Environment.getExternalStorageDirectory() + File.separator + "cc.alnerex";
        rtpLogDir = cacheDir + "/log/rtp_log";
        // Built from the uid and phone number given to systemContact's constructor. loadResources
        // does not change either of them.
        logTag = "alnerexCare" + "::" + systemContact.getUid() + ":" + systemContact.getPhoneNumber();
    }

    /**
     * Public, so it can run again later. Each call overwrites the three labels and renames both
     * contacts.
     */
    public static void loadResources() {
        Resources resources = BaseContext.getApplication().getResources();
        addLabel = resources.getString(R.string.label_add);
        favoritesLabel = resources.getString(R.string.label_favorites);
        assistantName = resources.getString(R.string.assistant_name);

        systemContact.setContactName(assistantName);
        systemContact.setNickname(assistantName);
        undefinedContact.setContactName(addLabel);
    }

}
