package com.melrizo.player.vo;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The interactive kiosk page laid over an asset: its url, touch icon and timeout.
 */
public class KioskAsset implements Serializable {
    public String _id;
    public String kioskUrl;
    public boolean kioskPreloadUrl;
    public String returnedUrl;
    public int kioskTimeout;
    public boolean isPrivateMode;
    public boolean kioskShowTouchIcon;
    public String kioskTouchScreenIconAWSS3ID;
    public String kioskBucket;
    public int kioskTouchScreenIconSize;
    public String kioskTouchIconLocation;
    /** Seconds between two blinks of the touch icon. */
    public int kioskTouchIconBlinkingRate;
    public NavigationConfig navigationConfig;
    public int viewWidth;
    public int viewHeight;

    public boolean isHaveKiosk() {
        return !TextUtils.isEmpty(kioskUrl);
    }

    public String getKioskTouchScreenIconId() {
        return kioskTouchScreenIconAWSS3ID;
    }

    public long getBlinkingRate() {
        return kioskTouchIconBlinkingRate * 1000L;
    }

    /**
     * Any setting differing counts; a null asset is a change.
     */
    public boolean isKioskChange(KioskAsset asset) {
        if (asset == null) return true;
        Gson gson = new Gson();
        return !gson.toJson(this).equals(gson.toJson(asset));
    }

    public void clear() {
        copy(new KioskAsset());
    }

    public void copy(KioskAsset asset) {
        _id = asset._id;
        kioskUrl = asset.kioskUrl;
        kioskPreloadUrl = asset.kioskPreloadUrl;
        returnedUrl = asset.returnedUrl;
        kioskTimeout = asset.kioskTimeout;
        isPrivateMode = asset.isPrivateMode;
        kioskShowTouchIcon = asset.kioskShowTouchIcon;
        kioskTouchScreenIconAWSS3ID = asset.kioskTouchScreenIconAWSS3ID;
        kioskBucket = asset.kioskBucket;
        kioskTouchScreenIconSize = asset.kioskTouchScreenIconSize;
        kioskTouchIconLocation = asset.kioskTouchIconLocation;
        kioskTouchIconBlinkingRate = asset.kioskTouchIconBlinkingRate;
        navigationConfig = asset.navigationConfig;
        viewWidth = asset.viewWidth;
        viewHeight = asset.viewHeight;
    }
}
