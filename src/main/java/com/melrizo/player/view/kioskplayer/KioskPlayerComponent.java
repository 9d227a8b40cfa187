/*
 * Builds a per-fragment dependency holder from an application-level AppComponent and, when
 * notified through PlayerListener.onPlayerReady, copies five dependencies into a
 * KioskPlayerFragment's package-private fields through KioskPlayerFragmentInjector. The builder
 * must be given a non-null AppComponent before build(), and the component keeps only that
 * reference. Each dependency is null-checked as it is injected, so a null from the app component
 * fails right there and is never stored.
 */
package com.melrizo.player.view.kioskplayer;

import app.di.AppComponent;

import kiosk.PlayerListener;

import dagger.internal.Preconditions;

public final class KioskPlayerComponent implements PlayerListener {

    private AppComponent appComponent;

    public static KioskPlayerComponentBuilder builder() {
        return new KioskPlayerComponentBuilder();
    }

    private KioskPlayerComponent(KioskPlayerComponentBuilder builder) {
        initialize(builder);
    }

    private void initialize(final KioskPlayerComponentBuilder builder) {
        // Copies the builder's AppComponent once at construction. build() has already rejected a
        // missing value, so this field is non-null for the component's whole life.
        this.appComponent = KioskPlayerComponentBuilder.getAppComponent(builder);
    }

    /**
     * The fragment reads these fields when it builds its view model in onCreate, so this must run before
     * that.
     */
    private KioskPlayerFragment injectFragment(KioskPlayerFragment instance) {
        // The five injections run in sequence, so if one getter returns null, checkNotNull throws
        // NullPointerException with this message and the fields injected before it stay set.
        KioskPlayerFragmentInjector.injectContext(instance, Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
        KioskPlayerFragmentInjector.injectAppDeps(instance, Preconditions.checkNotNull(appComponent.getDispatchers(), "Cannot return null from a non-@Nullable component method"));
        KioskPlayerFragmentInjector.injectDeviceSource(instance, Preconditions.checkNotNull(appComponent.getApiClient(), "Cannot return null from a non-@Nullable component method"));
        KioskPlayerFragmentInjector.injectRequestProxy(instance, Preconditions.checkNotNull(appComponent.getRequestProxy(), "Cannot return null from a non-@Nullable component method"));
        KioskPlayerFragmentInjector.injectCacheDatabase(instance, Preconditions.checkNotNull(appComponent.getCacheDatabase(), "Cannot return null from a non-@Nullable component method"));
        return instance;
    }

    @Override
    public void onPlayerReady(KioskPlayerFragment instance) {
        // This listener callback is the only public route into injectFragment.
        injectFragment(instance);
    }

    public static final class KioskPlayerComponentBuilder {

        private AppComponent appComponent;

        private KioskPlayerComponentBuilder() {
        }

        /**
         * Lets the outer class's initialize read the builder's private field.
         */
        static AppComponent getAppComponent(KioskPlayerComponentBuilder builder) {
            return builder.appComponent;
        }

        public KioskPlayerComponentBuilder setAppComponent(AppComponent appComponent) {
            // A null argument fails here, so a builder can never hold a null it would later pass
            // on.
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        public PlayerListener build() {
            // This covers a builder on which setAppComponent was never called.
            if (appComponent == null) {
                throw new IllegalStateException("" + AppComponent.class.getCanonicalName() + " must be set");
            }

            return new KioskPlayerComponent(this);
        }

    }

}
