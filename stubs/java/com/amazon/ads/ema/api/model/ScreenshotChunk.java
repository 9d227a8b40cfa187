package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class ScreenshotChunk implements Parcelable {
    public int code;
    public String message;
    public byte[] data;
    public boolean isLastChunk;

    public ScreenshotChunk() {
    }

    public ScreenshotChunk(Parcel in) {
        code = in.readInt();
        message = in.readString();
        data = in.createByteArray();
        isLastChunk = in.readInt() != 0;
    }

    void writeTo(Parcel dest) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeByteArray(data);
        dest.writeInt(isLastChunk ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<ScreenshotChunk> CREATOR = new Creator<ScreenshotChunk>() {
        @Override
        public ScreenshotChunk createFromParcel(Parcel in) {
            return new ScreenshotChunk(in);
        }

        @Override
        public ScreenshotChunk[] newArray(int size) {
            return new ScreenshotChunk[size];
        }
    };
}
