package tracking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Leaves breadcrumbs and non-fatal errors in the crash reports.
 */
public class CompletionTracker {
    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void recordError(Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
    }
}
