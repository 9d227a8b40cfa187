package com.melrizo.player.view.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.playback2.DisplaySlideData;

import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.DeviceData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.PlayEveryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import scheduler.SchedulerProvider;
import slide.pager.SlidePagerAdapter;
import state.UpdateState;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceEventListenerTest {

    /** A page that stays on screen for a fixed time. */
    static class TimedSlide extends BlankSlideData {
        private final long ms;
        private final String name;

        TimedSlide(DisplayData data, String name, long ms) {
            super(data);
            this.name = name;
            this.ms = ms;
        }

        @Override
        protected long getDurationMillis() {
            return ms;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** Builds the pages' holders as the real adapter does, but hosts plain fragments. */
    static class TestAdapter extends SlidePagerAdapter {
        TestAdapter(FragmentManager fm, DisplayViewPager pager) {
            super(fm, pager);
        }

        @Override
        public Fragment getItem(int position) {
            super.getItem(position);
            return new Fragment();
        }
    }

    private final TestScheduler timers = new TestScheduler();
    private final List<String> shown = new ArrayList<>();
    private final List<Boolean> selected = new ArrayList<>();
    private final List<String> touched = new ArrayList<>();
    private DisplayViewPager pager;
    private DeviceEventListener controller;
    private DisplayData displayData;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pager = new DisplayViewPager(activity, null);
        pager.setId(android.R.id.primary);
        activity.setContentView(pager);
        displayData = new DisplayData();
        displayData.deviceData = DeviceData.fromLocal();
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override
            public Scheduler main() {
                return Schedulers.trampoline();
            }

            @Override
            public Scheduler io() {
                return Schedulers.trampoline();
            }

            @Override
            public Scheduler computation() {
                return timers;
            }
        };
        controller = new DeviceEventListener(activity, null, schedulers, new UpdateState(), pager,
                new TestAdapter(activity.getSupportFragmentManager(), pager), displayData, null, null,
                new DeviceEventListener.Callbacks() {
                    @Override
                    public void updateZone(int zone, List items) {
                    }

                    @Override
                    public void updateZones(int mode, int duration, List devices) {
                    }

                    @Override
                    public void onMusicReady(DisplaySlideData slide) {
                    }

                    @Override
                    public void onSlideShown(SlideData slide) {
                        shown.add(slide != null ? slide.getName() : null);
                    }

                    @Override
                    public boolean onKioskCheck(SlideData slide) {
                        touched.add(slide.getName());
                        return false;
                    }

                    @Override
                    public void setSelected(boolean isSelected) {
                        selected.add(isSelected);
                    }
                });
        controller.onResume();
    }

    private void play(long... durations) {
        List<SlideData> slides = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < durations.length; i++) {
            slides.add(new TimedSlide(displayData, "s" + i, durations[i]));
            total += durations[i];
        }
        controller.applySlide(DisplaySlideData.create(total, slides, null, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the timers run for ms, then lets the pager lay out its pages as a frame would. */
    private void tick(long ms) {
        timers.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slidesAdvanceInOrderByTheirDurationAndWrap() {
        play(5000, 3000, 2000);
        assertEquals(0, pager.getCurrentItem());

        tick(4999);
        assertEquals(0, pager.getCurrentItem());
        tick(1);
        assertEquals(1, pager.getCurrentItem());
        tick(3000);
        assertEquals(2, pager.getCurrentItem());
        tick(2000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList("s1", "s2", "s0"), shown.subList(shown.size() - 3, shown.size()));
    }

    @Test
    public void pausingHoldsTheSlideUntilPlaybackGoesOn() {
        play(5000, 3000);
        controller.stepPlayback(true, false);
        assertTrue(controller.isDisplayPaused());
        tick(60000);
        assertEquals(0, pager.getCurrentItem());

        controller.stepPlayback(false, false);
        tick(5000);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aSlideThatHoldsItselfKeepsTheScreenAndSelectsTheZone() {
        play(5000, 3000);
        controller.updatePosition(0, true);
        tick(60000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList(true), selected);

        controller.updatePosition(0, false);
        tick(5000);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aDragThatStaysOnItsPageIsNoSwipeWhenTheTimerLaterChangesPage() {
        play(5000, 3000);
        tick(5000);
        pager.setSwipeEnable(true);
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
        tick(3000);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(touched.toString(), touched.isEmpty());
    }

    @Test
    public void keysStepBackAndForth() {
        play(5000, 3000, 2000);
        assertTrue(controller.selectIndex(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, pager.getCurrentItem());
        assertTrue(controller.selectIndex(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, pager.getCurrentItem());
        assertFalse(controller.selectIndex(KeyEvent.KEYCODE_A));
    }

    @Test
    public void keysReachThePlayEveryPageAfterASingleSlide() {
        List<SlideData> every = Arrays.asList(new TimedSlide(displayData, "pe", 2000));
        controller.applySlide(DisplaySlideData.create(5000, Arrays.asList(new TimedSlide(displayData, "s0", 5000)),
                null, new PlayEveryData(every, null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.selectIndex(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(controller.selectIndex(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void timeoutInfoCountsTheRestOfThePass() {
        play(5000, 3000, 2000);
        tick(5000);
        assertEquals(10_000L, controller.getTimeoutInfo().durationMs);
        assertTrue(controller.getTimeoutInfo().timeoutMs <= 5000L);
    }
}
