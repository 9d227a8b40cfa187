/*
 * Turns a burst of attempts into a confirmation. The first attempt starts a 6-second timer
 * observed on the main scheduler, and each later attempt within that window adds one. The sixth
 * attempt runs the check and resets at once; if the timer fires first, it clears the count. For
 * example, attempts at 0, 1, 2, 3, 4 and 5 s reach 6 and trigger the check, while only five
 * attempts leave the count to be cleared at 6 s.
 */
package com.melrizo.player.util;

import android.content.Context;

import app.dialog.TextInputDialog;
import app.settings.AppPreferences;

import scheduler.SchedulerProvider;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

// Counts attempts within a 6-second window. At 6 attempts asks the user for
// the response code, or confirms directly when there is none.
public class ConnectionRetrier {
    private int attempts;
    private Disposable subscription;

    private RetryListener listener;

    private final Context context;
    private final SchedulerProvider scheduler;

    private final AppPreferences repository;

    public ConnectionRetrier(Context context, SchedulerProvider scheduler, AppPreferences repository) {
        this.context = context;
        this.scheduler = scheduler;

        this.repository = repository;
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    public void onAttempt(final String responseCode) {
        if (subscription == null) {
            attempts = 1;
            subscription = Single.timer(6L, TimeUnit.SECONDS)
                    .observeOn(scheduler.main())
                    .subscribe(tick -> onTick(responseCode, (Long) tick));
        } else {
            attempts = attempts + 1;

            if (attempts >= 6) {
                showConfirmDialog(responseCode);
                // Disposing the timer here keeps its tick from running after the count has been
                // handled.
                reset();
            }
        }
    }

    private void onTick(String responseCode, Long tick) {
        if (attempts >= 6) {
            showConfirmDialog(responseCode);
        }
        reset();
    }

    public void reset() {
        attempts = 0;
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    private void showConfirmDialog(String responseCode) {
        if (responseCode == null || responseCode.isEmpty()) {
            if (listener != null) {
                listener.onConfirmed();
            }
        } else {
            new TextInputDialog(context, repository.getRotation(), input -> onTextConfirmed(responseCode, input)).show();
        }
    }

    private void onTextConfirmed(String responseCode, String input) {
        // Only an exact, case-sensitive match confirms; any other input is ignored and does not
        // restart counting.
        if (responseCode.equals(input)) {
            if (listener != null) {
                listener.onConfirmed();
            }
        }
    }

    public interface RetryListener {
        void onConfirmed();
    }
}
