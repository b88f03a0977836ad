/*
 * Carries the answer to an action across Android component or process boundaries as a Parcelable:
 * an integer UI token, an integer type, an optional Serializable payload and an optional Bundle of
 * extras. Unlike the request, it can be built without a payload and changed after construction
 * through setResp, setExtras or chained put calls. writeToParcel and readFromParcel share one
 * field order, and CREATOR goes through the private Parcel constructor.
 */
package cc.alnerex.core.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ActionResult implements Parcelable {
    private int uiToken;
    private int type;
    private Serializable resp;

    private Bundle extras;

    public ActionResult(int uiToken, int type) {
        // The payload starts as null, and setResp can fill it later.
        this(uiToken, type, null);
    }

    public ActionResult(int uiToken, int type, Serializable resp) {
        this.uiToken = uiToken;
        this.type = type;
        this.resp = resp;
    }

    public int getUiToken() {
        return uiToken;
    }

    public ActionResult putInt(String key, int value) {
        // The bundle is created on first use; later puts reuse it and overwrite any key already
        // present.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt(key, value);
        return this;
    }

    public ActionResult putLong(String key, long value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong(key, value);
        return this;
    }

    public ActionResult putSerializable(String key, Serializable value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putSerializable(key, value);
        return this;
    }

    public ActionResult putString(String key, String value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(key, value);
        return this;
    }

    public ActionResult putBoolean(String key, boolean value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putBoolean(key, value);
        return this;
    }

    public void setExtras(Bundle extras) {
        // Keeps the caller's bundle itself, not a copy, so later put calls write into that same
        // object; passing null clears the extras.
        this.extras = extras;
    }

    public void setResp(Serializable resp) {
        this.resp = resp;
    }

    public int getType() {
        return type;
    }

    public Serializable getResp() {
        return resp;
    }

    public Bundle getExtras() {
        // Hands out a new Bundle built from the stored one, so edits by the caller do not reach
        // this result.
        return extras != null? new Bundle(extras) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same positional order as readFromParcel; changing one without the other breaks reading.
        out.writeInt(uiToken);
        out.writeInt(type);
        out.writeSerializable(resp);
        out.writeParcelable(extras, flags);
    }

    public static final Creator<ActionResult> CREATOR = new Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel in) {
            return new ActionResult(in);
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };

    private ActionResult(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        uiToken = in.readInt();
        type = in.readInt();
        resp = in.readSerializable();
        extras = in.readParcelable(Bundle.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "ActionResult{" +
                "uiToken=" + uiToken +
                ", type=" + type +
                ", resp=" + resp +
                ", mExtras=" + extras +
                '}';
    }
}
