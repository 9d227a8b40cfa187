/*
 * Builds an EmaServiceClient through AppModule.provideEmaClient from a Context and a
 * SchedulerProvider, both read from providers at each get(). SessionManagerFactory takes a
 * provider of this type. AppModule.provideSessionManager can return UnsupportedDeviceAdapter
 * without using the client, but the client is still constructed, because the providers are
 * resolved first.
 */
package app.di;

import android.content.Context;

import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import scheduler.SchedulerProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideEmaClient}
 */
public final class EmaClientFactory implements ValueProvider<EmaServiceClient> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  private final ValueProvider<SchedulerProvider> dispatchersProvider;

  public EmaClientFactory(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public EmaServiceClient get() {
    return provideInstance(module, contextProvider, dispatchersProvider);
  }

  public static EmaClientFactory create(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    return new EmaClientFactory(module, contextProvider, dispatchersProvider);
  }

  public static EmaServiceClient provideInstance(AppModule module, ValueProvider<Context> contextProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider) {
    // The Context is fetched before dispatchers, matching the module's parameter order. Swapping
    // them would not compile, since the types differ.
    return proxyProvide(module, contextProvider.get(), dispatchersProvider.get());
  }

  public static EmaServiceClient proxyProvide(AppModule instance, Context context,
      SchedulerProvider dispatchers) {
    return Preconditions.checkNotNull(instance.provideEmaClient(context, dispatchers), "Cannot return null from a non-@Nullable @Provides method");
  }
}
