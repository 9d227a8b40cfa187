package slide.pager;

import com.melrizo.player.view.slide.data.SlideData;

/**
 * What one pager page shows: slide; total, the slide's place in the played list (its fragment keeps
 * it as realPosition, matched against sync-play slots); and offset, the count of times the list
 * has wrapped since the start (negative when going back), which picks sub-playlist rotations.
 */
public class SlideHolder {
    protected final SlideData slide;
    public final int total;
    public final int offset;

    public SlideHolder(final SlideData slide, final int total, final int offset) {
        this.slide = slide;
        this.total = total;
        this.offset = offset;
    }

    public SlideData getSlide() {
        return slide;
    }
}
