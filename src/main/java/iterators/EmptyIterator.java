package iterators;

import java.util.NoSuchElementException;

import recur.RecurrenceIterator;

/**
 * A run with no instants.
 */
public final class EmptyIterator implements RecurrenceIterator {
    public static final EmptyIterator INSTANCE = new EmptyIterator();

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public long next() {
        throw new NoSuchElementException("No further instances");
    }
}
