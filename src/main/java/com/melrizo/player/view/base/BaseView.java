/*
 * Contract for views that own a lifecycle and can show and hide a progress indicator.
 */
package com.melrizo.player.view.base;

import androidx.lifecycle.LifecycleOwner;

public interface BaseView extends LifecycleOwner {
    void showProgress();

    void dismissProgress();
}
