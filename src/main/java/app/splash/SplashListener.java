/*
 * Callback interface that hands a SplashActivity to its implementer through onSplash.
 */
package app.splash;

import com.melrizo.player.view.splash.SplashActivity;

public interface SplashListener {
    void onSplash(SplashActivity splash);
}
