package app.logging;

/**
 * Predicate over a single record; returning true means the record is accepted.
 */
public interface RecordFilter {
    boolean accept(LogRecord logRecord);
}
