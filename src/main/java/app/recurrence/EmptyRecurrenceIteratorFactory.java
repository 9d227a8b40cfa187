/*
 * Shares one recurrence-iterator factory whose create ignores the start date and always returns
 * the same empty iterator.
 */
package app.recurrence;

import org.dmfs.rfc5545.DateTime;
import iterators.EmptyIterator;
import recur.RecurrenceIterator;
import recur.RecurrenceIteratorFactory;

public final class EmptyRecurrenceIteratorFactory implements RecurrenceIteratorFactory {
    public static final RecurrenceIteratorFactory INSTANCE = new EmptyRecurrenceIteratorFactory();

    @Override
    public RecurrenceIterator create(DateTime dateValue) {
        return EmptyIterator.INSTANCE;
    }
}
