package com.melrizo.player.view.displaystandalone;

import app.health.StringResources;

import app.playback2.StandaloneSlideLoader;

import Y5.r_2;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.q_2;

import b6.b_2;

import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.BaseViewModel;

import schedulers.SchedulerProvider;

import java.util.concurrent.TimeUnit;

/**
 * Loads the standalone slide off the UI thread; every error shows a message and schedules another
 * load.
 */
public class DisplayStandaloneViewModel extends BaseViewModel<BaseView> {

    public final q_2 slideSubject = new q_2();
    public final ObservableBoolean errorVisible = new ObservableBoolean();
    public final ObservableField<String> errorMessage = new ObservableField<>();

    private b_2 dataSubscription;
    private b_2 timerSubscription;
    private boolean destroyed;

    public DisplayStandaloneViewModel(Context context, SchedulerProvider provider) {
        super(context, provider);
    }

    @Override
    public void create() {
        super.create();
        // Reset so that calling create again after onCleared accepts results.
        destroyed = false;
        loadSlide();
    }

    private void handleSlideData(DisplayStandaloneSlideData slideData) {
        if (slideData.error != null) {
            errorVisible.set(true);
            if (slideData.error instanceof DisplayStandaloneSlideData.NoSDCard) {
                errorMessage.set(context.getString(StringResources.no_sd_card));
            } else if (slideData.error instanceof DisplayStandaloneSlideData.MultipleSDCard) {
                errorMessage.set(context.getString(StringResources.multiple_sd_cards));
            } else if (slideData.error instanceof DisplayStandaloneSlideData.FileNotFound) {
                errorMessage.set(context.getString(StringResources.file_not_found));
            } else {
                // An unrecognised error still shows the error view, with empty text, and still
                // schedules a retry.
                errorMessage.set("");
            }

            scheduleTimeout();
        } else if (slideData.slide != null) {
            errorVisible.set(false);
            slideSubject.l(slideData.slide);
        }
    }

    private void onSlideData(DisplayStandaloneSlideData slideData) {
        // Results delivered after onCleared are dropped.
        if (destroyed) return;
        handleSlideData(slideData);
    }

    private void onTimerTick(Long tick) {
        if (destroyed) return;
        loadSlide();
    }

    private void loadSlide() {
        // Both earlier handles are released first, so a reload or retry never leaves an older load
        // or retry referenced.
        cancelSubscriptions();
        dataSubscription = new StandaloneSlideLoader().createLoadTask()
                .K(schedulers.io())
                .A(schedulers.ui())
                .H(this::onSlideData);
    }

    // Retries loading 4 seconds after an error.
    private void scheduleTimeout() {
        if (timerSubscription != null) {
            timerSubscription.g();
        }
        timerSubscription = r_2.O(4000L, TimeUnit.MILLISECONDS)
                .A(schedulers.ui())
                .H(this::onTimerTick);
    }

    private void cancelSubscriptions() {
        if (dataSubscription != null) {
            dataSubscription.g();
            dataSubscription = null;
        }
        if (timerSubscription != null) {
            timerSubscription.g();
            timerSubscription = null;
        }
    }

    public void reload() {
        loadSlide();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Set before cancelling so a callback already queued on the UI scheduler is ignored.
        destroyed = true;
        cancelSubscriptions();
    }
}
