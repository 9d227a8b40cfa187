/*
 * Base activity for the player screens that lets the window show over the lock screen, asks the
 * keyguard to dismiss, inflates the subclass layout into a data binding and offers a shared
 * progress dialog. onCreate builds the binding from getLayoutId() after super.onCreate, so
 * subclasses that call super first can use it, and onDestroy unbinds it. The progress dialog is
 * created once, reused, and dismissed on pause.
 */
package com.melrizo.player.view.base;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.health.StringResources;
import com.melrizo.player.App;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {
    private ProgressDialog progressDialog;
    protected boolean fullscreen;
    protected ViewDataBinding binding;

    protected abstract int getLayoutId();

    public void enterFullscreen() {
        this.fullscreen = true;
        getWindow().getDecorView().setSystemUiVisibility(1792);
    }

    public App getAppInstance() {
        return (App) getApplication();
    }

    public void exitFullscreen() {
        this.fullscreen = false;
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    public void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().addFlags(4718592);
        getWindow().addFlags(2097280);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27 and requestDismissKeyguard from
        // API 26, hence the two separate checks.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
        }
        this.binding = DataBindingUtil.setContentView(this, getLayoutId());
        // With the activity as lifecycle owner, LiveData bound in the layout updates the views
        // only while the activity is active.
        this.binding.setLifecycleOwner(this);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Dismissed here on pause; a later showProgress reuses the same dialog instance rather
        // than building a new one.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        this.binding.unbind();
    }

    public void showProgress() {
        try {
            // Created on the first call and made not cancelable by the user; later calls reshow
            // the same dialog. Any exception while showing is printed and ignored.
            if (this.progressDialog == null) {
                this.progressDialog = ProgressDialog.show(this, null, getString(StringResources.loading));
                this.progressDialog.setCancelable(false);
                return;
            }
            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
