package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class SystemResources implements Parcelable {
    public int code;
    public String message;
    public ResourceData data;

    public SystemResources() {
    }

    public SystemResources(Parcel in) {
        code = in.readInt();
        message = in.readString();
        data = in.readInt() != 0 ? new ResourceData(in) : null;
    }

    void writeTo(Parcel dest) {
        dest.writeInt(code);
        dest.writeString(message);
        if (data != null) { dest.writeInt(1); data.writeTo(dest); } else { dest.writeInt(0); }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<SystemResources> CREATOR = new Creator<SystemResources>() {
        @Override
        public SystemResources createFromParcel(Parcel in) {
            return new SystemResources(in);
        }

        @Override
        public SystemResources[] newArray(int size) {
            return new SystemResources[size];
        }
    };
}
