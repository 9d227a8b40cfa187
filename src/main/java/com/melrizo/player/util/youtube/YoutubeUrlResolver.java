package com.melrizo.player.util.youtube;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the stream addresses found for YouTube videos. Addresses come from a Backend (the
 * extractor), are kept for URL_TTL_MS, and a video whose source failed is not offered again for
 * FAILURE_BACKOFF_MS. Without a backend nothing new is resolved.
 */
public class YoutubeUrlResolver {
    static final long URL_TTL_MS = 5L * 60 * 60 * 1000;
    static final long FAILURE_BACKOFF_MS = 60_000L;

    /** Finds the current stream addresses of a video. */
    public interface Backend {
        StreamInfo resolve(String videoId, boolean live) throws Exception;
    }

    /** The addresses of one video: videoUrl (HLS for live), a separate audioUrl or null. */
    public static final class StreamInfo {
        public final String videoUrl;
        public final String audioUrl;
        public final boolean live;

        public StreamInfo(String videoUrl, String audioUrl, boolean live) {
            this.videoUrl = videoUrl;
            this.audioUrl = audioUrl;
            this.live = live;
        }
    }

    /** The address a player should open. */
    public static final class ResolvedStream {
        public final String url;
        public final boolean live;

        public ResolvedStream(String url, boolean live) {
            this.url = url;
            this.live = live;
        }
    }

    private static final class Entry {
        final StreamInfo info;
        final long resolvedAt;

        Entry(StreamInfo info, long resolvedAt) {
            this.info = info;
            this.resolvedAt = resolvedAt;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final Map<String, Long> failures = new HashMap<>();
    private Backend backend;

    public synchronized void setBackend(Backend backend) {
        this.backend = backend;
    }

    /** The fresh cached addresses of the video, or null. */
    public synchronized StreamInfo lookup(String videoId, long now) {
        if (videoId == null) return null;
        Long failedAt = failures.get(videoId);
        if (failedAt != null && now - failedAt < FAILURE_BACKOFF_MS) return null;
        Entry entry = entries.get(videoId);
        if (entry == null || now - entry.resolvedAt >= URL_TTL_MS) return null;
        return entry.info;
    }

    public ResolvedStream getCached(String videoId, long now) {
        StreamInfo info = lookup(videoId, now);
        return info == null ? null : new ResolvedStream(info.videoUrl, info.live);
    }

    /** Asks the backend for new addresses (blocking); null when there is no backend or it fails. */
    public ResolvedStream resolve(String videoId, boolean live, long now) {
        Backend b;
        synchronized (this) {
            b = backend;
        }
        if (b == null || videoId == null) return null;
        try {
            StreamInfo info = b.resolve(videoId, live);
            if (info == null || info.videoUrl == null) return null;
            synchronized (this) {
                entries.put(videoId, new Entry(info, now));
                failures.remove(videoId);
            }
            return new ResolvedStream(info.videoUrl, info.live);
        } catch (Exception e) {
            synchronized (this) {
                failures.put(videoId, now);
            }
            return null;
        }
    }

    public synchronized void invalidate(String videoId) {
        entries.remove(videoId);
    }

    /** The cached address no longer plays: drop it and hold off for a while. */
    public synchronized void reportSourceError(String videoId, long now) {
        entries.remove(videoId);
        failures.put(videoId, now);
    }

    public synchronized void clearFailure(String videoId) {
        failures.remove(videoId);
    }
}
