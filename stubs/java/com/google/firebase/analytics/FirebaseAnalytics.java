// Stand-in for com.google.firebase:firebase-analytics (not served): writes each event and property
// to logcat and keeps the events in memory; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        Log.d(TAG, name + (params == null ? "" : " " + params));
    }

    public void setUserId(String id) {
        Log.d(TAG, "userId=" + id);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, name + "=" + value);
    }

    /** Names of the events logged so far (read by tests). */
    public synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
