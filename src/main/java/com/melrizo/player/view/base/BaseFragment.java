/*
 * Base fragment that inflates its layout into a data binding, attaches its view model, and
 * forwards progress requests and saved state. onAttach keeps the context as host only when it is a
 * PermissionActivity; otherwise host stays null and the progress calls do nothing. onCreateView
 * binds to the view lifecycle and attaches the view model, then onViewCreated runs onViewBound
 * before onViewReady. Saved state goes to the view model on restore and on save.
 */
package com.melrizo.player.view.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment<B extends ViewDataBinding, VM extends BaseViewModel> extends Fragment implements BaseView {
    protected B binding;
    protected PermissionActivity host;

    protected abstract BaseViewModel getViewModel();

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is printed and swallowed, leaving host null.
            this.host = (PermissionActivity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned root
        // itself.
        this.binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        // The view lifecycle, not the fragment's, so bound LiveData stops updating once the view
        // is destroyed even while the fragment remains.
        this.binding.setLifecycleOwner(getViewLifecycleOwner());
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.attach(this);
        }
        return this.binding.getRoot();
    }

    /** Progress is shown by the host activity; without a host nothing is shown. */
    @Override
    public void showProgress() {
        if (this.host != null) {
            this.host.showProgress();
        }
    }

    @Override
    public void dismissProgress() {
        if (this.host != null) {
            this.host.dismissProgress();
        }
    }

    protected void onViewBound() {

    }

    protected void onViewReady() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewBound();
        onViewReady();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getViewModel may return null, which skips the restore; saving follows the same rule.
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.saveState(outState);
        }
    }
}
