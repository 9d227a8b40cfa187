package com.melrizo.player.view.slide.data;

import app.download.PagedResult;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document shown as its rendered page images, each page for pageDuration ms, in a loop.
 * filePath is the downloaded document, null when the pages were fetched already rendered.
 */
public class PdfSlideData extends FileSlideData {
    public final String scaleType;
    public final List<File> pages = new ArrayList<>();
    public final int pageCount;
    public final File filePath;
    private final long pageDuration;

    /** A page and the time (ms) it still has on screen. */
    public static class PageTiming implements Serializable {
        public final int index;
        public final long millis;

        public PageTiming(int index, long millis) {
            this.index = index;
            this.millis = millis;
        }
    }

    public PdfSlideData(DisplayData displayData, Assets assets, PagedResult result, long pageDuration, String scaleType) {
        super(displayData, assets, result);
        if (result != null && result.pages != null) {
            for (Object page : result.pages) {
                pages.add((File) page);
            }
        }
        this.pageCount = pages.size();
        this.filePath = result != null ? result.file : null;
        this.pageDuration = pageDuration;
        this.scaleType = scaleType;
    }

    @Override
    protected long getDurationMillis() {
        return pageDuration * Math.max(1, pageCount);
    }

    @Override
    public boolean needsDownload() {
        return pages.isEmpty();
    }

    @Override
    public boolean isAvailable() {
        return !pages.isEmpty() && pages.get(0).exists();
    }

    public long pageDurationMillis(int index) {
        return pageDuration;
    }

    /** Where page index starts within the document's run, in ms. */
    public long pageOffsetMillis(int index) {
        return index * pageDuration;
    }

    public File pageFile(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public PageTiming startPosition() {
        return new PageTiming(0, pageDuration);
    }

    /** The page and its remaining time for resumePosition (ms into the run). */
    public PageTiming currentPosition() {
        if (pageCount == 0 || pageDuration <= 0 || resumePosition <= 0) {
            return startPosition();
        }
        long offset = resumePosition % (pageDuration * pageCount);
        int index = (int) (offset / pageDuration);
        return new PageTiming(index, pageDuration - offset % pageDuration);
    }

    /** The pages come from the server already rendered, not from a local document. */
    public boolean isRemote() {
        return filePath == null;
    }

    public String title() {
        return getFileName();
    }
}
