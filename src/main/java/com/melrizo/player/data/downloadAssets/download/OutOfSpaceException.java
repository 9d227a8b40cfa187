package com.melrizo.player.data.downloadAssets.download;

/**
 * Not enough free space for a download.
 */
public class OutOfSpaceException extends Exception {
    public OutOfSpaceException() {
    }
}
