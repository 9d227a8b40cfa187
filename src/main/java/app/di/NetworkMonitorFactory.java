package app.di;

import android.content.Context;

import app.main.di.AnalyticsSink;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideNetworkMonitor}
 */
public final class NetworkMonitorFactory implements Provider<AnalyticsSink> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public NetworkMonitorFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsSink get() {
    return provideInstance(module, contextProvider);
  }

  public static NetworkMonitorFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new NetworkMonitorFactory(module, contextProvider);
  }

  public static AnalyticsSink provideInstance(AppModule module,
      Provider<Context> contextProvider) {
    // The context provider is read on every call, so each get() builds a new AnalyticsSink.
    return proxyProvide(module, contextProvider.get());
  }

  public static AnalyticsSink proxyProvide(AppModule instance, Context context) {
    // A null from provideNetworkMonitor throws with the message below instead of being returned.
    return Preconditions.checkNotNull(instance.provideNetworkMonitor(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
