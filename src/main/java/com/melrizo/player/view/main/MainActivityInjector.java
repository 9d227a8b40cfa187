package com.melrizo.player.view.main;

import app.health.KeepTopMonitor;
import app.settings.AppPreferences;

import repository.AutoUpdateRepository;
import repository.Repository;

import scheduler.SchedulerProvider;

/**
 * Field injection for MainActivity. The fields are package-private, so the main component sets
 * them through these methods.
 */
public abstract class MainActivityInjector {
  public static void injectViewModel(MainActivity instance, MainViewModel viewModel) {
    instance.viewModel = viewModel;
  }

  public static void injectSettings(MainActivity instance, AppPreferences settings) {
    instance.settings = settings;
  }

  public static void injectUpdater(MainActivity instance, AutoUpdateRepository updater) {
    instance.updater = updater;
  }

  public static void injectScheduler(MainActivity instance, SchedulerProvider scheduler) {
    instance.scheduler = scheduler;
  }

  public static void injectExitHandler(MainActivity instance, KeepTopMonitor exitHandler) {
    instance.exitHandler = exitHandler;
  }

  public static void injectDisplayInfoProvider(MainActivity instance, Repository displayInfoProvider) {
    instance.displayInfoProvider = displayInfoProvider;
  }
}
