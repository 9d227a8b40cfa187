/*
 * Dependency-injection provider that builds a new RegisterDeviceBuilder on each get(). The context
 * and build info are taken from their providers at that moment, not when the factory is built.
 * create only wraps the two providers, and newInstance is where they are resolved.
 */
package com.melrizo.player.data;

import javax.inject.Provider;

import settings.BuildInfoProvider;

import android.content.Context;

public final class RegisterDeviceBuilderFactory implements Provider<RegisterDeviceBuilder> {
  private final Provider<Context> contextProvider;

  private final Provider<BuildInfoProvider> buildInfoProvider;

  public RegisterDeviceBuilderFactory(Provider<Context> contextProvider,
      Provider<BuildInfoProvider> buildInfoProvider) {
    this.contextProvider = contextProvider;
    this.buildInfoProvider = buildInfoProvider;
  }

  @Override
  public RegisterDeviceBuilder get() {
    return newInstance(contextProvider, buildInfoProvider);
  }

  public static RegisterDeviceBuilderFactory create(Provider<Context> contextProvider,
      Provider<BuildInfoProvider> buildInfoProvider) {
    return new RegisterDeviceBuilderFactory(contextProvider, buildInfoProvider);
  }

  public static RegisterDeviceBuilder newInstance(Provider<Context> contextProvider,
      Provider<BuildInfoProvider> buildInfoProvider) {
    return new RegisterDeviceBuilder(contextProvider.get(), buildInfoProvider.get());
  }
}
