package app.recurrence;

import dates.DateValue;
import org.dmfs.rfc5545.recur.G_2;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import recur.RecurrenceIterator;
import recur.RecurrenceIteratorFactory;

/**
 * Adapts the rule's iterator for a given start date to RecurrenceIterator. hasNext and next
 * delegate directly to that iterator, and next yields each occurrence as a long.
 */
public final class RecurrenceRuleIteratorFactory implements RecurrenceIteratorFactory {
    private final RecurrenceRule rule;

    public RecurrenceRuleIteratorFactory(RecurrenceRule recurrenceRule) {
        rule = recurrenceRule;
    }

    @Override
    public RecurrenceIterator create(DateValue dateValue) {
        G_2 source = rule.l(dateValue);
        return new RecurrenceIterator() {
            private final G_2 iterator = source;

            @Override
            public boolean hasNext() {
                return iterator.b();
            }

            @Override
            public long next() {
                return iterator.c();
            }
        };
    }
}
