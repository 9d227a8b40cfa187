/*
 * Builds the KeepTopMonitor through AppModule.provideSyncManager from a Context, AppPreferences
 * and a SchedulerProvider taken from providers on every get(). provideInstance resolves them, and
 * proxyProvide calls the module and rejects a null result. The module casts the Context to App, so
 * contextProvider must return the App instance, as AppModule.provideContext does; any other
 * Context fails with ClassCastException inside get().
 */
package app.di;

import android.content.Context;

import app.health.KeepTopMonitor;
import app.settings.AppPreferences;

import scheduler.SchedulerProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideSyncManager}
 */
public final class SyncManagerFactory implements ValueProvider<KeepTopMonitor> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  private final ValueProvider<AppPreferences> storageProvider;

  private final ValueProvider<SchedulerProvider> dispatchersProvider;

  /**
   * ValueProvider order is context, storage, dispatchers, matching provideSyncManager's parameters.
   * create() must pass them in this order.
   */
  public SyncManagerFactory(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider, ValueProvider<SchedulerProvider> dispatchersProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public KeepTopMonitor get() {
    return provideInstance(module, contextProvider, storageProvider, dispatchersProvider);
  }

  /**
   * Swapping the storage and dispatcher providers is a compile error, because their generic types
   * differ.
   */
  public static SyncManagerFactory create(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider, ValueProvider<SchedulerProvider> dispatchersProvider) {
    return new SyncManagerFactory(module, contextProvider, storageProvider, dispatchersProvider);
  }

  public static KeepTopMonitor provideInstance(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider, ValueProvider<SchedulerProvider> dispatchersProvider) {
    // Storage and dispatchers are resolved before the module's cast runs, so they are created even
    // when that cast then fails.
    return proxyProvide(module, contextProvider.get(), storageProvider.get(), dispatchersProvider.get());
  }

  public static KeepTopMonitor proxyProvide(AppModule instance, Context context,
      AppPreferences storage, SchedulerProvider dispatchers) {
    return Preconditions.checkNotNull(instance.provideSyncManager(context, storage, dispatchers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
