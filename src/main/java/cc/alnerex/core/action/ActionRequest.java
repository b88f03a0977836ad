/*
 * Packs an integer UI token, an integer type, a Serializable payload and an optional Bundle of
 * extras into an Android Parcelable, so a request can cross component or process boundaries.
 * Token, type and payload are fixed at construction. Extras grow through chained put calls that
 * return the same request. writeToParcel and readFromParcel handle the four fields in one fixed
 * order, and CREATOR rebuilds an instance through the private Parcel constructor.
 */
package cc.alnerex.core.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ActionRequest implements Parcelable{
    private int uiToken;
    private int type;
    private Serializable resp;

    /**
     * Stays null until the first put call, so a request built without extras reports and parcels a
     * null bundle.
     */
    private Bundle extras;

    public ActionRequest(int uiToken, int type, Serializable resp) {
        this.uiToken = uiToken;
        this.type = type;
        this.resp = resp;
    }

    public int getUiToken() {
        return uiToken;
    }

    public ActionRequest putInt(String key, int value) {
        // The bundle is created here on first use and reused by every later put; putting a key
        // again replaces its earlier value.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt(key, value);
        return this;
    }

    public ActionRequest putLong(String key, long value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong(key, value);
        return this;
    }

    public ActionRequest putSerializable(String key, Serializable value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putSerializable(key, value);
        return this;
    }

    public ActionRequest putString(String key, String value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(key, value);
        return this;
    }

    public ActionRequest putBoolean(String key, boolean value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putBoolean(key, value);
        return this;
    }

    public int getType() {
        return type;
    }

    public Serializable getResp() {
        return resp;
    }

    public Bundle getExtras() {
        // Returns a new Bundle built from the stored one, so keys the caller adds or removes do
        // not change this request.
        return extras != null? new Bundle(extras) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match readFromParcel exactly, because a Parcel is read back by position.
        out.writeInt(uiToken);
        out.writeInt(type);
        out.writeSerializable(resp);
        out.writeParcelable(extras, flags);
    }

    public static final Creator<ActionRequest> CREATOR = new Creator<ActionRequest>() {
        @Override
        public ActionRequest createFromParcel(Parcel in) {
            return new ActionRequest(in);
        }

        @Override
        public ActionRequest[] newArray(int size) {
            return new ActionRequest[size];
        }
    };

    private ActionRequest(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        uiToken = in.readInt();
        type = in.readInt();
        resp = in.readSerializable();
        extras = in.readParcelable(Bundle.class.getClassLoader());
    }
}
