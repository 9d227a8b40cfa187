/*
 * Assembles an MdmCommandHandler through AppModule.provideWorkScheduler from a DeviceControl and a
 * task factory. Each get() calls sessionManagerProvider.get() at once but only wraps
 * taskFactoryProvider, so creating the handler never queries that provider. The task factory is
 * therefore built only when the handler reads the Lazy.
 */
package app.di;

import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;

import dagger.Lazy;

import inject.ValueProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

/**
 * {@link AppModule#provideWorkScheduler}
 */
public final class WorkSchedulerFactory implements ValueProvider<MdmCommandHandler> {
  private final AppModule module;

  private final ValueProvider<DeviceControl> sessionManagerProvider;

  /**
   * This is a wildcard provider. Its value type is not checked here; it is only wrapped as a
   * Lazy.
   */
  private final ValueProvider<?> taskFactoryProvider;

  public WorkSchedulerFactory(AppModule module, ValueProvider<DeviceControl> sessionManagerProvider,
      ValueProvider<?> taskFactoryProvider) {
    this.module = module;
    this.sessionManagerProvider = sessionManagerProvider;
    this.taskFactoryProvider = taskFactoryProvider;
  }

  @Override
  public MdmCommandHandler get() {
    return provideInstance(module, sessionManagerProvider, taskFactoryProvider);
  }

  public static WorkSchedulerFactory create(AppModule module,
      ValueProvider<DeviceControl> sessionManagerProvider,
      ValueProvider<?> taskFactoryProvider) {
    return new WorkSchedulerFactory(module, sessionManagerProvider, taskFactoryProvider);
  }

  // taskFactory 以延迟方式传入，首次使用时才从 provider 取值
  public static MdmCommandHandler provideInstance(AppModule module,
      ValueProvider<DeviceControl> sessionManagerProvider,
      ValueProvider<?> taskFactoryProvider) {
    // DoubleCheck.lazy returns a Lazy that calls the provider at most once and then keeps
    // returning the remembered value.
    return proxyProvide(module, sessionManagerProvider.get(), DoubleCheck.lazy(taskFactoryProvider));
  }

  /**
   * The Lazy parameter is raw, so its value type is not checked here either.
   */
  public static MdmCommandHandler proxyProvide(AppModule instance, DeviceControl sessionManager,
      Lazy taskFactory) {
    return Preconditions.checkNotNull(instance.provideWorkScheduler(sessionManager, taskFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
