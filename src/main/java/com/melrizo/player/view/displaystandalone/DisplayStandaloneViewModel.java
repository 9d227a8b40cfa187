/*
 * Loads one standalone slide in the background and passes it to the view, or shows a localized
 * error and retries. create() and reload() both go through loadSlide(), which first disposes any
 * running load and pending retry, then runs the loader task on the io scheduler and delivers its
 * result on the main scheduler. An error result sets errorVisible and errorMessage and arms a
 * 4-second timer whose tick calls loadSlide() again, so a failing load repeats every 4 seconds
 * until a slide arrives. The destroyed flag, set in onCleared(), makes the callbacks drop any
 * result or tick that arrives after teardown.
 */
package com.melrizo.player.view.displaystandalone;

import app.health.StringResources;

import app.playback2.StandaloneSlideLoader;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.MutableLiveData;

import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.BaseViewModel;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

import java.util.concurrent.TimeUnit;

public class DisplayStandaloneViewModel extends BaseViewModel<BaseView> {

    /**
     * Raw LiveData; setValue is called from a result that observeOn moved to schedulers.main().
     */
    public final MutableLiveData slideSubject = new MutableLiveData();
    public final ObservableBoolean errorVisible = new ObservableBoolean();
    public final ObservableField<String> errorMessage = new ObservableField<>();

    private Disposable dataSubscription;
    private Disposable timerSubscription;
    private boolean destroyed;

    public DisplayStandaloneViewModel(Context context, SchedulerProvider provider) {
        super(context, provider);
    }

    @Override
    public void create() {
        super.create();
        destroyed = false;
        loadSlide();
    }

    /**
     * The error case wins over the slide case; a result with neither field set changes nothing and
     * schedules no retry.
     */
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
                // Unrecognized error types still show the error view, but with an empty message.
                errorMessage.set("");
            }

            scheduleTimeout();
        } else if (slideData.slide != null) {
            errorVisible.set(false);
            slideSubject.setValue(slideData.slide);
        }
    }

    private void onSlideData(DisplayStandaloneSlideData slideData) {
        if (destroyed) return;
        handleSlideData(slideData);
    }

    private void onTimerTick(Long tick) {
        if (destroyed) return;
        loadSlide();
    }

    private void loadSlide() {
        // Disposing first means a reload() during a retry countdown cancels that countdown and any
        // load still in flight, so only one load runs at a time.
        cancelSubscriptions();
        Single<DisplayStandaloneSlideData> task = new StandaloneSlideLoader().createLoadTask();
        dataSubscription = task
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(this::onSlideData);
    }

    // Retries loading 4 seconds after an error.
    private void scheduleTimeout() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
        timerSubscription = Single.timer(4000L, TimeUnit.MILLISECONDS)
                .observeOn(schedulers.main())
                .subscribe(this::onTimerTick);
    }

    private void cancelSubscriptions() {
        if (dataSubscription != null) {
            dataSubscription.dispose();
            dataSubscription = null;
        }
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    public void reload() {
        loadSlide();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Set before disposing, so any callback that still reaches onSlideData or onTimerTick
        // returns without touching the view state.
        destroyed = true;
        cancelSubscriptions();
    }
}
