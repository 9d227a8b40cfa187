package com.melrizo.player.data.downloadAssets.download;

/**
 * The download target cannot be written.
 */
public class StorageWriteException extends Exception {
    public StorageWriteException(String message) {
        super(message);
    }
}
