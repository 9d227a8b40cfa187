/*
 * Assigns the given preferences to the activity's package-visible settings field.
 */
package com.melrizo.player.view.splash;

import app.settings.AppPreferences;

public abstract class SplashActivityFieldInjector {
    public static void setSettings(SplashActivity activity, AppPreferences storage) {
        activity.settings = storage;
    }

}
