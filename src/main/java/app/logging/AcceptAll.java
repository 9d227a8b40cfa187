/*
 * Shared singleton RecordFilter that accepts every non-null record; a null record fails the Kotlin
 * null-parameter check.
 */
package app.logging;

import kotlin.jvm.internal.Intrinsics;

public final class AcceptAll implements RecordFilter {
    public static final AcceptAll INSTANCE = new AcceptAll();

    private AcceptAll() {}

    @Override
    public boolean accept(LogRecord rec) {
        Intrinsics.checkNotNullParameter(rec, "rec");
        return true;
    }
}
