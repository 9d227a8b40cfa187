/*
 * Feeds slide fragments to the display pager and tracks which page is current. setData clears
 * everything, builds the visible order, and wraps that list in a play-every or a plain page
 * source. In getItem the source turns each pager position into a SlideHolder, whose slide becomes
 * the fragment. Live fragments and holders are kept in sparse maps by position and dropped on
 * destroyItem, so queries only see pages the pager still holds. setPrimaryItem moves the current
 * position and holder that the other methods read.
 */
package slide.pager;

import app.slide.Haltable;
import app.slide.VolumeDuckListener;
import app.slide.WebSlideView;
import app.splitscreen.di.SplitScreenFragment;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrizo.player.data.PlaylistSlideSet;
import com.melrizo.player.view.display.DisplayViewPager;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.SubPlaylistSlideData;
import com.melrizo.player.vo.PlayEveryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SlidePagerAdapter extends FragmentStatePagerAdapter {
    protected final DisplayViewPager viewPager;

    /**
     * Slides in the order setData received them; getCustomOrder maps visible slides back to
     * indices in this list.
     */
    protected final List allSlides = new ArrayList<>();
    /**
     * Slides in display order. The page source is built on this same list object.
     */
    protected final List visibleSlides = new ArrayList<>();

    /**
     * Resume offset for the starting page only; setPrimaryItem clears it.
     */
    protected long resumeTime;
    protected int currentPosition;
    protected SlideHolder currentHolder;
    protected Map subPlaylistMap;
    protected PlayEveryData playEveryData;

    protected boolean ordered = false;

    protected final SparseArray holders = new SparseArray<>();
    private final SparseArray fragments = new SparseArray<>();
    private SlideSource pageSource;

    public SlidePagerAdapter(final FragmentManager fragmentManager, final DisplayViewPager pager) {
        // Behavior 1 is the androidx mode in which only the current fragment is resumed.
        super(fragmentManager, 1);
        viewPager = pager;
    }

    /**
     * Copies the list into visibleSlides, reordered only when customOrder has exactly one index
     * per slide. For example, [A, B, C] with the order [2, 0, 1] gives [C, A, B].
     */
    private void applyOrder(final List all, final List customOrder) {
        if (customOrder != null && customOrder.size() == all.size()) {
            final List ordered = selectByIndices(all, customOrder);
            visibleSlides.addAll(ordered);
        } else {
            visibleSlides.addAll(all);
        }
    }

    /**
     * Replaces a sub-playlist entry's content in place with the slide its set holds for this
     * position and the entry's slide index. A missing map, set or slide leaves the entry
     * unchanged.
     */
    private void applySubPlaylistItem(final int position, final SlideData slideData) {
        if (slideData instanceof SubPlaylistSlideData) {
            final SubPlaylistSlideData data = (SubPlaylistSlideData) slideData;
            if (subPlaylistMap != null) {
                final PlaylistSlideSet set = (PlaylistSlideSet) subPlaylistMap.get(data.playlistUid);
                if (set != null) {
                    final SlideData subItem = set.getSlideAt(position, data.slideIndex);
                    if (subItem != null) {
                        data.replaceWith(subItem);
                    }
                }
            }
        }
    }

    /**
     * An out-of-range index throws, and a repeated index repeats its slide.
     */
    private List selectByIndices(final List source, final List indices) {
        final List result = new ArrayList();
        for (Integer i : (List<Integer>) indices) {
            result.add((SlideData) source.get(i));
        }
        return result;
    }

    public int getSlideCount() {
        return visibleSlides.size();
    }

    /**
     * Returns null with fewer than two pages. If the target page is live and skippable, the target
     * moves once more in the same direction, except with exactly two slides, where null is
     * returned. For example, current page 3, offset 1 and a skippable page 4 give page 5 before
     * wrapping.
     */
    public PageLocation getRelativeLocation(int offset) {
        if (getCount() < 2) {
            return null;
        }
        int position = currentPosition + offset;
        final Fragment fragment = (Fragment) fragments.get(position);
        if (fragment instanceof ScrollablePage) {
            final ScrollablePage page = (ScrollablePage) fragment;
            if (page.isSkippable()) {
                if (getSlideCount() == 2) {
                    return null;
                } else {
                    position += offset; // skip over this page
                }
            }
        }
        return getWrappedLocation(position);
    }

    /**
     * Any negative position becomes the last page, and any position at or past count becomes 0.
     * Both cases set restartSlide, as does any jump of more than one page. For example, with count
     * 5, current page 4 and position 5, the result is page 0 with a restart.
     */
    public PageLocation getWrappedLocation(int position) {
        final int count = getCount();
        boolean restartSlide = Math.abs(position-currentPosition)>1;
        if (position < 0) {
            position = count-1;
            restartSlide = true;
        } else if (position >= count) {
            position = 0;
            restartSlide = true;
        }
        return new PageLocation(position, restartSlide);
    }

    /**
     * Each index comes from indexOf, so when two slides are equal the first match is used.
     */
    public List getCustomOrder() {
        if (!ordered) {
            return null;
        } else{
            final List order = new ArrayList<>();
            for (final SlideData visible : (List<SlideData>)visibleSlides) {
                order.add(allSlides.indexOf(visible));
            }
            return order;
        }
    }

    public WebView getWebView() {
        final Fragment current = (Fragment) fragments.get(currentPosition);
        if (current instanceof WebSlideView) {
            final WebSlideView webView = (WebSlideView) current;
            return webView.getWebView();
        } else {
            return null;
        }
    }

    /**
     * Passes atEnd as moveByStep's second argument. Returns false when the current page is not
     * live or not scrollable.
     */
    public boolean advanceCurrent(final boolean forward, final boolean atEnd) {
        final Object current = fragments.get(currentPosition);
        if (current instanceof ScrollablePage) {
            return ((ScrollablePage) current).moveByStep(forward, atEnd);
        } else {
            return false;
        }
    }

    public boolean isCurrentDone() {
        return isPageDone(currentPosition);
    }

    public boolean isPageDone(final int position) {
        final Object page = fragments.get(position);
        if (page instanceof ScrollablePage) {
            final ScrollablePage scrollablePage = (ScrollablePage) page;
            return scrollablePage.isLoaded();
        } else {
            return false;
        }
    }

    public boolean hasSingleSlide() {
        return playEveryData != null && visibleSlides.size() == 1;
    }

    /**
     * Boxed so that null can stand for a current page that is not live or not scrollable.
     */
    public Boolean getCurrentPageFlag() {
        Object current = fragments.get(currentPosition);
        if (current instanceof ScrollablePage) {
            return ((ScrollablePage) current).isAtEnd();
        } else {
            return null;
        }
    }

    /**
     * Halts the current page when it supports it. The scroller calls this once scrolling goes
     * idle.
     */
    public void resumeCurrent() {
        final Fragment fragment = (Fragment) fragments.get(currentPosition);
        if (fragment instanceof Haltable) {
            ((Haltable)fragment).halt();
        }
    }

    /**
     * Updates the data objects for visible and play-every slides as well as every live scrollable
     * page.
     */
    public void setAllFlags(final boolean muted, final boolean paused) {
        for (final SlideData slideData : (List<SlideData>) visibleSlides) {
            slideData.muted = muted;
            slideData.paused = paused;
        }
        if (playEveryData != null) {
            for (final Object item : playEveryData.dataList) {
                final SlideData slideData = (SlideData) item;
                slideData.muted = muted;
                slideData.paused = paused;
            }
        }
        // Walks the map by index and keyAt because the keys are sparse pager positions.
        for (int i=0; i<fragments.size(); i++) {
            final int key = fragments.keyAt(i);
            final Fragment fragment = (Fragment) fragments.get(key);
            if (fragment instanceof ScrollablePage) {
                final ScrollablePage scrollablePage = (ScrollablePage) fragment;
                scrollablePage.setPlaybackFlags(muted, paused);
            }
        }
    }

    /**
     * Ignored when the size does not match. The ordered flag and page source are left alone; the
     * base source holds this same list, so it sees the new order.
     */
    public void reorderSlides(List customOrder) {
        if (customOrder != null && customOrder.size() == allSlides.size()) {
            final List ordered = selectByIndices(allSlides, customOrder);
            visibleSlides.clear();
            visibleSlides.addAll(ordered);
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Both maps are cleared before the superclass removes the fragment, so position lookups
        // never return a destroyed page.
        fragments.remove(position);
        holders.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Zero before setData, so the pager requests no items until a source exists.
        if (pageSource != null) {
            return pageSource.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemPosition(final Object object) {
        // position none: pages are always recreated
        return -2;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Whatever the superclass hands back is recorded as the live page at this position.
        final Fragment ret = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, ret);
        return ret;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return super.isViewFromObject(view, object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        // Until a current holder exists, only the page at the start position from setData can
        // become primary, so early callbacks for other pages cannot move the start. Every accepted
        // call clears resumeTime.
        if (currentHolder != null || position == currentPosition) {
            super.setPrimaryItem(container, position, object);
            resumeTime = 0;
            currentPosition = position;
            currentHolder = (SlideHolder) holders.get(position);
        } else {
            // other pages are ignored until a current holder is set
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The new page is normally derived from the holder at the pager's current item.
        int viewPagerPosition = viewPager.getCurrentItem();
        SlideHolder sourceHolder = (SlideHolder) holders.get(viewPagerPosition);
        // Before any page has become current, a page at or before the start position is built with
        // no source holder.
        if (sourceHolder != null && currentHolder == null && position <= currentPosition) {
            sourceHolder = null;
        } else if (sourceHolder == null && currentHolder != null && viewPagerPosition != currentPosition) {
            sourceHolder = currentHolder;
            viewPagerPosition = currentPosition;
        }
        final long initialResumeTime = position == currentPosition ? resumeTime : 0;
        final SlideHolder slideHolder = pageSource.createHolder(position, viewPagerPosition, initialResumeTime, sourceHolder, currentHolder);
        holders.put(position, slideHolder);
        if (slideHolder instanceof SlideDataHolder) {
            return SlideFragments.createFragment(position, slideHolder.total, ((SlideDataHolder)slideHolder).getPageSlide());
        } else {
            // For other holders, the absolute offset is the index used for the sub-playlist
            // lookup, and the content swap happens before the fragment is built.
            final int originIndex = Math.abs(slideHolder.offset);
            final SlideData slideData = slideHolder.getSlide();
            applySubPlaylistItem(originIndex, slideData);
            return SlideFragments.createFragment(position, slideHolder.total, slideData);
        }
    }

    /**
     * A plain playlist starting at position 0 with no resume offset.
     */
    public void setSlides(final List slides) {
        setData(slides, null, null, 0, 0L, null, null);
    }

    public void setData(
            final List slides,
            final List customOrder,
            final Map subPlaylistMap,
            final int position,
            final long resumeTime,
            final PlayEveryData playEveryData,
            final List visibleOrder) {
        reset();
        this.resumeTime = resumeTime;
        this.currentPosition = position;
        this.subPlaylistMap = subPlaylistMap;
        allSlides.addAll(slides);
        // When customOrder is given, visibleOrder indexes into it rather than into slides,
        // although allSlides still holds slides.
        ordered = customOrder != null;
        this.playEveryData = playEveryData;
        applyOrder((customOrder != null) ? customOrder : slides, visibleOrder);
        // The source is created last, once visibleSlides is filled.
        if (playEveryData != null) {
            pageSource = new PlayEverySource(visibleSlides, ordered, playEveryData);
        } else {
            pageSource = new PlaylistSource(visibleSlides, ordered);
        }
    }

    /**
     * playEveryData, subPlaylistMap, ordered and pageSource are not cleared here; setData
     * overwrites them.
     */
    protected void reset() {
        currentPosition = 0;
        resumeTime = 0;
        currentHolder = null;
        fragments.clear();

        allSlides.clear();
        holders.clear();
        visibleSlides.clear();
    }

    public void setFragmentPaused(final boolean paused) {
        final Fragment fragment = (Fragment) fragments.get(currentPosition);
        if (fragment instanceof VolumeDuckListener) {
            final VolumeDuckListener listener = (VolumeDuckListener) fragment;
            listener.onDuck(paused);
        }
    }

    public SlideHolder getCurrentHolder() {
        return currentHolder;
    }

    public String getCurrentSlideName() {
        final SlideData data = getSlideData(currentPosition);
        if (data != null) {
            return data.getName();
        } else {
            return "";
        }
    }

    /**
     * Only a split-screen page reports a time, namely its timeout in ms; any other page, or none,
     * gives -1.
     */
    public long getCurrentTime() {
        final Fragment fragment = (Fragment) fragments.get(currentPosition);
        if (fragment instanceof SplitScreenFragment) {
            return ((SplitScreenFragment) fragment).getTimeoutMs();
        } else {
            return -1;
        }
    }

    /**
     * Null when the position has no live holder, which makes the scroller keep the default scroll.
     */
    public SlideData getSlideData(final int position) {
        final SlideHolder holder = (SlideHolder) holders.get(position);
        if (holder != null) {
            return holder.getSlide();
        } else {
            return null;
        }
    }

    public SlideHolder getHolder(final int i) {
        return (SlideHolder)holders.get(i);
    }
}
