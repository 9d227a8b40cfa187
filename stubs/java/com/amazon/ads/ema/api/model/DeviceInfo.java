package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class DeviceInfo implements Parcelable {
    public int code;
    public String message;
    public Data data;

    public static class Data {
        public String dsn;
        public String model;
        public String versionName;
        public int versionCode;
        public String emaVersion;
        public String timezone;
        public long elapsedMs;

        public Data() {
        }

        Data(Parcel in) {
            dsn = in.readString();
            model = in.readString();
            versionName = in.readString();
            versionCode = in.readInt();
            emaVersion = in.readString();
            timezone = in.readString();
            elapsedMs = in.readLong();
        }

        void writeTo(Parcel dest) {
            dest.writeString(dsn);
            dest.writeString(model);
            dest.writeString(versionName);
            dest.writeInt(versionCode);
            dest.writeString(emaVersion);
            dest.writeString(timezone);
            dest.writeLong(elapsedMs);
        }
    }

    public DeviceInfo() {
    }

    public DeviceInfo(Parcel in) {
        code = in.readInt();
        message = in.readString();
        data = in.readInt() != 0 ? new Data(in) : null;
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

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
