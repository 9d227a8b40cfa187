package com.melrizo.player.view.main;

/**
 * How VideoView fits the video into its bounds.
 */
public enum VideoScaleType {
    FIT,
    FILL,
    INSIDE,
    ZOOM
}
