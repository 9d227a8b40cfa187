/*
 * Hands out ApiKeys objects. get() goes through provideInstance and proxyProvide to
 * AppModule.provideDeviceUtils, which constructs a new ApiKeys each time, and the result is
 * null-checked.
 */
package app.di;

import com.melrizo.player.util.ApiKeys;

import inject.ValueProvider;

import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideDeviceUtils}
 */
public final class DeviceUtilsFactory implements ValueProvider<ApiKeys> {
  private final AppModule module;

  public DeviceUtilsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ApiKeys get() {
    return provideInstance(module);
  }

  public static DeviceUtilsFactory create(AppModule module) {
    return new DeviceUtilsFactory(module);
  }

  public static ApiKeys provideInstance(AppModule module) {
    return proxyProvide(module);
  }

  /**
   * Public and static, so the module method can be called without a factory instance.
   */
  public static ApiKeys proxyProvide(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideDeviceUtils(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
