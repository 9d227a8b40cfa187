package com.melrizo.player.view.splitscreen;

import android.content.Context;

import com.melrizo.player.view.base.BaseViewModel;

import scheduler.SchedulerProvider;

/**
 * View model of a split-screen page. The zones hold their own view models, so it only carries the
 * shared context and schedulers.
 */
public class SplitScreenViewModel extends BaseViewModel {

    public SplitScreenViewModel(Context context, SchedulerProvider schedulers) {
        super(context, schedulers);
    }
}
