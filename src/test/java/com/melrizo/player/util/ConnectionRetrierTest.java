package com.melrizo.player.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppPreferences;
import scheduler.DefaultSchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRetrierTest {

    @Test
    public void sixAttemptsInsideTheWindowUnlockWithoutACode() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectionRetrier retrier = new ConnectionRetrier(context, new DefaultSchedulerProvider(), new AppPreferences(context));
        int[] confirmed = {0};
        retrier.setListener(() -> confirmed[0]++);
        for (int i = 0; i < 5; i++) retrier.onAttempt(null);
        assertEquals("five taps are not enough", 0, confirmed[0]);
        retrier.onAttempt(null);
        assertEquals(1, confirmed[0]);
        // The window closed with the unlock; counting starts again.
        for (int i = 0; i < 5; i++) retrier.onAttempt(null);
        assertEquals(1, confirmed[0]);
        retrier.reset();
    }
}
