package app.main.di;

import android.content.Context;

import app.di.AppComponent;
import app.settings.AppPreferences;

import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainActivityInjector;
import com.melrizo.player.view.main.MainViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import repository.AutoUpdateRepository;

import scheduler.SchedulerProvider;

/**
 * The main screen's component: the app component's bindings plus one MainViewModel for the
 * activity, built on first use by MainModuleProvider.
 */
public final class DaggerMainComponent implements MainComponent {
  private AppComponent appComponent;

  private Provider<MainViewModel> mainViewModelProvider;

  private DaggerMainComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.appComponent = builder.appComponent;
    final MainViewModelModule module = builder.mainViewModelModule;
    final AppComponent ac = builder.appComponent;
    this.mainViewModelProvider = DoubleCheck.provider((Provider<MainViewModel>) () ->
        MainModuleProvider.provideMainViewModel(module, ac.getContext(), ac.getDispatchers(),
            ac.getApiClient(), ac.getPreferences(), ac.getRequestProxy(), ac.getDataSource(),
            ac.getStorage(), ac.getDisplayUtils(), ac.getDeviceController(), ac.getAppConfig(),
            ac.getCacheStore(), ac.getLocalStore(), ac.getSessionManager()));
  }

  @Override
  public void inject(MainActivity view) {
    MainActivityInjector.injectViewModel(view, mainViewModelProvider.get());
    MainActivityInjector.injectSettings(view, Preconditions.checkNotNull(appComponent.getStorage(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectUpdater(view, Preconditions.checkNotNull(appComponent.getApiClient(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectScheduler(view, Preconditions.checkNotNull(appComponent.getDispatchers(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectExitHandler(view, Preconditions.checkNotNull(appComponent.getSyncManager(), "Cannot return null from a non-@Nullable component method"));
    MainActivityInjector.injectDisplayInfoProvider(view, Preconditions.checkNotNull(appComponent.getCacheStore(), "Cannot return null from a non-@Nullable component method"));
  }

  @Override
  public SchedulerProvider schedulerProvider() {
    return Preconditions.checkNotNull(appComponent.getDispatchers(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public Context context() {
    return Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public AppPreferences appPreferences() {
    return Preconditions.checkNotNull(appComponent.getStorage(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public AutoUpdateRepository autoUpdateRepository() {
    return Preconditions.checkNotNull(appComponent.getApiClient(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public MainViewModel mainViewModel() {
    return mainViewModelProvider.get();
  }

  public static final class Builder {
    private MainViewModelModule mainViewModelModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder mainViewModelModule(MainViewModelModule mainViewModelModule) {
      this.mainViewModelModule = Preconditions.checkNotNull(mainViewModelModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    public MainComponent build() {
      if (mainViewModelModule == null) {
        throw new IllegalStateException(MainViewModelModule.class.getCanonicalName() + " must be set");
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerMainComponent(this);
    }
  }
}
