package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class AudioStatus {
    public boolean muted;
    public int volume;
    public boolean canControl;

    public AudioStatus() {
    }

    public AudioStatus(Parcel in) {
        muted = in.readInt() != 0;
        volume = in.readInt();
        canControl = in.readInt() != 0;
    }

    void writeTo(Parcel dest) {
        dest.writeInt(muted ? 1 : 0);
        dest.writeInt(volume);
        dest.writeInt(canControl ? 1 : 0);
    }
}
