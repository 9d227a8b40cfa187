/*
 * Supplies AppPreferences built by AppModule.provideStorage from the Context that contextProvider
 * returns at each get(). The path from get() through provideInstance to proxyProvide adds only the
 * lookup and a null check, so every get() constructs a new AppPreferences over that Context.
 * ApiClientFactory, DeviceControllerFactory, FileDownloaderFactory and SyncManagerFactory each
 * accept a provider of this type.
 */
package app.di;

import android.content.Context;

import app.settings.AppPreferences;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideStorage}
 */
public final class StorageFactory implements ValueProvider<AppPreferences> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  public StorageFactory(AppModule module,
      ValueProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppPreferences get() {
    return provideInstance(module, contextProvider);
  }

  public static StorageFactory create(AppModule module,
      ValueProvider<Context> contextProvider) {
    return new StorageFactory(module, contextProvider);
  }

  public static AppPreferences provideInstance(AppModule module,
      ValueProvider<Context> contextProvider) {
    return proxyProvide(module, contextProvider.get());
  }

  public static AppPreferences proxyProvide(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideStorage(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
