/*
 * Shuffles a list in place, then, for lists longer than three, walks it from index 2 and swaps
 * later items forward to break two patterns: three neighbours sharing an extractor2 key, or four
 * sharing an extractor3 key.
 */
package app.backgroundmusic;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Shuffles a list and then spreads out runs of neighbouring items with the same key.
 */
public abstract class SpacedShuffler {

    public interface KeyExtractor {
        String extractKey(Object item);
    }

    public static void shuffleSpaced(List items, KeyExtractor extractor2, KeyExtractor extractor3) {
        // A list of three or fewer items is only shuffled.
        if (items.size() <= 3) {
            Collections.shuffle(items);
        } else {
            Collections.shuffle(items);
            spreadRuns(items, extractor2, extractor3);
        }
    }

    private static void spreadRuns(List items, KeyExtractor extractor2, KeyExtractor extractor3) {
        // Items before i are never moved again; positions after i may be disturbed, but they are
        // checked when i reaches them.
        for (int i = 2; i < items.size(); i++) {
            int limit = items.size() - i;
            // The guard caps the attempts at the number of items after i. A failed swap stops the
            // work at this index.
            for (int guard = 0; guard < limit; guard++) {
                if (!hasRunOfTwo(items, i, extractor2) && !hasRunOfThree(items, i, extractor3)) {
                    break;
                }
                if (!swapToSpace(items, i, extractor2, extractor3)) {
                    break;
                }
            }
        }
    }

    /**
     * Tries each later item in turn and keeps the first swap that ends both patterns at index. For
     * example, with keys A,A,A,B at index 2, swapping with index 3 gives A,A,B,A and returns true.
     */
    private static boolean swapToSpace(List items, int index, KeyExtractor extractor2, KeyExtractor extractor3) {
        boolean swapped = false;
        for (int j = index + 1; j < items.size(); j++) {
            Object temp = items.get(index);
            items.set(index, items.get(j));
            items.set(j, temp);
            if (hasRunOfTwo(items, index, extractor2) || hasRunOfThree(items, index, extractor3)) {
                // Reverts the swap when the pattern remains.
                items.set(j, items.get(index));
                items.set(index, temp);
            } else {
                swapped = true;
                break;
            }
        }
        return swapped;
    }

    /**
     * True when the item at index and the two before it share a non-empty extractor2 key. A null
     * or empty key never counts.
     */
    private static boolean hasRunOfTwo(List items, int index, KeyExtractor extractor2) {
        if (index < 2) {
            return false;
        }
        String key = extractor2.extractKey(items.get(index));
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return key.equals(extractor2.extractKey(items.get(index - 1)))
                && key.equals(extractor2.extractKey(items.get(index - 2)));
    }

    /**
     * Same as above, but with extractor3, the item at index and the three items before it.
     */
    private static boolean hasRunOfThree(List items, int index, KeyExtractor extractor3) {
        if (index < 3) {
            return false;
        }
        String key = extractor3.extractKey(items.get(index));
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return key.equals(extractor3.extractKey(items.get(index - 1)))
                && key.equals(extractor3.extractKey(items.get(index - 2)))
                && key.equals(extractor3.extractKey(items.get(index - 3)));
    }
}
