package app.di;

import android.content.Context;

import app.health.AppFieldSetters;
import app.health.HealthReporter;
import app.health.KeepTopMonitor;
import app.main.di.AnalyticsSink;
import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;
import app.mdm.ScreenshotUploader;
import app.playback2.SlideCacheManager;
import app.settings.AppPreferences;
import app.settings.AppSettings;
import app.settings.BackoffPolicy;
import app.socket.Logger;
import app.socket.ServerSelector;
import app.socket.SocketDeviceClient;

import com.google.gson.Gson;
import com.melrizo.player.App;
import com.melrizo.player.data.RegisterDeviceBuilder;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import commands.CommandHandler;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import playback.PlaybackTracker;

import player.PlayerRepository;

import receiver.ScreenStateReceiver;

import repository.AutoUpdateRepository;
import repository.Repository;

import scheduler.SchedulerProvider;

import settings.BuildInfoProvider;

import tracking.CompletionTracker;

/**
 * The app's object graph. Every binding is wrapped in DoubleCheck, so each type has one instance
 * for the whole app, built on first use; the factories themselves cache nothing.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> contextProvider;

  private Provider<AppPreferences> storageProvider;

  private Provider<SchedulerProvider> dispatchersProvider;

  private Provider<PlaybackTracker> analyticsProvider;

  private Provider<HealthReporter> localStoreProvider;

  private Provider<KeepTopMonitor> syncManagerProvider;

  private Provider<CacheDatabase> cacheDatabaseProvider;

  private Provider<FileStorage> displayUtilsProvider;

  private Provider<SlideCacheManager> jsonParserProvider;

  private Provider<Gson> httpClientProvider;

  private Provider<AutoUpdateRepository> apiClientProvider;

  private Provider<EmaServiceClient> emaClientProvider;

  private Provider<StatusProvider> deviceControllerProvider;

  private Provider<DeviceControl> sessionManagerProvider;

  private Provider<ScreenshotUploader> eventBusProvider;

  private Provider<MdmCommandHandler> workSchedulerProvider;

  private Provider<CommandHandler> fileDownloaderProvider;

  private Provider<AnalyticsSink> networkMonitorProvider;

  private Provider<ApiKeys> deviceUtilsProvider;

  private Provider<Repository> cacheStoreProvider;

  private Provider<ServerSelector> serverSelectorProvider;

  private Provider<SocketDeviceClient> socketClientProvider;

  private Provider<AppSettings> preferencesProvider;

  private Provider<RestDataDomain> restDataDomainProvider;

  private Provider<RequestProxy> requestProxyProvider;

  private Provider<PlayerRepository> dataSourceProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    AppModule module = builder.appModule;
    this.contextProvider = InstanceFactory.create(module.provideContext());
    this.storageProvider = DoubleCheck.provider(StorageFactory.create(module, contextProvider));
    this.dispatchersProvider = DoubleCheck.provider(DispatchersFactory.create(module));
    this.analyticsProvider = DoubleCheck.provider(AnalyticsFactory.create(module));
    this.localStoreProvider = DoubleCheck.provider(LocalStoreFactory.create(module, contextProvider));
    this.syncManagerProvider = DoubleCheck.provider(SyncManagerFactory.create(module, contextProvider, storageProvider, dispatchersProvider));
    this.cacheDatabaseProvider = DoubleCheck.provider(CacheDatabaseFactory.create(module, contextProvider));
    this.displayUtilsProvider = DoubleCheck.provider(DisplayUtilsFactory.create(module));
    this.jsonParserProvider = DoubleCheck.provider(JsonParserFactory.create(module));
    this.httpClientProvider = DoubleCheck.provider((Provider<Gson>) Gson::new);
    this.apiClientProvider = DoubleCheck.provider(ApiClientFactory.create(module, storageProvider, httpClientProvider, dispatchersProvider, jsonParserProvider));
    this.emaClientProvider = DoubleCheck.provider(EmaClientFactory.create(module, contextProvider, dispatchersProvider));
    this.deviceControllerProvider = DoubleCheck.provider(DeviceControllerFactory.create(module, contextProvider, storageProvider));
    this.sessionManagerProvider = DoubleCheck.provider(SessionManagerFactory.create(module, contextProvider, emaClientProvider, dispatchersProvider));
    this.eventBusProvider = DoubleCheck.provider(EventBusFactory.create(module));
    this.workSchedulerProvider = DoubleCheck.provider(WorkSchedulerFactory.create(module, sessionManagerProvider, eventBusProvider));
    this.fileDownloaderProvider = DoubleCheck.provider(FileDownloaderFactory.create(module, contextProvider, dispatchersProvider, storageProvider));
    this.networkMonitorProvider = DoubleCheck.provider(NetworkMonitorFactory.create(module, contextProvider));
    this.deviceUtilsProvider = DoubleCheck.provider(DeviceUtilsFactory.create(module));
    // The bindings below have no module method; they are the classes' own constructors.
    this.cacheStoreProvider = DoubleCheck.provider((Provider<Repository>) () -> new Repository(storageProvider.get()));
    this.serverSelectorProvider = DoubleCheck.provider((Provider<ServerSelector>) () -> new ServerSelector(storageProvider.get(), apiClientProvider.get(), cacheStoreProvider.get()));
    this.socketClientProvider = DoubleCheck.provider((Provider<SocketDeviceClient>) () -> new SocketDeviceClient(deviceUtilsProvider.get(), dispatchersProvider.get(), serverSelectorProvider.get()));
    this.preferencesProvider = DoubleCheck.provider((Provider<AppSettings>) () -> new AppSettings(contextProvider.get()));
    this.restDataDomainProvider = DoubleCheck.provider((Provider<RestDataDomain>) () -> new RestDataDomain(contextProvider.get()));
    this.requestProxyProvider = DoubleCheck.provider((Provider<RequestProxy>) () -> new RequestProxy(contextProvider.get(), restDataDomainProvider.get(), socketClientProvider.get(), preferencesProvider.get(), new BackoffPolicy(), new RegisterDeviceBuilder(contextProvider.get(), new BuildInfoProvider(contextProvider.get())), new CompletionTracker(), sessionManagerProvider.get()));
    this.dataSourceProvider = DoubleCheck.provider((Provider<PlayerRepository>) () -> new PlayerRepository(contextProvider.get()));
  }

  @Override
  public void injectApp(App app) {
    AppFieldSetters.setEmaClient(app, emaClientProvider.get());
    AppFieldSetters.setDeviceInfo(app, deviceUtilsProvider.get());
    AppFieldSetters.setHealthReporter(app, localStoreProvider.get());
    AppFieldSetters.setKeepTopMonitor(app, syncManagerProvider.get());
    AppFieldSetters.setRepository(app, cacheStoreProvider.get());
    AppFieldSetters.setSessionManager(app, displayUtilsProvider.get());
    AppFieldSetters.setMediaStore(app, apiClientProvider.get());
    AppFieldSetters.setPlaybackStore(app, jsonParserProvider.get());
    AppFieldSetters.setPlaybackTracker(app, analyticsProvider.get());
    AppFieldSetters.setPreferences(app, deviceControllerProvider.get());
    AppFieldSetters.setSettings(app, storageProvider.get());
    AppFieldSetters.setNetworkMonitor(app, workSchedulerProvider.get());
    AppFieldSetters.setRequestProxy(app, requestProxyProvider.get());
    AppFieldSetters.setRestDataDomain(app, restDataDomainProvider.get());
    AppFieldSetters.setSchedulerProvider(app, dispatchersProvider.get());
    AppFieldSetters.setServerManager(app, serverSelectorProvider.get());
    AppFieldSetters.setPlayerServiceController(app, socketClientProvider.get());
    AppFieldSetters.setPlayerService(app, fileDownloaderProvider.get());
    AppFieldSetters.setPlayerController(app, dataSourceProvider.get());
    AppFieldSetters.setSettingsRepository(app, preferencesProvider.get());
    AppFieldSetters.setAnalyticsClient(app, networkMonitorProvider.get());
  }

  /** ScreenStateReceiver declares no injected fields, so there is nothing to fill. */
  @Override
  public void injectTarget(ScreenStateReceiver target) {
  }

  @Override
  public Context getContext() {
    return contextProvider.get();
  }

  @Override
  public AppPreferences getStorage() {
    return storageProvider.get();
  }

  @Override
  public PlaybackTracker getAnalytics() {
    return analyticsProvider.get();
  }

  @Override
  public RequestProxy getRequestProxy() {
    return requestProxyProvider.get();
  }

  @Override
  public Logger getAppConfig() {
    return socketClientProvider.get();
  }

  @Override
  public SchedulerProvider getDispatchers() {
    return dispatchersProvider.get();
  }

  @Override
  public AutoUpdateRepository getApiClient() {
    return apiClientProvider.get();
  }

  @Override
  public KeepTopMonitor getSyncManager() {
    return syncManagerProvider.get();
  }

  @Override
  public FileStorage getDisplayUtils() {
    return displayUtilsProvider.get();
  }

  @Override
  public PlayerRepository getDataSource() {
    return dataSourceProvider.get();
  }

  @Override
  public StatusProvider getDeviceController() {
    return deviceControllerProvider.get();
  }

  @Override
  public CacheDatabase getCacheDatabase() {
    return cacheDatabaseProvider.get();
  }

  @Override
  public Repository getCacheStore() {
    return cacheStoreProvider.get();
  }

  @Override
  public AppSettings getPreferences() {
    return preferencesProvider.get();
  }

  @Override
  public DeviceControl getSessionManager() {
    return sessionManagerProvider.get();
  }

  @Override
  public HealthReporter getLocalStore() {
    return localStoreProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
  }
}
