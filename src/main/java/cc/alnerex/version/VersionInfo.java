/*
 * The top-level Gson model for a version query response: a success flag plus a nested VersionData.
 * The getters read data without a null check, so they need a response that included a data object.
 * getReleaseNote also cleans up the note and picks a localized version of it.
 */
package cc.alnerex.version;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private VersionData data;

    /**
     * Get success
     * @return success
     **/
    public boolean isSuccess() {
        return success;
    }

    public int getVersion() {
        return data.version;
    }

    public int getSize() {
        return data.size;
    }

    public String getId() {
        return data.id;
    }

    public String getMd5() {
        return data.md5;
    }

    public String getReleaseNote() {
        if (data.releaseNote == null) {
            return null;
        }
        // Turns newline-comma pairs into plain newlines, so "a\n,b" becomes "a\nb".
        String strNote = data.releaseNote.replaceAll("\n,", "\n");
        String result = strNote;
        try {
            JSONObject jsonObject = new JSONObject(strNote);
            // A note that parses as a JSON object is chosen by locale: zh_CN when the default
            // locale equals Locale.CHINA, otherwise en_US. A missing key throws JSONException, and
            // the cleaned text is returned instead.
            result = jsonObject.getString(Locale.getDefault().equals(Locale.CHINA) ? "zh_CN" : "en_US");
        } catch (JSONException e) {
            // not a localized JSON note: keep the plain text
        }
        return result;
    }


    @Override
    public String toString()  {
        return "Version Information{success=" + success + ", data=" + data + "}";
    }
}
