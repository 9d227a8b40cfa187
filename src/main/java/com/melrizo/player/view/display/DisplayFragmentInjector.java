/*
 * Static setters each assign one injected dependency to the matching package-private
 * DisplayFragment field. They only assign values, and must run before onCreate, which reads
 * context, schedulers, appConfig and storage to build the view model.
 */
package com.melrizo.player.view.display;

import android.content.Context;

import repository.AutoUpdateRepository;

import com.melrizo.player.view.main.MainViewModel;

import scheduler.SchedulerProvider;

import app.settings.AppPreferences;

/**
 * Abstract with only static methods, so it is never instantiated.
 */
public abstract class DisplayFragmentInjector {
  public static void injectContext(DisplayFragment instance, Context context) {
    instance.context = context;
  }

  public static void injectAppConfig(DisplayFragment instance, AutoUpdateRepository appConfig) {
    instance.appConfig = appConfig;
  }

  public static void injectSecondaryConfig(DisplayFragment instance, AutoUpdateRepository secondaryConfig) {
    instance.secondaryConfig = secondaryConfig;
  }

  public static void injectMainViewModel(DisplayFragment instance, MainViewModel mainViewModel) {
    instance.mainViewModel = mainViewModel;
  }

  public static void injectSchedulers(DisplayFragment instance, SchedulerProvider schedulers) {
    instance.schedulers = schedulers;
  }

  public static void injectStorage(DisplayFragment instance, AppPreferences storage) {
    instance.storage = storage;
  }
}
