package com.melrizo.player.util.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigStalenessTest {

    @Test
    public void goesStaleOnTheThirdMissAndRecoversOnTheNextConfig() {
        ConfigStaleness s = new ConfigStaleness();
        assertNull(s.recordConfig(1_000L));
        assertNull(s.recordMiss());
        assertNull(s.recordMiss());
        assertEquals(ConfigStaleness.Verdict.WENT_STALE, s.recordMiss());
        assertNull(s.recordMiss());
        assertEquals(4, s.getStaleCount());
        assertEquals(9L, s.ageSeconds(10_999L));
        assertEquals(ConfigStaleness.Verdict.RECOVERED, s.recordConfig(20_000L));
        assertNull(s.recordConfig(21_000L));
        assertEquals(0, s.getStaleCount());
    }

    @Test
    public void aConfigBeforeTheThresholdOnlyResetsTheCount() {
        ConfigStaleness s = new ConfigStaleness();
        assertEquals(-1L, s.ageSeconds(5_000L));
        s.recordMiss();
        s.recordMiss();
        assertNull(s.recordConfig(5_000L));
        assertNull(s.recordMiss());
        assertNull(s.recordMiss());
        assertEquals(ConfigStaleness.Verdict.WENT_STALE, s.recordMiss());
    }
}
