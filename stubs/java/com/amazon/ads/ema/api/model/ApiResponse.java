package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class ApiResponse implements Parcelable {
    public int code;
    public String message;
    public Object data;

    public ApiResponse() {
    }

    public ApiResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
        data = in.readValue(getClass().getClassLoader());
    }

    void writeTo(Parcel dest) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeValue(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
