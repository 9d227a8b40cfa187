/*
 * Dagger-style component that injects a SplitScreenFragment with three objects taken from an
 * AppComponent. The builder must receive a non-null AppComponent before build, which otherwise
 * throws IllegalStateException. inject then copies the context, the scheduler provider and the
 * playback tracker into the fragment's fields through the static setters of
 * SplitScreenFragmentInjector.
 */
package app.splitscreen.di;

import dagger.internal.Preconditions;

import app.di.AppComponent;

public final class SplitScreenComponent implements SplitScreenInjector {
  private AppComponent module;

  private SplitScreenComponent(SplitScreenComponentBuilder builder) {
    initialize(builder);
  }

  public static SplitScreenComponentBuilder builder() {
    return new SplitScreenComponentBuilder();
  }

  private void initialize(final SplitScreenComponentBuilder builder) {
    this.module = builder.module;
  }

  private SplitScreenFragment injectFragment(SplitScreenFragment instance) {
    // Each getter result is checked at injection time, so a null from the AppComponent fails here
    // instead of later inside the fragment.
    SplitScreenFragmentInjector.setContext(instance, Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable component method"));
    SplitScreenFragmentInjector.setDownloadManager(instance, Preconditions.checkNotNull(module.getDispatchers(), "Cannot return null from a non-@Nullable component method"));
    SplitScreenFragmentInjector.setPlaybackLogger(instance, Preconditions.checkNotNull(module.getAnalytics(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  @Override
  public void inject(SplitScreenFragment fragment) {
    injectFragment(fragment);
  }

  public static final class SplitScreenComponentBuilder {
    private AppComponent module;

    private SplitScreenComponentBuilder() {
    }

    public SplitScreenComponentBuilder module(AppComponent module) {
      // A null argument fails at once rather than at build.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public SplitScreenInjector build() {
      if (module == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new SplitScreenComponent(this);
    }
  }
}
