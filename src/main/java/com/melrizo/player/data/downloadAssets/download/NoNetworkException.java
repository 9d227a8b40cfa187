package com.melrizo.player.data.downloadAssets.download;

/**
 * No network connection when a download starts.
 */
public class NoNetworkException extends Exception {
    public NoNetworkException() {
    }
}
