/*
 * Builds an AutoUpdateRepository through AppModule.provideApiClient from four inputs taken from
 * injected providers. get() delegates to provideInstance, which calls each provider's get() once
 * per request in the order storage, httpClient, dispatchers, jsonParser. It hands the results to
 * proxyProvide, which calls the module and fails fast on a null result. Neither the result nor its
 * inputs are kept between calls, so whether dependencies are shared depends on what the supplied
 * providers return.
 */
package app.di;

import app.playback2.SlideCacheManager;
import app.settings.AppPreferences;

import scheduler.SchedulerProvider;

import com.google.gson.Gson;

import repository.AutoUpdateRepository;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideApiClient}
 */
public final class ApiClientFactory implements ValueProvider<AutoUpdateRepository> {
  private final AppModule module;

  private final ValueProvider<AppPreferences> storageProvider;

  private final ValueProvider<Gson> httpClientProvider;

  private final ValueProvider<SchedulerProvider> dispatchersProvider;

  private final ValueProvider<SlideCacheManager> jsonParserProvider;

  /**
   * The providers are stored as given and are not null-checked here; a null provider only fails
   * when get() reaches provideInstance.
   */
  public ApiClientFactory(AppModule module, ValueProvider<AppPreferences> storageProvider,
      ValueProvider<Gson> httpClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<SlideCacheManager> jsonParserProvider) {
    this.module = module;
    this.storageProvider = storageProvider;
    this.httpClientProvider = httpClientProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  @Override
  public AutoUpdateRepository get() {
    return provideInstance(module, storageProvider, httpClientProvider, dispatchersProvider, jsonParserProvider);
  }

  public static ApiClientFactory create(AppModule module, ValueProvider<AppPreferences> storageProvider,
      ValueProvider<Gson> httpClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<SlideCacheManager> jsonParserProvider) {
    return new ApiClientFactory(module, storageProvider, httpClientProvider, dispatchersProvider, jsonParserProvider);
  }

  public static AutoUpdateRepository provideInstance(AppModule module, ValueProvider<AppPreferences> storageProvider,
      ValueProvider<Gson> httpClientProvider,
      ValueProvider<SchedulerProvider> dispatchersProvider,
      ValueProvider<SlideCacheManager> jsonParserProvider) {
    // The provider get() calls run left to right before the module method. A provider that throws
    // stops construction before provideApiClient is reached, and the providers after it are never
    // queried.
    return proxyProvide(module, storageProvider.get(), httpClientProvider.get(), dispatchersProvider.get(), jsonParserProvider.get());
  }

  public static AutoUpdateRepository proxyProvide(AppModule instance, AppPreferences storage,
      Gson httpClient, SchedulerProvider dispatchers, SlideCacheManager jsonParser) {
    return Preconditions.checkNotNull(instance.provideApiClient(storage, httpClient, dispatchers, jsonParser), "Cannot return null from a non-@Nullable @Provides method");
  }
}
