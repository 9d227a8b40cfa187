package slide.pager;

import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.PlayEveryData;

import java.util.List;

/**
 * The list's slides followed, on each pass, by the play-every slides.
 */
public class PlayEverySource extends PlaylistSource {
    private final PlayEveryData playEveryData;

    public PlayEverySource(final List slides, final boolean ordered, final PlayEveryData playEveryData) {
        super(slides, ordered);
        this.playEveryData = playEveryData;
    }

    @Override
    public int getCount() {
        return slides.size() + playEveryData.dataList.size();
    }

    @Override
    public SlideHolder createHolder(final int position, final int currentPosition, final long resumeTime, final SlideHolder slideHolder, final SlideHolder currentHolder) {
        if (position < slides.size()) {
            return super.createHolder(position, currentPosition, resumeTime, slideHolder, currentHolder);
        }
        final SlideData every = (SlideData) playEveryData.dataList.get(position - slides.size());
        return new SlideDataHolder(every, position, wrapOffset(position, currentPosition, slideHolder, currentHolder), every);
    }
}
