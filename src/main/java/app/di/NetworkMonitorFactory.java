/*
 * Supplies an AnalyticsSink built by AppModule.provideNetworkMonitor from a Context taken from
 * contextProvider at call time. get() runs provideInstance, which resolves the Context, then
 * proxyProvide, which calls the module and throws NullPointerException on a null result.
 */
package app.di;

import android.content.Context;

import app.main.di.AnalyticsSink;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideNetworkMonitor}
 */
public final class NetworkMonitorFactory implements ValueProvider<AnalyticsSink> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  public NetworkMonitorFactory(AppModule module,
      ValueProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsSink get() {
    return provideInstance(module, contextProvider);
  }

  /**
   * Equivalent to the constructor. The factory stores the provider, not a Context, so construction
   * does not touch the provider.
   */
  public static NetworkMonitorFactory create(AppModule module,
      ValueProvider<Context> contextProvider) {
    return new NetworkMonitorFactory(module, contextProvider);
  }

  public static AnalyticsSink provideInstance(AppModule module,
      ValueProvider<Context> contextProvider) {
    return proxyProvide(module, contextProvider.get());
  }

  public static AnalyticsSink proxyProvide(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideNetworkMonitor(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
