package com.melrizo.player.vo;

/**
 * Heartbeat answer; the server's time.
 */
public class HeartBeatRes {
    public String serverTime;
}
