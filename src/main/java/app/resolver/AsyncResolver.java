/*
 * Callers pass resolve a Provider whose get supplies an Object.
 */
package app.resolver;

public interface AsyncResolver {
    interface Provider {
        Object get();
    }

    Object resolve(Provider provider);
}
