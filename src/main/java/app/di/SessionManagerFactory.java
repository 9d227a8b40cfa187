package app.di;

import android.content.Context;

import app.mdm.DeviceControl;

import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import scheduler.SchedulerProvider;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideSessionManager}
 */
public final class SessionManagerFactory implements Provider<DeviceControl> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<EmaServiceClient> emaClientProvider;

  private final Provider<SchedulerProvider> dispatchersProvider;

  public SessionManagerFactory(AppModule module, Provider<Context> contextProvider,
      Provider<EmaServiceClient> emaClientProvider,
      Provider<SchedulerProvider> dispatchersProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.emaClientProvider = emaClientProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public DeviceControl get() {
    return provideInstance(module, contextProvider, emaClientProvider, dispatchersProvider);
  }

  public static SessionManagerFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<EmaServiceClient> emaClientProvider,
      Provider<SchedulerProvider> dispatchersProvider) {
    return new SessionManagerFactory(module, contextProvider, emaClientProvider, dispatchersProvider);
  }

  public static DeviceControl provideInstance(AppModule module, Provider<Context> contextProvider,
      Provider<EmaServiceClient> emaClientProvider,
      Provider<SchedulerProvider> dispatchersProvider) {
    // The EmaServiceClient is built before the module checks whether the EMA service is installed.
    // So it is created even when UnsupportedDeviceAdapter is returned.
    return proxyProvide(module, contextProvider.get(), emaClientProvider.get(), dispatchersProvider.get());
  }

  public static DeviceControl proxyProvide(AppModule instance, Context context,
      EmaServiceClient emaClient, SchedulerProvider dispatchers) {
    // Both branches of provideSessionManager construct an object, so this check only enforces the
    // non-null contract.
    return Preconditions.checkNotNull(instance.provideSessionManager(context, emaClient, dispatchers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
