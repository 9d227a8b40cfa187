package com.melrizo.player.vo;

/**
 * Badge position in percent of the screen; null sides are not set.
 */
public class PowerByMelriZoPosition {
    public Float top;
    public Float bottom;
    public Float left;
    public Float right;
    public Float width;
}
