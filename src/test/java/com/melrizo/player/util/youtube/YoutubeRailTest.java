package com.melrizo.player.util.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class YoutubeRailTest {

    @Test
    public void nativeRoutesNeedTheGateAndACachedSource() {
        assertEquals(YoutubeRail.Route.WEBVIEW_RAIL_UNAVAILABLE, YoutubeRail.route(false, true, false, "v", true, true, null, false));
        assertEquals(YoutubeRail.Route.WEBVIEW_DISABLED, YoutubeRail.route(true, false, false, "v", true, true, null, false));
        assertEquals(YoutubeRail.Route.NATIVE, YoutubeRail.route(true, true, false, "v", true, true, null, false));
        assertEquals(YoutubeRail.Route.NATIVE_STREAM, YoutubeRail.route(true, true, false, "v", false, true, null, false));
        // A stream cannot honour the embed's start/end options.
        assertEquals(YoutubeRail.Route.WEBVIEW_NOT_CACHED, YoutubeRail.route(true, true, true, "v", false, true, null, false));
        assertEquals(YoutubeRail.Route.NATIVE_PLAYLIST, YoutubeRail.route(true, true, false, null, false, false, "L", true));
        assertEquals(YoutubeRail.Route.WEBVIEW_LIST_NOT_CACHED, YoutubeRail.route(true, true, false, "v", true, false, "L", false));
    }

    @Test
    public void aFailedSourceIsHeldBackThenOfferedAgain() {
        YoutubeUrlResolver resolver = new YoutubeUrlResolver();
        resolver.setBackend((id, live) -> new YoutubeUrlResolver.StreamInfo("http://s/" + id, null, live));
        assertNotNull(resolver.resolve("v", false, 1000));
        assertEquals("http://s/v", resolver.getCached("v", 2000).url);
        resolver.reportSourceError("v", 3000);
        assertNull(resolver.getCached("v", 4000));
        assertNull(resolver.lookup("v", 3000 + YoutubeUrlResolver.FAILURE_BACKOFF_MS - 1));
        resolver.resolve("v", false, 5000);
        assertNotNull(resolver.getCached("v", 6000));
        // Addresses expire.
        assertNull(resolver.getCached("v", 5000 + YoutubeUrlResolver.URL_TTL_MS));
    }
}
