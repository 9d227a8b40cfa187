package recur;

import org.dmfs.rfc5545.DateTime;

/**
 * Makes the instants of a recurrence from a first start.
 */
public interface RecurrenceIteratorFactory {
    RecurrenceIterator create(DateTime start);
}
