/*
 * Produces a CacheDatabase through AppModule.provideCacheDatabase, taking the Context from
 * contextProvider at each get(). The chain from get() through provideInstance to proxyProvide adds
 * only the provider lookup and a null check, so every get() builds a new database object. Sharing
 * one instance has to come from whatever holds or wraps this factory.
 */
package app.di;

import android.content.Context;

import com.melrizo.player.data.local.room.CacheDatabase;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideCacheDatabase}
 */
public final class CacheDatabaseFactory implements ValueProvider<CacheDatabase> {
  private final AppModule module;

  private final ValueProvider<Context> contextProvider;

  public CacheDatabaseFactory(AppModule module,
      ValueProvider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CacheDatabase get() {
    return provideInstance(module, contextProvider);
  }

  public static CacheDatabaseFactory create(AppModule module,
      ValueProvider<Context> contextProvider) {
    return new CacheDatabaseFactory(module, contextProvider);
  }

  public static CacheDatabase provideInstance(AppModule module,
      ValueProvider<Context> contextProvider) {
    return proxyProvide(module, contextProvider.get());
  }

  public static CacheDatabase proxyProvide(AppModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideCacheDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
