// Stand-in for com.github.instacart:truetime-android (not served): the builder calls the app makes
// and now(), which, as in the library, is only answered after an initialisation (none is done here,
// since no NTP server can be reached), and otherwise throws IllegalStateException.
package com.instacart.library.truetime;

import android.content.Context;

import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    // Set by the library's initialize(), which the app never calls.
    private static volatile boolean initialized;

    private boolean loggingEnabled;
    private Context cacheContext;

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withLoggingEnabled(boolean isLoggingEnabled) {
        loggingEnabled = isLoggingEnabled;
        return INSTANCE;
    }

    public synchronized TrueTime withSharedPreferencesCache(Context context) {
        cacheContext = context;
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Date now() {
        if (!isInitialized()) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date();
    }
}
