/*
 * A Gson model for the data object of a version query, filled from JSON keys through the
 * SerializedName tags. VersionInfo reads the package-private fields directly. The four private
 * fields are used only in toString.
 */
package cc.alnerex.version;

import com.google.gson.annotations.SerializedName;

class VersionData {


    @SerializedName("description")
    private String description;

    @SerializedName("uploaded")
    private String uploaded;

    @SerializedName("name")
    private String name;

    @SerializedName("groupName")
    private String groupName;

    /**
     * If the JSON omits size or version, they keep their default of 0.
     */
    @SerializedName("size")
    int size;

    @SerializedName("version")
    int version;

    @SerializedName("md5")
    String md5;

    @SerializedName("id")
    String id;

    @SerializedName("releaseNote")
    String releaseNote;




    @Override
    public String toString()  {
        return "Data{size=" + size + ", md5=" + md5 + ", description=" + description + ", releaseNote=" + releaseNote
                + ", uploaded=" + uploaded + ", name=" + name + ", version=" + version + ", groupName=" + groupName
                + ", id=" + id + "}";
    }
}
