package snapshot;

/**
 * Measures on a small grid of ARGB pixels: brightness variance, a blank-frame test and a
 * difference hash (each bit: is a pixel brighter than its right neighbour).
 */
public final class ImageHash {
    /** A frame whose brightness varies less than this is taken as blank. */
    static final long UNIFORM_VARIANCE = 4;

    private ImageHash() {}

    private static int luma(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    public static long variance(int[] pixels, int w, int h) {
        int n = w * h;
        if (n == 0) return 0;
        long sum = 0, sumSq = 0;
        for (int i = 0; i < n; i++) {
            int y = luma(pixels[i]);
            sum += y;
            sumSq += (long) y * y;
        }
        return (sumSq - sum * sum / n) / n;
    }

    public static boolean isUniform(int[] pixels, int w, int h) {
        return variance(pixels, w, h) < UNIFORM_VARIANCE;
    }

    /** Up to 64 bits, row by row. */
    public static long hash(int[] pixels, int w, int h) {
        long bits = 0;
        int count = 0;
        for (int y = 0; y < h && count < 64; y++) {
            for (int x = 0; x + 1 < w && count < 64; x++) {
                bits <<= 1;
                if (luma(pixels[y * w + x]) > luma(pixels[y * w + x + 1])) bits |= 1;
                count++;
            }
        }
        return bits;
    }
}
