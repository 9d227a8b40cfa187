/*
 * Builds a component that fills the fields of a DisplayFragment from dependencies exposed by a
 * MainComponent. A Builder must receive the MainComponent before build. The resulting instance
 * keeps that component and, on each injectMembers call, pulls every dependency from it again and
 * hands each one to the matching DisplayFragmentInjector setter.
 */
package com.melrizo.player.view.display;

import dagger.internal.Preconditions;

import app.main.di.MainComponent;

import injection.DisplayComponent;

public final class DisplayMembersInjector implements DisplayComponent {
    private MainComponent appComponent;

    public static Builder builder() {
        return new Builder();
    }

    private void init(Builder builder) {
        this.appComponent = builder.appComponent;
    }

    /**
     * Each provision is checked for null before it is assigned, so a MainComponent that returns
     * null fails here with a NullPointerException carrying the message instead of leaving a null
     * field. Both the secondary config and the app config receive the result of
     * autoUpdateRepository.
     */
    private DisplayFragment injectDisplayMembers(DisplayFragment displayFragment) {
        DisplayFragmentInjector.injectStorage(
                displayFragment, Preconditions.checkNotNull(appComponent.appPreferences(), "Cannot return null from a non-@Nullable component method"));
        DisplayFragmentInjector.injectSecondaryConfig(
                displayFragment, Preconditions.checkNotNull(appComponent.autoUpdateRepository(), "Cannot return null from a non-@Nullable component method"));
        DisplayFragmentInjector.injectContext(
                displayFragment, Preconditions.checkNotNull(appComponent.context(), "Cannot return null from a non-@Nullable component method"));
        DisplayFragmentInjector.injectSchedulers(
                displayFragment, Preconditions.checkNotNull(appComponent.schedulerProvider(), "Cannot return null from a non-@Nullable component method"));
        DisplayFragmentInjector.injectAppConfig(
                displayFragment, Preconditions.checkNotNull(appComponent.autoUpdateRepository(), "Cannot return null from a non-@Nullable component method"));
        DisplayFragmentInjector.injectMainViewModel(
                displayFragment, Preconditions.checkNotNull(appComponent.mainViewModel(), "Cannot return null from a non-@Nullable component method"));
        return displayFragment;
    }

    @Override
    public void injectMembers(DisplayFragment displayFragment) {
        injectDisplayMembers(displayFragment);
    }

    private DisplayMembersInjector(Builder builder) {
        init(builder);
    }

    public static final class Builder {
        private MainComponent appComponent;

        private Builder() {
        }

        /**
         * Throws IllegalStateException naming MainComponent if setAppComponent was never called.
         */
        public DisplayComponent build() {
            if (appComponent == null) {
                throw new IllegalStateException(MainComponent.class.getCanonicalName() + " must be set");
            }
            return new DisplayMembersInjector(this);
        }

        /**
         * checkNotNull rejects a null component here, so that failure surfaces at this call rather
         * than at build.
         */
        public Builder setAppComponent(MainComponent mainComponent) {
            this.appComponent = Preconditions.checkNotNull(mainComponent);
            return this;
        }
    }
}
