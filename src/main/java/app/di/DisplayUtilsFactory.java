/*
 * Creates FileStorage objects through AppModule.provideDisplayUtils. get(), provideInstance and
 * proxyProvide form a straight delegation chain that adds only a null check, so each call returns
 * a new FileStorage.
 */
package app.di;

import com.melrizo.player.util.FileStorage;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideDisplayUtils}
 */
public final class DisplayUtilsFactory implements ValueProvider<FileStorage> {
  private final AppModule module;

  public DisplayUtilsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public FileStorage get() {
    return provideInstance(module);
  }

  /**
   * Static equivalent of the constructor; the factory keeps only the module reference.
   */
  public static DisplayUtilsFactory create(AppModule module) {
    return new DisplayUtilsFactory(module);
  }

  public static FileStorage provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  public static FileStorage proxyProvide(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideDisplayUtils(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
