package app.di;

import app.mdm.ScreenshotUploader;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideEventBus}
 */
public final class EventBusFactory implements ValueProvider<ScreenshotUploader> {
  private final AppModule module;

  public EventBusFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ScreenshotUploader get() {
    return provideInstance(module);
  }

  public static EventBusFactory create(AppModule module) {
    return new EventBusFactory(module);
  }

  public static ScreenshotUploader provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  public static ScreenshotUploader proxyProvide(AppModule instance) {
    // There are no dependencies. Every get() yields a new ScreenshotUploader, and a null from
    // provideEventBus throws here.
    return Preconditions.checkNotNull(instance.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
