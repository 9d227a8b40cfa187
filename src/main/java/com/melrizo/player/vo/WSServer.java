package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * One socket server from the config, with its call counters. A server that keeps failing for the
 * give-up time is set inactive, and is tried again after the retry time.
 */
public class WSServer implements Serializable {
    public String url;
    public String wsPath;
    public int factor;

    public long total;
    public long success;
    public long failed;
    public long lastCall;
    public long lastSuccess;
    public long lastFailed;
    public long firstFailed;
    public long inactiveTime;
    public boolean isActive = true;

    public WSServer(String url, String wsPath, int factor) {
        this.url = url;
        this.wsPath = wsPath;
        this.factor = factor;
    }

    public void increaseTotal() {
        total++;
        lastCall = System.currentTimeMillis();
    }

    public void increaseSuccess() {
        success++;
        lastSuccess = System.currentTimeMillis();
        firstFailed = 0;
        isActive = true;
    }

    /**
     * @param giveupAfterMs failing this long since the first failure makes the server inactive
     */
    public void increaseFailed(int giveupAfterMs) {
        long now = System.currentTimeMillis();
        failed++;
        lastFailed = now;
        if (firstFailed == 0) firstFailed = now;
        if (now - firstFailed >= giveupAfterMs) {
            isActive = false;
            inactiveTime = now;
        }
    }

    /**
     * @param retryAfterMs an inactive server is usable again this long after it was disabled
     */
    public boolean isValid(int retryAfterMs) {
        return isActive || System.currentTimeMillis() - inactiveTime >= retryAfterMs;
    }
}
