package com.melrizo.player.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melrizo.player.App;
import com.melrizo.player.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebVideoPlayerActivityTest {
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void useTestClock() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
    }

    private void advance(long seconds) {
        // One second at a time, so what the timers post to the main thread runs in between.
        for (long s = 0; s < seconds; s++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsTheVideoAndLeavesAbout93SecondsAfterThePageFinished() {
        Intent intent = new Intent(App.getInstance(), WebVideoPlayerActivity.class)
                .putExtra("PATH_VIDEO_KEY", "https://player.example/video/1");
        WebVideoPlayerActivity activity = Robolectric.buildActivity(WebVideoPlayerActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://player.example/video/1", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://player.example/video/1");
        advance(90);
        assertFalse(activity.isFinishing());
        advance(5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonLeaves() {
        WebVideoPlayerActivity activity = Robolectric.buildActivity(WebVideoPlayerActivity.class).setup().get();
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
