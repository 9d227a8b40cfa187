package com.melrizo.player.view.displaystandalone;

import java.util.List;

/**
 * Result of one standalone scan: the slides found, or the reason there are none.
 */
public class DisplayStandaloneSlideData {
    public final Exception error;
    public final List slide;

    private DisplayStandaloneSlideData(Exception error, List slide) {
        this.error = error;
        this.slide = slide;
    }

    public static DisplayStandaloneSlideData error(Exception error) {
        return new DisplayStandaloneSlideData(error, null);
    }

    public static DisplayStandaloneSlideData success(List slides) {
        return new DisplayStandaloneSlideData(null, slides);
    }

    /** No SD card or USB storage is mounted. */
    public static class NoSDCard extends Exception {
    }

    /** More than one storage root is mounted, so the content folder is ambiguous. */
    public static class MultipleSDCard extends Exception {
    }

    /** The standalone folder holds no image or video. */
    public static class FileNotFound extends Exception {
    }
}
