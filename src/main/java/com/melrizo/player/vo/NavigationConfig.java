package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * Look of the kiosk navigation bar.
 */
public class NavigationConfig implements Serializable {
    public String iconPos;
    public String iconBackgroundColorType;
    public String iconBackgroundColor;
    public String style;
    public String fontSizeType;
    public float fontSize;
    public String backgroundColor;
    public float opacity;
    public boolean inPageNav;
    public boolean showVolume;
}
