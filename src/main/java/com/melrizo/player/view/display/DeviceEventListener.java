package com.melrizo.player.view.display;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.playback2.DisplaySlideData;
import app.settings.AppPreferences;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.DisplayData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import pager.NetworkInfo2;
import scheduler.SchedulerProvider;
import slide.pager.PageLocation;
import slide.pager.SlideFragments;
import slide.pager.SlidePagerAdapter;
import slide.pager.SlideScroller;
import slide.pager.SyncPosition;
import state.UpdateState;

/**
 * Slideshow controller of a DisplayFragment: puts the loaded slides into the pager, starts at the
 * synced or stored position, advances to the next page when a slide's duration is over, and holds
 * while paused, pinned by a slide, or in the background.
 */
public class DeviceEventListener implements TouchHandler.Callback, ViewPager.OnPageChangeListener {

    private final SchedulerProvider schedulers;
    private final UpdateState updateState;
    private final DisplayViewPager viewPager;
    private final SlidePagerAdapter adapter;
    private final DisplayData displayData;
    private final Callbacks callbacks;

    private DisplaySlideData slideData;
    private Disposable advanceTimer;
    // Time of the slide already played when slideStartedAt was taken, and that moment
    // (elapsedRealtime); slideStartedAt is 0 while the clock is held.
    private long slideOffset;
    private long slideStartedAt;
    // Offset the current slide started from.
    private long startOffset;
    // Time left in the slide as sync play reckons it, or -1 to use the slide's duration.
    private long syncRemaining = -1;
    private boolean resumed;
    private boolean displayPaused;
    private boolean flagsPaused;
    private int pinnedPosition = -1;
    // Set while the controller itself moves the pager, so onPageSelected leaves the start to it.
    private boolean moving;

    public DeviceEventListener(Context context, AppPreferences preferences, SchedulerProvider schedulers,
                               UpdateState updateState, DisplayViewPager viewPager, SlidePagerAdapter adapter,
                               DisplayData displayData, View containerView, View overlayView, Callbacks callbacks) {
        this.schedulers = schedulers;
        this.updateState = updateState;
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.displayData = displayData;
        this.callbacks = callbacks;
        viewPager.setViewPagerScroller(new SlideScroller(context, SlideFragments.getViewPagerInterpolator(),
                preferences, viewPager, adapter));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOnTouchCallback(this);
        // Only a display inside a kiosk player takes swipes.
        viewPager.setSwipeEnable(isKioskActive());
    }

    /**
     * Shows a newly loaded slide list, starting at the synced or stored position.
     */
    public void applySlide(DisplaySlideData data) {
        slideData = data;
        List slides = data.dataList;
        SyncPosition start = SlideFragments.computePosition(updateState, displayData, data.totalDataTimes, slides);
        adapter.setData(slides, null, data.subPlaylistMap, start.index, start.offset, data.playEveryData, null);
        adapter.notifyDataSetChanged();
        setPage(start.index, false);
        callbacks.onMusicReady(data);
        startSlide(start.index, start.offset);
    }

    private void startSlide(int position, long offset) {
        cancelTimer();
        if (adapter.getSlideCount() == 0) return;
        if (pinnedPosition != position) {
            // A hold belongs to the page that asked for it.
            pinnedPosition = -1;
        }
        slideOffset = offset;
        startOffset = offset;
        // While held, the clock starts only when the hold ends.
        slideStartedAt = isHeld() ? 0 : SystemClock.elapsedRealtime();
        SlideData slide = slideAt(position);
        syncRemaining = -1;
        if (slide != null && displayData.deviceData.syncPlay) {
            Long remaining = SlideFragments.computeStartTime(slideData, adapter.getSlideCount(), position, slide);
            if (remaining != null && remaining < 0) {
                // Out of step with the other screens: jump to the synced slide.
                SyncPosition sync = SlideFragments.positionFromState(slideData);
                if (sync != null && sync.index != position && sync.index < adapter.getSlideCount()) {
                    setPage(sync.index, false);
                    startSlide(sync.index, sync.offset);
                    return;
                }
            } else if (remaining != null) {
                syncRemaining = remaining;
            }
        }
        if (slide != null && displayData.playlist != null && displayData.playlist._id != null) {
            updateState.saveResult(displayData.playlist._id, new SyncPosition(position, offset, slide));
        }
        callbacks.onSlideShown(slide);
        scheduleAdvance();
    }

