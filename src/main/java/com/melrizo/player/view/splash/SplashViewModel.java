package com.melrizo.player.view.splash;

import com.melrizo.player.view.base.ActivityViewModel;

/**
 * The splash screen's view model. The screen keeps its state in the activity, so this only ties
 * the view model lifecycle to it.
 */
public class SplashViewModel extends ActivityViewModel<SplashActivity> {
}
