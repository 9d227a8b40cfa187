package com.melrizo.player.util;

import java.io.File;

/**
 * Provisioning files read from attached storage.
 */
public class ConfigFileIo {

    /** The file's text, or null. */
    public static String readContent(String path) {
        return StorageUtil.readText(new File(path));
    }

    /** A Wi-Fi configuration file's text, or null. */
    public static String readConfigFile(String path) {
        return readContent(path);
    }

    /** A protected config file's text, decrypted with the app key (see CipherUtil). */
    public static String decode(String content) {
        return CipherUtil.decrypt(content);
    }
}
