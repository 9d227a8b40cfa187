package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class HdmiStatus implements Parcelable {
    public int code;
    public String message;
    public HdmiData data;

    public HdmiStatus() {
    }

    public HdmiStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        data = in.readInt() != 0 ? new HdmiData(in) : null;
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

    public static final Creator<HdmiStatus> CREATOR = new Creator<HdmiStatus>() {
        @Override
        public HdmiStatus createFromParcel(Parcel in) {
            return new HdmiStatus(in);
        }

        @Override
        public HdmiStatus[] newArray(int size) {
            return new HdmiStatus[size];
        }
    };
}
