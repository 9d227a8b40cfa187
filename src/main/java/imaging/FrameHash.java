package imaging;

/**
 * A 64-bit average hash of a frame's pixels (ARGB ints), for telling whether two frames look
 * alike: each bit says whether one of 64 equal runs of pixels is brighter than the frame's mean.
 */
public final class FrameHash {
    private FrameHash() {
    }

    private static int luma(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /** Every pixel in the range has the same color (an empty or not yet painted page). */
    public static boolean isBlank(int[] pixels, int offset, int count) {
        if (count <= 0) return true;
        int first = pixels[offset] & 0xffffff;
        for (int i = offset + 1; i < offset + count; i++) {
            if ((pixels[i] & 0xffffff) != first) return false;
        }
        return true;
    }

    public static long hash(int[] pixels, int offset, int count) {
        if (count <= 0) return 0L;
        int buckets = Math.min(64, count);
        long[] sums = new long[buckets];
        int[] sizes = new int[buckets];
        long total = 0;
        for (int i = 0; i < count; i++) {
            int b = (int) ((long) i * buckets / count);
            int l = luma(pixels[offset + i]);
            sums[b] += l;
            sizes[b]++;
            total += l;
        }
        double mean = (double) total / count;
        long hash = 0L;
        for (int b = 0; b < buckets; b++) {
            if ((double) sums[b] / sizes[b] > mean) hash |= 1L << b;
        }
        return hash;
    }

    /** Number of differing bits; 0 for alike frames, up to 64. */
    public static int distance(long a, long b) {
        return Long.bitCount(a ^ b);
    }
}
