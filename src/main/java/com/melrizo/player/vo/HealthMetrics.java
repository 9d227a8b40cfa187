package com.melrizo.player.vo;

public class HealthMetrics {
    public String trigger;
    public int tempCpu;
    public long ramFreeMb;
    public long diskFreeMb;
    public float deviceUptimeHour;
    public String netType;
    public int wifiRssi;
    public boolean pingSuccess;
    public int dropFrameCount;
    public String hdmiStatus;
    public int trimMemoryCount;
    public int webViewKilledCount;
    public int webViewHangCount;
    public int maxTempCpu;
    public int netDisconnectedCount;
    public float appUptimeHour;
    public boolean heavyContent;
    public int freezeCount;
    public long maxFreezeDurationMs;
    public String videoInfo;
}
