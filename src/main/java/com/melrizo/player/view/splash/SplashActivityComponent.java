/*
 * Supplies the splash activity's dependencies by hand. The builder must be given an AppComponent
 * before build(); the splash module passed to it is only checked for null and is never stored.
 * When onSplash is called, the component takes the storage preferences from the AppComponent and
 * writes them into the activity's settings field through SplashActivityFieldInjector.
 */
package com.melrizo.player.view.splash;

import app.di.AppComponent;
import app.splash.SplashListener;

import dagger.internal.Preconditions;

public final class SplashActivityComponent implements SplashListener {
    private AppComponent module;

    public static SplashActivityComponentBuilder builder() {
        return new SplashActivityComponentBuilder();
    }

    private void initModule(SplashActivityComponentBuilder builder) {
        // Copies the builder's module through the static accessor, because the builder's field is
        // private.
        this.module = SplashActivityComponentBuilder.getModule(builder);
    }

    private SplashActivity injectActivity(SplashActivity activity) {
        // Throws if the AppComponent returns null storage, so settings is never set to null.
        SplashActivityFieldInjector.setSettings(activity, Preconditions.checkNotNullFromComponent(this.module.getStorage()));
        return activity;
    }

    @Override
    public void onSplash(SplashActivity splashActivity) {
        this.injectActivity(splashActivity);
    }

    private SplashActivityComponent(SplashActivityComponentBuilder builder) {
        initModule(builder);
    }

    public static final class SplashActivityComponentBuilder {
        private AppComponent module;

        static AppComponent getModule(SplashActivityComponentBuilder arg) {
            return arg.module;
        }

        public SplashActivityComponentBuilder withModule(AppComponent module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public SplashListener build() {
            // Building without first calling withModule fails here instead of failing later during
            // injection.
            if (this.module == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new SplashActivityComponent(this);
        }

        public SplashActivityComponentBuilder withSplashComponentModule(SplashComponentModule splashComponentModule) {
            // The argument is checked for null and then discarded; the builder keeps nothing from
            // it.
            Preconditions.checkNotNull(splashComponentModule);
            return this;
        }

        private SplashActivityComponentBuilder() {}
    }
}
