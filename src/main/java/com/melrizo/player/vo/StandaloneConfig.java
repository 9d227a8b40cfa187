package com.melrizo.player.vo;

/**
 * config.json of a standalone folder; seconds, 0 meaning the default.
 */
public class StandaloneConfig {
    public String scaleImage;
    public String scaleVideo;
    public int imageDuration;
    public int maxDuration;

    /** Milliseconds an image shows; 10 s by default. */
    public long getImageDuration() {
        return (imageDuration > 0 ? imageDuration : 10) * 1000L;
    }

    /** Milliseconds a slide may last at most; 0 for no limit. */
    public long getMaxDuration() {
        return maxDuration > 0 ? maxDuration * 1000L : 0L;
    }
}
