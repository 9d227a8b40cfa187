/*
 * Watches every touch before normal dispatch and, while the left drawer is locked, compares the
 * down and up x positions to detect a rightward drag.
 */
package com.melrizo.player.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Reports a left-to-right swipe to a listener while the left drawer is locked closed.
 */
public class CustomDrawerLayout extends DrawerLayout {
    public interface SwipeListener {
        void onSwipe();
    }

    private SwipeListener swipeListener;
    /**
     * Holds the x of the last ACTION_DOWN seen while locked; an up without a matching locked down
     * is compared against that older value.
     */
    float touchStartX;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int dir = Gravity.LEFT;
        final int drawerState = this.getDrawerLockMode(dir);
        final int action = event.getAction();

        // 1: drawer locked closed
        if (drawerState == 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                touchStartX = event.getX();
            } else if (action == MotionEvent.ACTION_UP) {
                final float touchEndX = event.getX();
                // The drag must exceed 100 pixels to the right: a down at 40 and an up at 170
                // gives 130 and fires. Leftward drags give negative values and never fire.
                if (touchEndX - touchStartX > 100 && swipeListener != null) {
                    swipeListener.onSwipe();
                }
            }
        }

        // The event always continues to DrawerLayout, so the swipe check never consumes touches.
        return super.dispatchTouchEvent(event);
    }

    public void setOnSwipeWhenLockListener(SwipeListener listener) {
        swipeListener = listener;
    }
}