    private boolean isHeld() {
        return !resumed || displayPaused || flagsPaused || pinnedPosition == viewPager.getCurrentItem();
    }

    private void scheduleAdvance() {
        cancelTimer();
        if (isHeld() || (adapter.getSlideCount() < 2 && !adapter.hasSingleSlide())) return;
        SlideData slide = slideAt(viewPager.getCurrentItem());
        long duration = slide != null ? slide.getDuration() : 0;
        if (slide instanceof BlankSlideData && adapter.hasSingleSlide() && slideData != null) {
            // The blank page stands between the play-every pages' plays for their interval.
            duration = ((SlideData) slideData.playEveryData.dataList.get(0)).getPlayEvery();
        }
        long left = syncRemaining >= 0 ? syncRemaining - (getPosition() - startOffset) : duration - getPosition();
        // A slide without a duration ends by itself (video, web page) or stays.
        if (duration <= 0 && syncRemaining < 0) return;
        advanceTimer = Completable.timer(Math.max(0, left), TimeUnit.MILLISECONDS, schedulers.computation())
                .observeOn(schedulers.main())
                .subscribe(this::advance);
    }

    /**
     * The page's slide; before the pager has built the page, the loaded list's entry.
     */
    private SlideData slideAt(int position) {
        SlideData slide = adapter.getSlideData(position);
        if (slide == null && slideData != null && position >= 0 && position < slideData.dataList.size()) {
            slide = (SlideData) slideData.dataList.get(position);
        }
        return slide;
    }

    private void advance() {
        PageLocation next = adapter.getRelativeLocation(1);
        if (next == null) {
            next = adapter.getWrappedLocation(viewPager.getCurrentItem() + 1);
        }
        moveTo(next.position, next.restart);
    }

    /**
     * A jump or a wrap (restart) recreates the pages at once; a step to a neighbour scrolls.
     */
    private void moveTo(int position, boolean restart) {
        if (position != viewPager.getCurrentItem()) {
            setPage(position, !restart);
        }
        startSlide(position, 0);
    }

    private void setPage(int position, boolean smoothScroll) {
        moving = true;
        try {
            viewPager.setCurrentItemAndNotify(position, smoothScroll);
        } finally {
            moving = false;
        }
    }

    private void cancelTimer() {
        if (advanceTimer != null) {
            advanceTimer.dispose();
            advanceTimer = null;
        }
    }

    private void holdClock() {
        if (slideStartedAt > 0) {
            slideOffset += SystemClock.elapsedRealtime() - slideStartedAt;
            slideStartedAt = 0;
        }
        cancelTimer();
    }

    private void releaseClock() {
        if (slideStartedAt == 0) {
            slideStartedAt = SystemClock.elapsedRealtime();
        }
        scheduleAdvance();
    }

