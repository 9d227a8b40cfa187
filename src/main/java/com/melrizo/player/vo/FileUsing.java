package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * A cached file still in use, by its cache file name.
 */
public class FileUsing implements Serializable {
    public String fileName;
    public boolean isDocument;

    public FileUsing(String fileName) {
        this.fileName = fileName;
    }

    public FileUsing(String fileName, boolean isDocument) {
        this.fileName = fileName;
        this.isDocument = isDocument;
    }
}
