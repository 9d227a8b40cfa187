package com.melrizo.player.vo;

/**
 * The system WebView package: name and version.
 */
public class BrowserInfo {
    public String name;
    public String version;

    public BrowserInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
