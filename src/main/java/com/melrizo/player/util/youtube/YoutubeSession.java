package com.melrizo.player.util.youtube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The YouTube videos the loaded playlists want, per zone, and the resolver that serves their
 * stream addresses. setVideoIds/setWebUrls stage a zone's wants; commit makes them current.
 */
public final class YoutubeSession {
    private static YoutubeSession instance;

    private final YoutubeUrlResolver resolver = new YoutubeUrlResolver();
    private final Map<String, List<String>> stagedIds = new HashMap<>();
    private final Map<String, List<String>> stagedUrls = new HashMap<>();
    private final Map<String, List<String>> videoIds = new HashMap<>();
    private final Map<String, List<String>> webUrls = new HashMap<>();

    public static synchronized YoutubeSession getInstance() {
        if (instance == null) {
            instance = new YoutubeSession();
        }
        return instance;
    }

    /** The session if one was started, else null. */
    public static synchronized YoutubeSession current() {
        return instance;
    }

    public YoutubeUrlResolver getResolver() {
        return resolver;
    }

    public YoutubeUrlResolver getUrlResolver() {
        return resolver;
    }

    public synchronized void setVideoIds(String zone, List<String> ids) {
        stagedIds.put(zone, new ArrayList<>(ids));
    }

    public synchronized void setWebUrls(String zone, List<String> urls) {
        stagedUrls.put(zone, new ArrayList<>(urls));
    }

    public synchronized void commit() {
        videoIds.putAll(stagedIds);
        webUrls.putAll(stagedUrls);
        stagedIds.clear();
        stagedUrls.clear();
    }
}
