/*
 * Yields, in order, the values of the first long iterator that do not appear in the second,
 * assuming both run in ascending order. It looks one value ahead: the constructor and every next
 * call run advance, which stores the next surviving value and the last value read from the second
 * iterator. Long.MAX_VALUE marks exhaustion.
 */
package util.merge;

import iterators.LongIterator;

import java.util.Locale;

public final class LongMergeIterator implements LongIterator {
    private final LongIterator first;
    private final LongIterator second;
    private long nextValue = Long.MIN_VALUE;
    private long lastValue = Long.MIN_VALUE;

    public LongMergeIterator(LongIterator first, LongIterator second) {
        this.first = first;
        this.second = second;
        advance();
    }

    // Moves to the next value of the first iterator that the second one does not also yield.
    private void advance() {
        long tmpFirst;
        long tmpSecond = this.lastValue;
        // advance skips at most 1000 shared values before it throws.
        int tries = 1000;
        while (true) {
            if (first.hasNext()) {
                tmpFirst = first.next();
                // Trace: with first 1, 3, 5 and second 3, the value 1 is yielded and 3 is skipped
                // as shared. The second iterator then runs out and counts as MAX_VALUE, so 5 is
                // yielded.
                while (tmpSecond < tmpFirst) {
                    if (this.second.hasNext()) {
                        tmpSecond = this.second.next();
                    } else {
                        tmpSecond = Long.MAX_VALUE;
                    }
                }
                if (tmpSecond > tmpFirst) {
                    break;
                }
                tries--;
                if (tries <= 0) {
                    throw new RuntimeException(String.format(Locale.ENGLISH, "Skipped too many (%d) instances", 1000));
                }
            } else {
                tmpFirst = Long.MAX_VALUE;
                break;
            }
        }
        this.nextValue = tmpFirst;
        this.lastValue = tmpSecond;
    }

    @Override
    public boolean hasNext() {
        return this.nextValue < Long.MAX_VALUE;
    }

    @Override
    public long next() {
        if (hasNext()) {
            long returnValue = this.nextValue;
            advance();
            return returnValue;
        } else {
            throw new ArrayIndexOutOfBoundsException("no more elements");
        }
    }
}
