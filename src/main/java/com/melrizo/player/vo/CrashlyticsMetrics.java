package com.melrizo.player.vo;

public class CrashlyticsMetrics {
    public int tempCpu;
    public long ramFreeMb;
    public int dropFrame1h;
    public int maxTempCpu1h;
    public int webViewKilled1h;
    public int webViewHang1h;
    public int trimMemory1h;
    public float appUptimeHour;
    public float deviceUptimeHour;
    public boolean heavyContent;
    public int freezeCount1h;
    public long maxFreezeDuration1h;
}
