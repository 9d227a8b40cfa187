package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class UpdateStatus implements Parcelable {
    public boolean cmsUpdateAvailable;
    public String cmsCurrentVersion;
    public String cmsTargetVersion;
    public String cmsUpdateStatus;
    public int cmsDownloadProgress;
    public boolean osUpdateAvailable;
    public String osCurrentVersion;
    public String osTargetVersion;
    public String osUpdateStatus;
    public int osDownloadProgress;

    public UpdateStatus() {
    }

    public UpdateStatus(Parcel in) {
        cmsUpdateAvailable = in.readInt() != 0;
        cmsCurrentVersion = in.readString();
        cmsTargetVersion = in.readString();
        cmsUpdateStatus = in.readString();
        cmsDownloadProgress = in.readInt();
        osUpdateAvailable = in.readInt() != 0;
        osCurrentVersion = in.readString();
        osTargetVersion = in.readString();
        osUpdateStatus = in.readString();
        osDownloadProgress = in.readInt();
    }

    void writeTo(Parcel dest) {
        dest.writeInt(cmsUpdateAvailable ? 1 : 0);
        dest.writeString(cmsCurrentVersion);
        dest.writeString(cmsTargetVersion);
        dest.writeString(cmsUpdateStatus);
        dest.writeInt(cmsDownloadProgress);
        dest.writeInt(osUpdateAvailable ? 1 : 0);
        dest.writeString(osCurrentVersion);
        dest.writeString(osTargetVersion);
        dest.writeString(osUpdateStatus);
        dest.writeInt(osDownloadProgress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTo(dest);
    }

    public static final Creator<UpdateStatus> CREATOR = new Creator<UpdateStatus>() {
        @Override
        public UpdateStatus createFromParcel(Parcel in) {
            return new UpdateStatus(in);
        }

        @Override
        public UpdateStatus[] newArray(int size) {
            return new UpdateStatus[size];
        }
    };
}
