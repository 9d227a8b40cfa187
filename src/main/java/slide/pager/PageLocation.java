package slide.pager;

/**
 * A page to move to; restart is set when the move jumps or wraps, so the page starts over.
 */
public class PageLocation {
    public final int position;
    public final boolean restart;

    public PageLocation(final int position, final boolean restart) {
        this.position = position;
        this.restart = restart;
    }
}
