/*
 * Base for pager page sources. It keeps the given slide list, without copying it, together with
 * the ordered flag. Subclasses supply the page count and build a SlideHolder for each position.
 */
package slide.pager;

import java.util.List;

public abstract class SlideSource {
    protected final List slides;
    protected final boolean ordered;

    protected SlideSource(final List slides, final boolean ordered) {
        this.slides = slides;
        this.ordered = ordered;
    }

    public abstract int getCount();

    public abstract SlideHolder createHolder(final int position, final int currentPosition, final long resumeTime, final SlideHolder slideHolder, final SlideHolder currentHolder);
}
