package slide.pager;

import com.melrizo.player.view.slide.data.SlideData;

/**
 * A page that shows a slide from outside the list (a play-every insertion) in place of the
 * list's slide.
 */
public class SlideDataHolder extends SlideHolder {
    private final SlideData pageSlide;

    public SlideDataHolder(final SlideData slide, final int total, final int offset, final SlideData pageSlide) {
        super(slide, total, offset);
        this.pageSlide = pageSlide;
    }

    public SlideData getPageSlide() {
        return pageSlide;
    }
}
