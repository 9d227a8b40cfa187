package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class HdmiData {
    public boolean connected;
    public boolean cecEnabled;
    public Power power;
    public Display display;
    public AudioStatus audio;

    public static class Power {
        public boolean displayOn;
        public String state;
        public boolean canControl;

        public Power() {
        }

        Power(Parcel in) {
            displayOn = in.readInt() != 0;
            state = in.readString();
            canControl = in.readInt() != 0;
        }

        void writeTo(Parcel dest) {
            dest.writeInt(displayOn ? 1 : 0);
            dest.writeString(state);
            dest.writeInt(canControl ? 1 : 0);
        }
    }

    public static class Display {
        public String manufacturer;
        public String model;
        public String resolution;
        public int refreshRate;

        public Display() {
        }

        Display(Parcel in) {
            manufacturer = in.readString();
            model = in.readString();
            resolution = in.readString();
            refreshRate = in.readInt();
        }

        void writeTo(Parcel dest) {
            dest.writeString(manufacturer);
            dest.writeString(model);
            dest.writeString(resolution);
            dest.writeInt(refreshRate);
        }
    }

    public HdmiData() {
    }

    public HdmiData(Parcel in) {
        connected = in.readInt() != 0;
        cecEnabled = in.readInt() != 0;
        power = in.readInt() != 0 ? new Power(in) : null;
        display = in.readInt() != 0 ? new Display(in) : null;
        audio = in.readInt() != 0 ? new AudioStatus(in) : null;
    }

    void writeTo(Parcel dest) {
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(cecEnabled ? 1 : 0);
        if (power != null) { dest.writeInt(1); power.writeTo(dest); } else { dest.writeInt(0); }
        if (display != null) { dest.writeInt(1); display.writeTo(dest); } else { dest.writeInt(0); }
        if (audio != null) { dest.writeInt(1); audio.writeTo(dest); } else { dest.writeInt(0); }
    }
}
