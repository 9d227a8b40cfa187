/*
 * Supplies the SchedulerProvider. Each get() runs provideInstance and proxyProvide into
 * AppModule.provideDispatchers, which returns a new DefaultSchedulerProvider, and checkNotNull
 * rejects a null result.
 */
package app.di;

import scheduler.SchedulerProvider;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideDispatchers}
 */
public final class DispatchersFactory implements ValueProvider<SchedulerProvider> {
  private final AppModule module;

  public DispatchersFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SchedulerProvider get() {
    return provideInstance(module);
  }

  public static DispatchersFactory create(AppModule module) {
    return new DispatchersFactory(module);
  }

  public static SchedulerProvider provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  /**
   * Throws NullPointerException with the given message if the module returns null.
   */
  public static SchedulerProvider proxyProvide(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideDispatchers(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
