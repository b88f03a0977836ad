/*
 * One stats event as Gson writes it: fixed version, user id, success flag, elapsed value, event
 * type, context id and a free-form data map. Callers set fields through the setters and fill the
 * map returned by getData.
 */
package cc.alnerex.net.stats.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StatsItem implements Serializable {

    /**
     * Every item carries the same version string, built from this constant.
     */
    @SerializedName("ver")
    private String version = String.valueOf(1113011500);

    @SerializedName("platform")
    private static final int PLATFORM = 1;

    @SerializedName("uid")
    private int uid;

    @SerializedName("success")
    private boolean success;

    @SerializedName("elapse")
    private int elapse;

    @SerializedName("eventType")
    private String eventType;

    @SerializedName("contextId")
    private String contextId;

    /**
     * getData returns this live map, so values callers put into it go out with the item.
     */
    @SerializedName("data")
    private Map<String, Object> data = new HashMap<>();

    public Map<String, Object> getData() {
        return data;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setElapse(int elapse) {
        this.elapse = elapse;
    }

    @Override public String toString() {
        return "StatsItem{" +
                "ver='" + version + '\'' +
                ", platform=" + PLATFORM +
                ", uid=" + uid +
                ", success=" + success +
                ", elapse=" + elapse +
                ", eventType='" + eventType + '\'' +
                ", contextId='" + contextId + '\'' +
                ", data=" + data +
                '}';
    }
}
