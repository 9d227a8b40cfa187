package iterators;

/**
 * An ascending run of instants (epoch milliseconds).
 */
public interface LongIterator {
    boolean hasNext();

    long next();
}
