/*
 * Creates HealthReporter objects through AppModule.provideLocalStore, reading the Context from
 * contextProvider on each get(). The delegation from get() through provideInstance to proxyProvide
 * adds only the lookup and a null check. Nothing is cached here, so each call produces a new
 * reporter.
 */
package app.di;

import android.content.Context;

import app.health.HealthReporter;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideLocalStore}
 */
public final class LocalStoreFactory implements ValueProvider<HealthReporter> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  public LocalStoreFactory(AppModule module,
      ValueProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public HealthReporter get() {
    return provideInstance(module, contextProvider);
  }

  public static LocalStoreFactory create(AppModule module,
      ValueProvider<Context> contextProvider) {
    return new LocalStoreFactory(module, contextProvider);
  }

  public static HealthReporter provideInstance(AppModule module,
      ValueProvider<Context> contextProvider) {
    // The Context is requested on each call rather than captured at construction, so the provider
    // decides which Context each reporter receives.
    return proxyProvide(module, contextProvider.get());
  }

  public static HealthReporter proxyProvide(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideLocalStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
