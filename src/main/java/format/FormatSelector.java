package format;

/**
 * Video format choice for YouTube downloads and streams.
 */
public final class FormatSelector {
    /** The heights YouTube offers, lowest first. */
    private static final int[] HEIGHTS = {144, 240, 360, 480, 720, 1080, 1440, 2160};

    private FormatSelector() {}

    /** The highest offered height not above the given one; 144 for anything lower. */
    public static int snapHeight(int height) {
        int snapped = HEIGHTS[0];
        for (int h : HEIGHTS) {
            if (h <= height) snapped = h;
        }
        return snapped;
    }
}
