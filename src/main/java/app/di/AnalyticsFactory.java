/*
 * Supplies PlaybackTracker objects on demand. get() calls the static provideInstance, which calls
 * proxyProvide, which calls AppModule.provideAnalytics. Nothing is cached, so each get() returns a
 * new tracker.
 */
package app.di;

import playback.PlaybackTracker;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideAnalytics}
 */
public final class AnalyticsFactory implements ValueProvider<PlaybackTracker> {
  private final AppModule module;

  public AnalyticsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public PlaybackTracker get() {
    return provideInstance(module);
  }

  public static AnalyticsFactory create(AppModule module) {
    return new AnalyticsFactory(module);
  }

  public static PlaybackTracker provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  public static PlaybackTracker proxyProvide(AppModule instance) {
    // Preconditions.checkNotNull throws NullPointerException with this message if the module
    // returns null.
    return Preconditions.checkNotNull(instance.provideAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
