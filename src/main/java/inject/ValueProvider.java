package inject;

import javax.inject.Provider;

/**
 * Supplies a value on each get(); the app graph's factories implement it. It is a
 * javax.inject.Provider, so Dagger's DoubleCheck can wrap one to share a single instance.
 */
public interface ValueProvider<T> extends Provider<T> {
}
