package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class NetworkData {
    public Link ethernet;
    public Link wifi;

    public static class Link {
        public boolean connected;
        public String ipAddress;
        public String macAddress;
        public String ssid;
        public int signalStrengthDbm;
        public int signalLevel;
        public int linkSpeedMbps;
        public int frequency;

        public Link() {
        }

        Link(Parcel in) {
            connected = in.readInt() != 0;
            ipAddress = in.readString();
            macAddress = in.readString();
            ssid = in.readString();
            signalStrengthDbm = in.readInt();
            signalLevel = in.readInt();
            linkSpeedMbps = in.readInt();
            frequency = in.readInt();
        }

        void writeTo(Parcel dest) {
            dest.writeInt(connected ? 1 : 0);
            dest.writeString(ipAddress);
            dest.writeString(macAddress);
            dest.writeString(ssid);
            dest.writeInt(signalStrengthDbm);
            dest.writeInt(signalLevel);
            dest.writeInt(linkSpeedMbps);
            dest.writeInt(frequency);
        }
    }

    public NetworkData() {
    }

    public NetworkData(Parcel in) {
        ethernet = in.readInt() != 0 ? new Link(in) : null;
        wifi = in.readInt() != 0 ? new Link(in) : null;
    }

    void writeTo(Parcel dest) {
        if (ethernet != null) { dest.writeInt(1); ethernet.writeTo(dest); } else { dest.writeInt(0); }
        if (wifi != null) { dest.writeInt(1); wifi.writeTo(dest); } else { dest.writeInt(0); }
    }
}
