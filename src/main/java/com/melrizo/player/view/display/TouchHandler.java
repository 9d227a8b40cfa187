package com.melrizo.player.view.display;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns the pager's touches into user actions: a tap on the current page, or a swipe that ended
 * on another page. Page changes without a preceding touch (timed advances) are not reported.
 */
public class TouchHandler {
    private final int touchSlop;
    private Callback callback;
    private float downX;
    private float downY;
    private boolean moved;
    // Page under the finger when the gesture began; -1 when no gesture is pending.
    private int gesturePage = -1;

    public TouchHandler(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onTouch(int currentItem, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                gesturePage = currentItem;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    gesturePage = -1;
                    if (callback != null) callback.onTap(currentItem);
                } else if (currentItem == gesturePage) {
                    // The drag snapped back to its page, so no swipe is pending.
                    gesturePage = -1;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                gesturePage = -1;
                break;
            default:
                break;
        }
    }

    public void onPageSelected(int position) {
        if (gesturePage >= 0 && position != gesturePage) {
            int from = gesturePage;
            gesturePage = -1;
            if (callback != null) callback.onSwipe(from, position);
        }
    }

    public interface Callback {
        void onTap(int position);

        void onSwipe(int from, int to);
    }
}
