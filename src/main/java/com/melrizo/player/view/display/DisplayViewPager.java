/*
 * Extends ViewPager with a swipe switch and a TouchHandler that is told the current page on each
 * touch and scroll. With swiping off, touches are neither intercepted nor consumed, so the pager
 * moves only through setCurrentItem calls. A custom Scroller can be swapped in through reflection.
 */
package com.melrizo.player.view.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class DisplayViewPager extends ViewPager {
    private boolean swipeEnabled;
    private TouchHandler touchHandler;

    public DisplayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandler(context);
    }

    private void initTouchHandler(Context context) {
        this.touchHandler = new TouchHandler(context);
    }

    /**
     * After an instant jump the adapter is notified so its pages are refreshed for the new
     * position; a smooth scroll leaves the adapter untouched.
     */
    public void setCurrentItemAndNotify(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
        if (!smoothScroll) {
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so with swiping off the superclass never sees the event.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.swipeEnabled) {
            return false;
        }
        // The pager handles the touch first, so on release the handler sees the page it settles on.
        boolean handled = super.onTouchEvent(event);
        this.touchHandler.onTouch(getCurrentItem(), event);
        return handled;
    }

    /**
     * The handler is created in the constructor, so a callback can be set at any time after
     * construction.
     */
    public void setOnTouchCallback(TouchHandler.Callback listener) {
        this.touchHandler.setCallback(listener);
    }

    public void setSwipeEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setViewPagerScroller(Scroller scroller) {
        // Replaces the pager's private scroller field via reflection.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            // On failure the stack trace is printed and the pager keeps its existing scroller.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // This runs for every scroll frame, so the handler hears the current item many times
        // during a swipe, not once per page change.
        this.touchHandler.onPageSelected(getCurrentItem());
    }
}
