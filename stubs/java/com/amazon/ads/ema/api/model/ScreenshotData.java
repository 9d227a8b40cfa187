package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class ScreenshotData {
    public boolean chunked;
    public long totalSize;
    public byte[] imageData;
    public int widthPx;
    public int heightPx;

    public ScreenshotData() {
    }

    public ScreenshotData(Parcel in) {
        chunked = in.readInt() != 0;
        totalSize = in.readLong();
        imageData = in.createByteArray();
        widthPx = in.readInt();
        heightPx = in.readInt();
    }

    void writeTo(Parcel dest) {
        dest.writeInt(chunked ? 1 : 0);
        dest.writeLong(totalSize);
        dest.writeByteArray(imageData);
        dest.writeInt(widthPx);
        dest.writeInt(heightPx);
    }
}
