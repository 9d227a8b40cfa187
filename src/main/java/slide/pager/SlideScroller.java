/*
 * Construction registers the scroller with the pager as a page change listener, so onPageSelected
 * runs on this object before the scroll it names. The slides come from the adapter's live holders
 * through getSlideData, so a neighbour the pager has not built yet means a plain scroll. When
 * scrolling goes idle, the adapter is asked to halt the current page.
 */
package slide.pager;

import android.content.Context;
import android.os.Build;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.view.display.DisplayViewPager;
import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.RemoteVideoSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SplitScreenSlideData;
import com.melrizo.player.view.slide.data.VideoSlideData;

import app.settings.AppPreferences;
import app.transition.NoTransition;
import app.transition.SlideTransition;
import app.transition.VideoTransition;

/**
 * Scroller that picks the page transformer and scroll duration for each pager move from the two
 * slides involved. The position from onPageSelected fixes which slides those are.
 */
public class SlideScroller extends Scroller implements ViewPager.OnPageChangeListener {
    private final SlidePagerAdapter pagerAdapter;
    private final AppPreferences settings;
    private final DisplayViewPager viewPager;

    /**
     * Last position from onPageSelected; startScroll treats it as the page being left.
     */
    private int scrollPosition;

    public SlideScroller(final Context context, final Interpolator interpolator, final AppPreferences settings, final DisplayViewPager viewPager, final SlidePagerAdapter pagerAdapter) {
        super(context, interpolator);
        this.settings = settings;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * NoTransition always gives 0. A slide with a positive sourceDuration supplies both the
     * duration and its sourceRate; otherwise the settings' slide duration is used with no rate.
     */
    private int computeDuration(final ViewPager.PageTransformer newTransition, final SlideData nextSlide) {
        int duration = 0;
        int frameRate = 0;

        if (newTransition instanceof NoTransition) {
            return 0;
        } else if (nextSlide != null && nextSlide.sourceDuration > 0) {
            duration = (int)nextSlide.sourceDuration;
            frameRate = nextSlide.sourceRate;
        } else {
            duration = (int)settings.getSlideDuration();
        }

        // A positive rate scales the duration by 200 / (rate * 0.1), which is 2000 / rate. For
        // example, 500 at rate 25 gives 100000 / 2.5 = 40000, while a rate of 0 leaves the
        // duration unchanged.
        if (frameRate > 0) {
            // scale the duration by the slide's rate
            duration = (int)(duration * 200 / (frameRate * 0.1));
        }
        return duration;
    }

    private boolean isPlayingVideo(final SlideData slideData) {
        return slideData instanceof VideoSlideData &&
                ((VideoSlideData)slideData).playingVideo;
    }

    /**
     * These slides force NoTransition: blank slides, split screens with a video or audio zone, and
     * streaming remote video. Below API level S, a video slide that is playing does too.
     */
    private boolean isNoTransitionSlide(final SlideData slideData) {
        if (slideData instanceof BlankSlideData) {
            return true;
        } else if (slideData instanceof SplitScreenSlideData) {
            final SplitScreenSlideData splitScreenSlideData = (SplitScreenSlideData) slideData;
            return splitScreenSlideData.videoZone || splitScreenSlideData.audioZone;
        } else if (slideData instanceof  RemoteVideoSlideData) {
            return ((RemoteVideoSlideData)slideData).streaming;
        } else if (isOlderAndroid() && slideData instanceof VideoSlideData && ((VideoSlideData)slideData).playingVideo) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isVideoSlide(final SlideData slideData) {
        return slideData instanceof VideoSlideData ||
                slideData instanceof RemoteVideoSlideData;
    }

    /**
     * Returns NoTransition when the first slide is null, either slide forces it, or the second
     * slide is a playing video. Otherwise the first slide's transition type picks the transformer,
     * and a NoTransition between two video slides becomes a VideoTransition.
     */
    private ViewPager.PageTransformer chooseTransition(final SlideData originSlideData, final SlideData slideData) {
        final ViewPager.PageTransformer ret;
        if (originSlideData == null || isNoTransitionSlide(originSlideData) || isNoTransitionSlide(slideData) || isPlayingVideo(slideData)) {
            ret = new NoTransition();
        } else {
            SlideTransition transition = DeviceUtils.transitionFor(originSlideData.transitionType);
            if (transition instanceof NoTransition && isVideoSlide(slideData) && isVideoSlide(originSlideData) ) {
                transition = new VideoTransition();
            }
            ret = transition;
        }
        return ret;
    }

    private boolean isOlderAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Halting waits for the idle state, so it follows both settles and page changes.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.resumeCurrent();
        }
    }

    @Override
    public void onPageSelected(int position) {
        scrollPosition = position;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        final SlideData originSlideData;
        final SlideData slideData;
        // Settling back onto the same page has no destination slide. Otherwise a positive dx
        // moves to the next position, anything else to the previous one.
        if (viewPager.getCurrentItem() == scrollPosition) {
            originSlideData = null;
            slideData = null;
        } else if (dx > 0) {
            originSlideData = pagerAdapter.getSlideData(scrollPosition);
            slideData = pagerAdapter.getSlideData(scrollPosition+1);
        } else {
            originSlideData = pagerAdapter.getSlideData(scrollPosition);
            slideData = pagerAdapter.getSlideData(scrollPosition-1);
        }
        // Without holders for both slides, or when settling back, the requested duration is
        // used and the current transformer stays.
        if (originSlideData == null || slideData == null) {
            super.startScroll(startX, startY, dx, dy, duration);
        } else {
            // The arguments are passed as (destination, origin). As a result, the transition type
            // comes from the slide being moved to, and the playing-video check applies to the
            // slide being left.
            final ViewPager.PageTransformer newTransition = chooseTransition(slideData, originSlideData);
            final int newDuration = computeDuration(newTransition, slideData);

            super.startScroll(startX, startY, dx, dy, newDuration);
            // true requests reverse drawing order. The transformer stays installed for later
            // scrolls that fall back to the default.
            viewPager.setPageTransformer(true, newTransition);
        }
    }

}
