/*
 * Produces a CommandHandler through AppModule.provideFileDownloader, taking a Context, a
 * SchedulerProvider and AppPreferences from three providers each time get() runs. The static
 * provideInstance resolves the providers, and proxyProvide calls the module and rejects a null
 * result. A new handler is therefore built on every get(), and a provider failure surfaces from
 * get() before the module is called.
 */
package app.di;

import android.content.Context;

import app.settings.AppPreferences;

import commands.CommandHandler;

import scheduler.SchedulerProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideFileDownloader}
 */
public final class FileDownloaderFactory implements ValueProvider<CommandHandler> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  private final ValueProvider<SchedulerProvider> dispatchersProvider;

  private final ValueProvider<AppPreferences> storageProvider;

  /**
   * ValueProvider order is context, dispatchers, storage. This differs from SyncManagerFactory, which
   * takes storage before dispatchers, so match create() arguments to this order.
   */
  public FileDownloaderFactory(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<AppPreferences> storageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public CommandHandler get() {
    return provideInstance(module, contextProvider, dispatchersProvider, storageProvider);
  }

  /**
   * The three providers have distinct generic types, so passing them in the wrong order fails to
   * compile rather than mixing up values.
   */
  public static FileDownloaderFactory create(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<AppPreferences> storageProvider) {
    return new FileDownloaderFactory(module, contextProvider, dispatchersProvider, storageProvider);
  }

  public static CommandHandler provideInstance(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<AppPreferences> storageProvider) {
    // Providers are resolved left to right, so a failing contextProvider stops the other two from
    // being queried.
    return proxyProvide(module, contextProvider.get(), dispatchersProvider.get(), storageProvider.get());
  }

  public static CommandHandler proxyProvide(AppModule instance, Context context,
      SchedulerProvider dispatchers, AppPreferences storage) {
    return Preconditions.checkNotNull(instance.provideFileDownloader(context, dispatchers, storage), "Cannot return null from a non-@Nullable @Provides method");
  }
}
