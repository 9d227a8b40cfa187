package com.melrizo.player.vo;

public enum BackgroundAudioType {
    MP3("mp3"),
    URL("url");

    private final String mName;

    BackgroundAudioType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
