package com.melrizo.player.vo;

public enum BackgroundType {
    DEFAULT("default"),
    COLOR("color"),
    IMAGE("image"),
    TRANSPARENT("transparent");

    private final String mName;

    BackgroundType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
