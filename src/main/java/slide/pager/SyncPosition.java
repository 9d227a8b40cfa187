package slide.pager;

import com.melrizo.player.view.slide.data.SlideData;

/**
 * A place in the slide list: the slide at index, offset ms into it. slide may be null for an
 * empty list.
 */
public class SyncPosition {
    public final int index;
    public long offset;
    public final SlideData slide;

    public SyncPosition(final int index, final long offset, final SlideData slide) {
        this.index = index;
        this.offset = offset;
        this.slide = slide;
    }

    /**
     * Keeps the offset inside the slide: a negative offset, or one at or past the end of a slide
     * with a known duration, becomes 0.
     */
    public void normalize() {
        if (offset < 0) {
            offset = 0;
        } else if (slide != null && slide.getDuration() > 0 && offset >= slide.getDuration()) {
            offset = 0;
        }
    }

    /** Time left in the slide from offset, in ms. */
    public long remainingOffset() {
        final long duration = slide != null ? slide.getDuration() : 0;
        return duration - offset;
    }

    @Override
    public String toString() {
        return "SyncPosition{index=" + index + ", offset=" + offset + '}';
    }
}
