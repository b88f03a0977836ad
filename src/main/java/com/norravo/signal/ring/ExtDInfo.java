/*
 * Describes the device and app for ring acknowledgements. The constructor takes only a channel
 * type and fills the rest from Android's Build constants and fixed values, and the annotations
 * give the short JSON keys Gson uses. The fields are final, so Java code cannot change an instance
 * after construction.
 */
package com.norravo.signal.ring;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class ExtDInfo {
    @SerializedName(value = "ch_type")
    public final short chType;

    @SerializedName(value = "pos")
    public final short pos;

    @SerializedName(value = "po_v")
    public final String poVersion;

    @SerializedName(value = "pmfr")
    public final String manufacturer;

    @SerializedName(value = "pmd")
    public final String model;

    @SerializedName(value = "papi_lvl")
    public final int apiLevel;

    @SerializedName(value = "papp")
    public final String appId;

    @SerializedName(value = "pbld")
    public final int buildNumber;

    @SerializedName(value = "pver")
    public final String protocolVersion;

    /**
     * Package-private, so only code in the ring package, such as RingAckRequest, can build one.
     */
    ExtDInfo(short chType) {
        this.chType = chType;
        this.pos = 1;
        // Build.VERSION.RELEASE is the OS version string and SDK_INT the numeric API level of the
        // running device.
        this.poVersion = Build.VERSION.RELEASE;
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.apiLevel = Build.VERSION.SDK_INT;
        // Selects the app id by build flavor
        boolean isStandalone = "standalone".equals("alt");
        this.appId = isStandalone ? "com.example.app.alt" : "com.example.app";
        this.buildNumber = 1113011500;
        this.protocolVersion = "5.0.0";
    }

    @Override
    public String toString() {
        return "ExtDInfo{" +
                "ch_type=" + chType +
                ", pos=" + pos +
                ", po_v='" + poVersion + '\'' +
                ", pmfr='" + manufacturer + '\'' +
                ", pmd='" + model + '\'' +
                ", papi_lvl=" + apiLevel +
                ", papp='" + appId + '\'' +
                ", pbld='" + buildNumber + '\'' +
                ", pver='" + protocolVersion + '\'' +
                '}';
    }
}
