package com.melrizo.player.vo;

public enum VideoStatusType {
    converting("converting");

    private final String mName;

    VideoStatusType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
