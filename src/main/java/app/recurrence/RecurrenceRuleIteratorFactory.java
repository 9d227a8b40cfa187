/*
 * Adapts a parsed RFC 5545 recurrence rule to the app's iterator interface. create starts the
 * rule's iterator at the given date, and the returned wrapper forwards hasNext and reports each
 * occurrence as epoch milliseconds.
 */
package app.recurrence;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import recur.RecurrenceIterator;
import recur.RecurrenceIteratorFactory;

public final class RecurrenceRuleIteratorFactory implements RecurrenceIteratorFactory {
    private final RecurrenceRule rule;

    public RecurrenceRuleIteratorFactory(RecurrenceRule recurrenceRule) {
        rule = recurrenceRule;
    }

    @Override
    public RecurrenceIterator create(DateTime dateValue) {
        // Each call builds a fresh rule iterator, so iterators from one factory advance
        // independently.
        RecurrenceRuleIterator source = rule.iterator(dateValue);
        return new RecurrenceIterator() {
            private final RecurrenceRuleIterator iterator = source;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public long next() {
                return iterator.nextMillis();
            }
        };
    }
}
