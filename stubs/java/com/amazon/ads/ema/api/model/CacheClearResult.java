package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class CacheClearResult implements Parcelable {
    public int code;
    public String message;

    public CacheClearResult() {
    }

    public CacheClearResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    void writeTo(Parcel dest) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<CacheClearResult> CREATOR = new Creator<CacheClearResult>() {
        @Override
        public CacheClearResult createFromParcel(Parcel in) {
            return new CacheClearResult(in);
        }

        @Override
        public CacheClearResult[] newArray(int size) {
            return new CacheClearResult[size];
        }
    };
}
