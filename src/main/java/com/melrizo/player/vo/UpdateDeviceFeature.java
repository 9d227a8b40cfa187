package com.melrizo.player.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of device feature flags made on the player; only the set (non-null) flags are sent.
 */
public class UpdateDeviceFeature {
    public Boolean isDisableAutoUpdate;
    public Boolean isDisplayOfflineIndicator;
    public Boolean isDownloadingStatusDisabled;

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (isDisableAutoUpdate != null) json.put("isDisableAutoUpdate", isDisableAutoUpdate);
        if (isDisplayOfflineIndicator != null) json.put("isDisplayOfflineIndicator", isDisplayOfflineIndicator);
        if (isDownloadingStatusDisabled != null) json.put("isDownloadingStatusDisabled", isDownloadingStatusDisabled);
        return json;
    }
}
