package slide.pager;

import com.melrizo.player.view.slide.data.SlideData;

import java.util.List;

/**
 * One page per slide. Crossing from the last page to the first adds one to the holder offset,
 * crossing back takes one off.
 */
public class PlaylistSource extends SlideSource {

    public PlaylistSource(final List slides, final boolean ordered) {
        super(slides, ordered);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    protected int wrapOffset(final int position, final int currentPosition, final SlideHolder sourceHolder, final SlideHolder currentHolder) {
        final SlideHolder base = sourceHolder != null ? sourceHolder : currentHolder;
        int offset = base != null ? base.offset : 0;
        final int count = getCount();
        if (count > 1 && currentPosition == count - 1 && position == 0) {
            offset += 1;
        } else if (count > 1 && currentPosition == 0 && position == count - 1) {
            offset -= 1;
        }
        return offset;
    }

    @Override
    public SlideHolder createHolder(final int position, final int currentPosition, final long resumeTime, final SlideHolder slideHolder, final SlideHolder currentHolder) {
        final SlideData slide = (SlideData) slides.get(position);
        if (resumeTime > 0) {
            slide.resumePosition = resumeTime;
        }
        return new SlideHolder(slide, position, wrapOffset(position, currentPosition, slideHolder, currentHolder));
    }
}
