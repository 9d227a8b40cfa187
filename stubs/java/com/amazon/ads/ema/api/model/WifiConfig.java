package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class WifiConfig implements Parcelable {
    public String ssid;
    public String password;
    public String securityType;
    public boolean hidden;

    public WifiConfig() {
    }

    public WifiConfig(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        securityType = in.readString();
        hidden = in.readInt() != 0;
    }

    void writeTo(Parcel dest) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(securityType);
        dest.writeInt(hidden ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<WifiConfig> CREATOR = new Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel in) {
            return new WifiConfig(in);
        }

        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };
}
