package com.melrizo.player.vo;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor or ai trigger: when its event fires (and its script, if any, agrees) the rule's asset or
 * playlist plays, or playing stops for a stop rule.
 */
public class TriggerRule extends Resource {
    public String event;
    public String jsValue;
    public String action;
    public Range range;
    public DeviceData deviceData;

    public boolean isStopPlaying() {
        return "stop".equals(action);
    }

    /**
     * Matched when it has no time range or now is inside it.
     */
    public boolean isMatch() {
        if (range == null) return true;
        long now = System.currentTimeMillis();
        return DateUtils.parseIsoLocal(range.startDate) <= now && now < DateUtils.parseIsoLocal(range.endDate);
    }

    /**
     * The rule's own fields for web listeners; null if they cannot be written.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("action", action);
            json.put("currentType", currentType);
            json.put("currentAssetId", currentAssetId);
            json.put("currentPlaylistId", currentPlaylistId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected Size getSize() {
        return DeviceUtils.getScreenSize();
    }

    @Override
    protected Size getPercentSize() {
        return new Size(100.0f, 100.0f);
    }

    @Override
    protected int getViewWidth() {
        return DeviceUtils.getScreenWidth();
    }

    @Override
    protected int getViewHeight() {
        return DeviceUtils.getScreenHeight();
    }

    @Override
    protected DeviceData getDeviceData() {
        return deviceData;
    }

    @Override
    protected boolean getSupportAudio() {
        return true;
    }

    @Override
    protected boolean isSupportBackgroundMusic() {
        return true;
    }
}
