package com.melrizo.player.vo;

import java.util.List;

/**
 * A split-screen layout, read from its layout file.
 */
public class SplitScreenAsset extends PlayerData {
    public String id;
    public String originalFileName;
    public String primaryZone;
    public boolean respectPrimaryZoneTiming;
    /** Milliseconds. */
    public long scheduleDuration;
    public List<DisplayData> zones;
}
