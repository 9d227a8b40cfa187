package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VolumeFaderTest {

    @Test
    public void fadeOutReachesSilenceAfterDelayAndDuration() {
        ManualScheduler clock = new ManualScheduler();
        List<Float> applied = new ArrayList<>();
        VolumeFader fader = new VolumeFader(clock, applied::add, 1f);

        fader.fadeTo(0f, 300, 1200);
        clock.advanceTo(299);
        assertTrue("nothing changes during the delay", applied.isEmpty());

        clock.advanceTo(900);
        float mid = fader.getCurrentVolume();
        assertTrue("half way the volume is between the ends: " + mid, mid > 0f && mid < 1f);

        clock.advanceTo(1500);
        assertEquals(0f, fader.getCurrentVolume(), 0f);
        assertEquals(0f, applied.get(applied.size() - 1), 0f);
    }

    @Test
    public void reversingMidFadeStartsFromTheCurrentVolume() {
        ManualScheduler clock = new ManualScheduler();
        VolumeFader fader = new VolumeFader(clock, v -> { }, 1f);
        fader.fadeTo(0f, 0, 1000);
        clock.advanceTo(500);
        float reached = fader.getCurrentVolume();

        fader.fadeTo(1f, 0, 1000);
        clock.advanceTo(510);
        assertTrue(Math.abs(fader.getCurrentVolume() - reached) < 0.1f);
        clock.advanceTo(2000);
        assertEquals(1f, fader.getCurrentVolume(), 0f);
    }

    @Test
    public void dbCurveMidpointIsMinusTenDecibels() {
        assertEquals(0.316f, VolumeFader.interpolateVolume(1f, 0.1f, 0.5f), 0.001f);
    }
}
