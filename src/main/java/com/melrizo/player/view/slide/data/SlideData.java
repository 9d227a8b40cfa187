package com.melrizo.player.view.slide.data;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.KioskPlayer;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * One page of the slideshow. It travels to its fragment inside the argument bundle, so it and
 * everything it holds must be Serializable. Slides built without an asset (blank padding,
 * standalone files) hold an empty one with no id.
 */
public abstract class SlideData implements Serializable {
    public final DisplayData displayData;
    public final Assets assets;

    /** Where playback resumes, in ms into the slide; 0 plays from the start. */
    public long resumePosition;
    /** Set on every page by the pager (setPlaybackFlags). */
    public boolean muted;
    public boolean paused;
    public boolean enabled = true;
    /** The slide's position may be saved and restored (resume on next). */
    public boolean trackable;
    /** No proof-of-play record is written for this slide. */
    public boolean noTracking;
    public KioskPlayer kioskPlayer;
    /** Transition time for the scroll to this slide (ms, 0 = the settings' value) and its rate. */
    public long sourceDuration;
    public int sourceRate;
    public String transitionType;
    /** Offset into the slide (ms) given by sync play; markResumed moves it to resumePosition. */
    public long startTime;
    public String uniqueId;
    /** A sub-playlist's cap on this slide's duration (ms); 0 = no cap. */
    public long maxDurationMs;

    protected SlideData(DisplayData displayData, Assets assets) {
        this.displayData = displayData;
        this.assets = assets;
        if (displayData != null) {
            this.kioskPlayer = displayData.kioskPlayer;
            this.trackable = displayData.isResumeOnNext() || displayData.isSubResumeOnNext;
        }
    }

    /** The content's own length in ms. */
    protected long getDurationMillis() {
        return assets != null ? assets.getMiliDuration() : 0;
    }

    /** Time this slide stays on screen, in ms: its length, capped by maxDurationMs when set. */
    public long getDuration() {
        long duration = getDurationMillis();
        if (maxDurationMs > 0 && (duration <= 0 || duration > maxDurationMs)) {
            return maxDurationMs;
        }
        return duration;
    }

    public long getDurationMs() {
        return getDuration();
    }

    public long getLengthMs() {
        return getDurationMillis();
    }

    public boolean isFinite() {
        return getDuration() > 0;
    }

    public boolean isLooping() {
        return false;
    }

    /** Called when the page starts: a sync-play offset becomes the resume position, once. */
    public void markResumed() {
        if (startTime > 0) {
            resumePosition = startTime;
            startTime = 0;
        }
    }

    public boolean isMuteForced() {
        return muted || (displayData != null && displayData.isParentMuted);
    }

    /** Slides with sound, which another playing overlay silences. */
    public boolean hasOverlay() {
        return false;
    }

    public String getName() {
        return assets != null ? assets.name : null;
    }

    /** The pages this slide stands for in the flat list; a folder gives its items. */
    public List<SlideData> getSlides() {
        return Collections.singletonList(this);
    }

    public boolean isPlayEvery() {
        return assets != null && assets.playEvery > 0;
    }

    public boolean isPlayEveryEnabled() {
        return assets != null && assets.playEveryEnabled;
    }

    /** The play-every interval in ms. */
    public long getPlayEvery() {
        return assets != null ? assets.playEvery : 0;
    }

    /** The address this slide loads from the network when shown, or null when it needs none. */
    public String getFetchInfo() {
        return null;
    }
}
