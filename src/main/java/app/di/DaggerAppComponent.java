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

import inject.ValueProvider;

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
  private ValueProvider<Context> contextProvider;

  private ValueProvider<AppPreferences> storageProvider;

  private ValueProvider<SchedulerProvider> dispatchersProvider;

  private ValueProvider<PlaybackTracker> analyticsProvider;

  private ValueProvider<HealthReporter> localStoreProvider;

  private ValueProvider<KeepTopMonitor> syncManagerProvider;

  private ValueProvider<CacheDatabase> cacheDatabaseProvider;

  private ValueProvider<FileStorage> displayUtilsProvider;

  private ValueProvider<SlideCacheManager> jsonParserProvider;

  private ValueProvider<Gson> httpClientProvider;

  private ValueProvider<AutoUpdateRepository> apiClientProvider;

  private ValueProvider<EmaServiceClient> emaClientProvider;

  private ValueProvider<StatusProvider> deviceControllerProvider;

  private ValueProvider<DeviceControl> sessionManagerProvider;

  private ValueProvider<ScreenshotUploader> eventBusProvider;

  private ValueProvider<MdmCommandHandler> workSchedulerProvider;

  private ValueProvider<CommandHandler> fileDownloaderProvider;

  private ValueProvider<AnalyticsSink> networkMonitorProvider;

  private ValueProvider<ApiKeys> deviceUtilsProvider;

  private ValueProvider<Repository> cacheStoreProvider;

  private ValueProvider<ServerSelector> serverSelectorProvider;

  private ValueProvider<SocketDeviceClient> socketClientProvider;

  private ValueProvider<AppSettings> preferencesProvider;

  private ValueProvider<RestDataDomain> restDataDomainProvider;

  private ValueProvider<RequestProxy> requestProxyProvider;

  private ValueProvider<PlayerRepository> dataSourceProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    AppModule module = builder.appModule;
    this.contextProvider = InstanceFactory.create(module.provideContext())::get;
    this.storageProvider = shared(StorageFactory.create(module, contextProvider));
    this.dispatchersProvider = shared(DispatchersFactory.create(module));
    this.analyticsProvider = shared(AnalyticsFactory.create(module));
    this.localStoreProvider = shared(LocalStoreFactory.create(module, contextProvider));
    this.syncManagerProvider = shared(SyncManagerFactory.create(module, contextProvider, storageProvider, dispatchersProvider));
    this.cacheDatabaseProvider = shared(CacheDatabaseFactory.create(module, contextProvider));
    this.displayUtilsProvider = shared(DisplayUtilsFactory.create(module));
    this.jsonParserProvider = shared(JsonParserFactory.create(module));
    this.httpClientProvider = shared((ValueProvider<Gson>) Gson::new);
    this.apiClientProvider = shared(ApiClientFactory.create(module, storageProvider, httpClientProvider, dispatchersProvider, jsonParserProvider));
    this.emaClientProvider = shared(EmaClientFactory.create(module, contextProvider, dispatchersProvider));
    this.deviceControllerProvider = shared(DeviceControllerFactory.create(module, contextProvider, storageProvider));
    this.sessionManagerProvider = shared(SessionManagerFactory.create(module, contextProvider, emaClientProvider, dispatchersProvider));
    this.eventBusProvider = shared(EventBusFactory.create(module));
    this.workSchedulerProvider = shared(WorkSchedulerFactory.create(module, sessionManagerProvider, eventBusProvider));
    this.fileDownloaderProvider = shared(FileDownloaderFactory.create(module, contextProvider, dispatchersProvider, storageProvider));
    this.networkMonitorProvider = shared(NetworkMonitorFactory.create(module, contextProvider));
    this.deviceUtilsProvider = shared(DeviceUtilsFactory.create(module));
    // The bindings below have no module method; they are the classes' own constructors.
    this.cacheStoreProvider = shared((ValueProvider<Repository>) () -> new Repository(storageProvider.get()));
    this.serverSelectorProvider = shared((ValueProvider<ServerSelector>) () -> new ServerSelector(storageProvider.get(), apiClientProvider.get(), cacheStoreProvider.get()));
    this.socketClientProvider = shared((ValueProvider<SocketDeviceClient>) () -> new SocketDeviceClient(deviceUtilsProvider.get(), dispatchersProvider.get(), serverSelectorProvider.get()));
    this.preferencesProvider = shared((ValueProvider<AppSettings>) () -> new AppSettings(contextProvider.get()));
    this.restDataDomainProvider = shared((ValueProvider<RestDataDomain>) () -> new RestDataDomain(contextProvider.get()));
    this.requestProxyProvider = shared((ValueProvider<RequestProxy>) () -> new RequestProxy(contextProvider.get(), restDataDomainProvider.get(), socketClientProvider.get(), preferencesProvider.get(), new BackoffPolicy(), new RegisterDeviceBuilder(contextProvider.get(), new BuildInfoProvider(contextProvider.get())), new CompletionTracker(), sessionManagerProvider.get()));
    this.dataSourceProvider = shared((ValueProvider<PlayerRepository>) () -> new PlayerRepository(contextProvider.get()));
  }

  /** Wraps a binding so that it is built once and the same instance is handed out after. */
  private static <T> ValueProvider<T> shared(ValueProvider<T> provider) {
    return DoubleCheck.provider(provider)::get;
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
