package com.melrizo.player.vo;

import android.graphics.Point;

import java.util.Random;

/**
 * Places the kiosk touch icon.
 */
public class KioskTouchLocation {
    private static final Random random = new Random();

    /**
     * A random top-left corner that keeps an icon of the given size inside the view.
     */
    public static Point getRandom(int iconSize, int viewWidth, int viewHeight) {
        int x = viewWidth > iconSize ? random.nextInt(viewWidth - iconSize) : 0;
        int y = viewHeight > iconSize ? random.nextInt(viewHeight - iconSize) : 0;
        return new Point(x, y);
    }
}
