package com.melrizo.player.util.dashboardshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardLoadDeciderTest {

    /** A 16x16 frame: left half dark, right half light, shifted by `shift` columns. */
    private static int[] frame(int shift) {
        int[] px = new int[256];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                px[y * 16 + x] = ((x + shift) % 16) < 8 ? 0xFF101010 : 0xFFF0F0F0;
            }
        }
        return px;
    }

    private static final int[] BLANK = new int[256];

    @Test
    public void pageWithoutContractIsLoadedAfterThreeSimilarFramesAndMinimumTime() {
        DashboardLoadDecider decider = new DashboardLoadDecider();
        assertEquals(DashboardLoadDecider.Outcome.KEEP_POLLING, decider.evaluate(null, frame(0), 0, 256, 5_000));
        assertEquals(DashboardLoadDecider.Outcome.KEEP_POLLING, decider.evaluate(null, frame(0), 0, 256, 10_000));
        assertEquals(DashboardLoadDecider.Outcome.LOADED, decider.evaluate(null, frame(0), 0, 256, 15_000));
        // Sticky.
        assertEquals(DashboardLoadDecider.Outcome.LOADED, decider.evaluate(null, frame(4), 0, 256, 20_000));
    }

    @Test
    public void changingFramesRestartTheRunAndBlankFramesCountForNothing() {
        DashboardLoadDecider decider = new DashboardLoadDecider();
        decider.evaluate(null, frame(0), 0, 256, 5_000);
        decider.evaluate(null, frame(0), 0, 256, 10_000);
        // A very different frame restarts the stable run.
        assertEquals(DashboardLoadDecider.Outcome.KEEP_POLLING, decider.evaluate(null, frame(4), 0, 256, 15_000));
        // A blank (unpainted) frame is no sample.
        assertEquals(DashboardLoadDecider.Outcome.KEEP_POLLING, decider.evaluate(null, BLANK, 0, 256, 16_000));
        assertEquals(DashboardLoadDecider.Outcome.KEEP_POLLING, decider.evaluate(null, frame(4), 0, 256, 17_000));
        assertEquals(DashboardLoadDecider.Outcome.LOADED, decider.evaluate(null, frame(4), 0, 256, 18_000));
    }

    @Test
    public void neverSettlingPageStopsAtTheCap() {
        DashboardLoadDecider decider = new DashboardLoadDecider();
        assertEquals(DashboardLoadDecider.Outcome.CAP_REACHED, decider.evaluate(null, frame(3), 0, 256, 90_000));
    }

    @Test
    public void contractSignalDecidesAlone() {
        DashboardLoadDecider rendered = new DashboardLoadDecider();
        assertEquals(DashboardLoadDecider.Outcome.LOADED,
                rendered.evaluate("{\"state\":\"rendered\",\"renderCount\":2}", BLANK, 0, 256, 1_000));
        assertEquals(2, rendered.getRenderCount());

        DashboardLoadDecider failed = new DashboardLoadDecider();
        assertEquals(DashboardLoadDecider.Outcome.ERROR,
                failed.evaluate("\"{\\\"state\\\":\\\"error\\\",\\\"code\\\":\\\"E42\\\"}\"", frame(0), 0, 256, 1_000));
        assertEquals("E42", failed.getErrorCode());
        assertTrue(failed.isReadinessSeen());
    }
}