    private void updateHold() {
        if (isHeld()) {
            holdClock();
        } else {
            releaseClock();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A page the user swiped to starts here; the controller's own moves start theirs.
        if (!moving) {
            startSlide(position, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTap(int position) {
        SlideData slide = slideAt(position);
        if (slide != null) {
            callbacks.onKioskCheck(slide);
        }
    }

    @Override
    public void onSwipe(int from, int to) {
        onTap(to);
    }

    /**
     * Forgets the shown list; the next applySlide starts anew.
     */
    public void restart() {
        cancelTimer();
        slideData = null;
        pinnedPosition = -1;
    }

    public void reset() {
        restart();
        adapter.setSlides(Collections.emptyList());
        setPage(0, false);
    }

    public void onPause() {
        resumed = false;
        updateHold();
    }

    public void onResume() {
        resumed = true;
        updateHold();
    }

    public void destroy() {
        cancelTimer();
        viewPager.removeOnPageChangeListener(this);
        viewPager.setOnTouchCallback(null);
    }

    public boolean isKioskActive() {
        return displayData.kioskPlayer != null;
    }

    /**
     * Length of one pass through the slides and the time left in the current pass.
     */
    public NetworkInfo2 getTimeoutInfo() {
        if (slideData == null) return null;
        List slides = slideData.dataList;
        int current = viewPager.getCurrentItem();
        long total = 0;
        long played = 0;
        for (int i = 0; i < slides.size(); i++) {
            long d = ((SlideData) slides.get(i)).getDuration();
            total += d;
            if (i < current) played += d;
        }
        played += getPosition();
        return new NetworkInfo2(total, Math.max(0, total - played));
    }

    public void updateDisplayItems(int position, int kioskDuration, List playlistItems) {
        callbacks.updateZones(position, kioskDuration, playlistItems);
    }

    public void updateItems(int num, List items) {
        callbacks.updateZone(num, items);
    }

    /**
     * A web slide started loading: its time on screen starts now.
     */
    public void loadKioskUrl(String assetId) {
        if (isCurrentAsset(assetId)) {
            startSlide(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * A web slide finished loading after delayMs: that time is added back to its time on screen.
     */
    public void loadKioskUrlWithDelay(String assetId, long delayMs) {
        if (isCurrentAsset(assetId)) {
            slideOffset -= delayMs;
            scheduleAdvance();
        }
    }

    private boolean isCurrentAsset(String assetId) {
        SlideData slide = slideAt(viewPager.getCurrentItem());
        return assetId != null && slide != null && slide.assets != null && assetId.equals(slide.assets._id);
    }

    /**
     * A slide asks to hold (paused true) or to go on; the zone is marked selected meanwhile.
     */
    public void updatePosition(int position, boolean paused) {
        if (paused) {
            pinnedPosition = position;
        } else if (pinnedPosition == position) {
            pinnedPosition = -1;
        }
        callbacks.setSelected(paused);
        updateHold();
    }

    public WebView getWebView() {
        return adapter.getWebView();
    }

    /**
     * Steps by a key: right/next goes on one slide, left/previous back one.
     */
    public boolean selectIndex(int keyCode) {
        int offset;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                offset = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
                offset = -1;
                break;
            default:
                return false;
        }
        if (adapter.getSlideCount() < 2 && !adapter.hasSingleSlide()) return false;
        PageLocation location = adapter.getWrappedLocation(viewPager.getCurrentItem() + offset);
        moveTo(location.position, location.restart);
        return true;
    }

    public SyncPosition getSyncPosition() {
        return SlideFragments.positionFromState(slideData);
    }

    /**
     * pause true holds the slideshow and the current page, false lets both go on.
     */
    public boolean stepPlayback(boolean pause, boolean forced) {
        displayPaused = pause;
        boolean handled = adapter.advanceCurrent(pause, forced);
        updateHold();
        return handled;
    }

    public boolean isDisplayPaused() {
        return displayPaused || flagsPaused;
    }

    public void setDucked(boolean ducked) {
        adapter.setFragmentPaused(ducked);
    }

    public void setPlaybackFlags(boolean muted, boolean paused) {
        flagsPaused = paused;
        adapter.setAllFlags(muted, paused);
        updateHold();
    }

    public String getCurrentSlideName() {
        return adapter.getCurrentSlideName();
    }

    /**
     * Time into the current slide in ms.
     */
    public long getPosition() {
        return slideOffset + (slideStartedAt > 0 ? SystemClock.elapsedRealtime() - slideStartedAt : 0);
    }

    public interface Callbacks {
        void updateZone(int zone, List items);

        void updateZones(int mode, int duration, List devices);

        void onMusicReady(DisplaySlideData slide);

        void onSlideShown(SlideData slide);

        boolean onKioskCheck(SlideData slide);

        void setSelected(boolean selected);
    }
}
