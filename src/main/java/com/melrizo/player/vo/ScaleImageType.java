package com.melrizo.player.vo;

public enum ScaleImageType {
    Fit("fit"),
    Stretch("stretch"),
    Zoom("zoom"),
    None("none");

    private final String mName;

    ScaleImageType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
