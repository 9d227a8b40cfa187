/*
 * Supplies SlideCacheManager objects. get() passes through provideInstance and proxyProvide to
 * AppModule.provideJsonParser, which builds a new manager per call. ApiClientFactory takes a
 * provider of this type for its jsonParser argument.
 */
package app.di;

import app.playback2.SlideCacheManager;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideJsonParser}
 */
public final class JsonParserFactory implements ValueProvider<SlideCacheManager> {
  private final AppModule module;

  public JsonParserFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SlideCacheManager get() {
    return provideInstance(module);
  }

  public static JsonParserFactory create(AppModule module) {
    return new JsonParserFactory(module);
  }

  public static SlideCacheManager provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  /**
   * Throws NullPointerException with this message if the module returns null.
   */
  public static SlideCacheManager proxyProvide(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideJsonParser(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
