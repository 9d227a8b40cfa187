/*
 * Activity that attaches a subclass view model, forwards saved state to it, and requests runtime
 * permissions with request code 100. ensurePermissions reports whether every permission is held
 * and starts a request otherwise; requesting stays true from that call until the matching result
 * or destroy. onCreate calls onPreCreate and then onContentReady once the binding and view model
 * are ready.
 */
package com.melrizo.player.view.base;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionActivity extends BaseActivity {
    protected abstract BaseViewModel getViewModel();

    protected boolean requesting;

    protected void onContentReady() {

    }

    public boolean ensurePermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) return true;
        for (String permission : permissions) {
            // On the first missing permission the whole array is requested, granted ones included,
            // and false is returned without waiting for the answer. Null or empty input counts as
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requesting = true;
                ActivityCompat.requestPermissions(this, permissions, 100);
                return false;
            }
        }
        return true;
    }

    protected void onPreCreate() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requesting = false;
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.attach(this);
        }
        onPreCreate();
        onContentReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requesting = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only the flag is reset; grantResults are not inspected here.
            this.requesting = false;
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.saveState(outState);
        }
    }
}
