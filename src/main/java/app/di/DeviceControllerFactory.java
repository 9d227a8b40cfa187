/*
 * Yields the StatusProvider chosen by AppModule.provideDeviceController, resolving the Context and
 * AppPreferences from their providers on every get(). The module falls back to
 * DefaultStatusProvider whenever the reflective load throws an Exception. A failed load therefore
 * reaches callers as the default implementation, not as an error from get().
 */
package app.di;

import android.content.Context;

import app.settings.AppPreferences;

import com.melrizo.player.util.StatusProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideDeviceController}
 */
public final class DeviceControllerFactory implements ValueProvider<StatusProvider> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  private final ValueProvider<AppPreferences> storageProvider;

  public DeviceControllerFactory(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public StatusProvider get() {
    return provideInstance(module, contextProvider, storageProvider);
  }

  public static DeviceControllerFactory create(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider) {
    return new DeviceControllerFactory(module, contextProvider, storageProvider);
  }

  public static StatusProvider provideInstance(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<AppPreferences> storageProvider) {
    // storageProvider.get() runs on every call, before the module reads the resource flag,
    // whichever branch the module then takes.
    return proxyProvide(module, contextProvider.get(), storageProvider.get());
  }

  public static StatusProvider proxyProvide(AppModule instance, Context context,
      AppPreferences storage) {
    return Preconditions.checkNotNull(instance.provideDeviceController(context, storage), "Cannot return null from a non-@Nullable @Provides method");
  }
}
