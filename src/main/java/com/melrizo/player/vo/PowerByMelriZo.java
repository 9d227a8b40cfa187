/*
 * Turns an optional position, width and opacity for the overlay named by fileURL into pixel sizes
 * for a given os string. getPosType picks one of four corners from whichever of top/bottom and
 * left/right are set, then scales the offsets through the DeviceUtils width and height factors.
 * getWidth and getOpacity fall back to 15 and 100 when values are missing.
 */
package com.melrizo.player.vo;

import com.melrizo.player.util.DeviceUtils;

public class PowerByMelriZo {

    public Integer opacity;
    public PowerByMelriZoPosition position;
    public String fileURL;

    public int getWidth(String os) {
        float width = 15;
        if (position != null && position.width != null) width = position.width;
        // Width is a percentage of the width factor: 15 with a factor of 1920 gives 288.
        return Math.round(width * DeviceUtils.getWidthFactor(os) / 100);
    }

    public float getOpacity() {
        // Stored as 0–100 and returned as 0–1, so 40 gives 0.4 and null gives 1.0.
        return (opacity != null ? opacity : 100) / 100f;
    }

    private int getPaddingX(String os, float defaultRight, float defaultBottom) {
        float paddingRight = defaultRight;
        float paddingBottom = defaultBottom;
        // In portrait the vertical offset drives the horizontal padding, swapping the axes;
        // getPaddingY mirrors this.
        if (DeviceUtils.isPortrait(os)) {
            return Math.round(paddingBottom * DeviceUtils.getWidthFactor(os) / 100);
        } else {
            return Math.round(paddingRight * DeviceUtils.getWidthFactor(os) / 100);
        }
    }

    public int getPaddingY(String os, float defaultRight, float defaultBottom) {
        float paddingRight = defaultRight;
        float paddingBottom = defaultBottom;
        if (DeviceUtils.isPortrait(os)) {
            return Math.round(paddingRight * DeviceUtils.getHeightFactor(os) / 100);
        } else {
            return Math.round(paddingBottom * DeviceUtils.getHeightFactor(os) / 100);
        }
    }

    public PowerByMelriZoPosType getPosType(String os) {
        float defaultRight = 1;
        float defaultBottom = 1.5f;
        // 1 = top-left, 2 = top-right, 3 = bottom-left, 4 = bottom-right
        int posType = 4;
        // With only top set the type is 2 with a horizontal offset of 1; with only bottom set it
        // stays 4; with neither top nor bottom, left and right are ignored and the defaults 1 and
        // 1.5 apply.
        if (position != null) {
            if (position.top != null) {
                defaultBottom = position.top;
                posType = 2;
                if (position.left != null) {
                    posType = 1;
                    defaultRight = position.left;
                } else if (position.right != null) {
                    posType = 2;
                    defaultRight = position.right;
                }
            } else if (position.bottom != null) {
                defaultBottom = position.bottom;
                if (position.left != null) {
                    posType = 3;
                    defaultRight = position.left;
                } else if (position.right != null) {
                    posType = 4;
                    defaultRight = position.right;
                }
            }
        }
        // By now defaultRight and defaultBottom hold the horizontal and vertical offsets of
        // whichever edges were chosen.
        int paddingX = getPaddingX(os, defaultRight, defaultBottom);
        int paddingY = getPaddingY(os, defaultRight, defaultBottom);
        return new PowerByMelriZoPosType(posType, paddingX, paddingY);
    }
}
