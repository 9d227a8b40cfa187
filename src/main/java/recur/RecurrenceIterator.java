package recur;

import iterators.LongIterator;

/**
 * The instants of a recurrence, ascending.
 */
public interface RecurrenceIterator extends LongIterator {
}
