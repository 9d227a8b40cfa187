/*
 * Contract for pages that step through content, report end, load and skip state, and take playback
 * flags.
 */
package slide.pager;

public interface ScrollablePage {
    boolean moveByStep(boolean forward, boolean animate);

    boolean isAtEnd();

    boolean isLoaded();

    boolean isSkippable();

    void setPlaybackFlags(boolean muted, boolean paused);
}
