package com.melrizo.player.view.splash;

/**
 * Module of the splash component. It provides nothing of its own: SplashActivity's settings come
 * from the AppComponent.
 */
public class SplashComponentModule {
}
