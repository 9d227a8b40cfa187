/*
 * Resolves the DeviceControl implementation through AppModule.provideSessionManager, giving it a
 * Context, an EmaServiceClient and a SchedulerProvider from three providers on each get(). The
 * module picks UnsupportedDeviceAdapter when EmaServiceClient.isServiceInstalled returns false,
 * and the other controller otherwise. The concrete type can therefore differ between calls if that
 * check changes. WorkSchedulerFactory takes a provider of DeviceControl for its sessionManager
 * argument.
 */
package app.di;

import android.content.Context;

import app.mdm.DeviceControl;

import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import scheduler.SchedulerProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideSessionManager}
 */
public final class SessionManagerFactory implements ValueProvider<DeviceControl> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  private final ValueProvider<EmaServiceClient> emaClientProvider;

  private final ValueProvider<SchedulerProvider> dispatchersProvider;

  public SessionManagerFactory(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<EmaServiceClient> emaClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.emaClientProvider = emaClientProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public DeviceControl get() {
    return provideInstance(module, contextProvider, emaClientProvider, dispatchersProvider);
  }

  public static SessionManagerFactory create(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<EmaServiceClient> emaClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    return new SessionManagerFactory(module, contextProvider, emaClientProvider, dispatchersProvider);
  }

  public static DeviceControl provideInstance(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<EmaServiceClient> emaClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    // All three providers are queried before the module runs. The EmaServiceClient and
    // SchedulerProvider are therefore created even on the path that returns
    // UnsupportedDeviceAdapter, which takes only the Context.
    return proxyProvide(module, contextProvider.get(), emaClientProvider.get(), dispatchersProvider.get());
  }

  public static DeviceControl proxyProvide(AppModule instance, Context context,
      EmaServiceClient emaClient, SchedulerProvider dispatchers) {
    return Preconditions.checkNotNull(instance.provideSessionManager(context, emaClient, dispatchers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
