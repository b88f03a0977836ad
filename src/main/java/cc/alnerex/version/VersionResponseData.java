/*
 * A Gson model for an update response holding the download url, size, version string and a type
 * code. The url and mandatory flag are exposed through getters.
 */
package cc.alnerex.version;

import com.google.gson.annotations.SerializedName;

public class VersionResponseData {

    @SerializedName("description")
    private String description;

    @SerializedName("url")
    String url;

    @SerializedName("type")
    int type;

    @SerializedName("size")
    int size;

    /**
     * This field is stored as a string, unlike the integer version in VersionData.
     */
    @SerializedName("ver")
    String version;

    public String getUrl() {
        return url;
    }

    /**
     * Only type 9 is mandatory. Any other value counts as optional, including the default 0 when
     * the key is missing.
     */
    public boolean isMandatory() {
        return type == 9;
    }

    @Override
    public String toString() {
        return "VersionResponseData2{" +
                "description=" + description +
                ", ver='" + version + '\'' +
                ", size='" + size + '\'' +
                ", url='" + url + '\'' +
                ", type=" + type +
                '}';
    }
}
