/*
 * Shows a full-screen connectivity troubleshooting dialog whose layout is data-bound to a
 * ConnectivityViewModel. onCreateView reads the device UUID from the arguments set by newInstance
 * and gets the view model through its factory. It then gives the view model a reference to this
 * fragment, which the view model later asks for the player session through getNavigator. onStart
 * starts the checks and onStop stops them, so they run only while the dialog is visible. Close
 * only dismisses; Done also calls the listener set with setDismissListener.
 */
package app.connectivity;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.health.LayoutResources;
import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.view.main.MainActivity;

import app.databinding.DialogTroubleshootingBinding;
import status.ConnectivityInfo;

public class ConnectivityFragment extends DialogFragment implements ConnectivityView {

    private DialogTroubleshootingBinding binding;
    private ConnectivityViewModel viewModel;
    /**
     * Optional: onDoneClick skips the call when it is null, and onCloseClick never calls it.
     */
    private DismissCallback dismissListener;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding and dropping the binding lets the old view be released while the fragment
        // lives on; onCreateView creates a new binding.
        binding.unbind();
        binding = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checks and the diagnostics monitor run from here until viewModel.stop() in onStop.
        viewModel.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog and its window can both be null, so both are checked before resizing.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            // The transparent background lets the bound layout fill the screen without the default
            // dialog background showing.
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        AppPreferences appComponent = App.getInstance().featureFlags;
        RotationUtils.applyRotation(binding.rotationLayout, appComponent.getRotation());

        binding.footer.closeButton.setOnClickListener(this::onCloseClick);
        // Close gets the initial focus, so key navigation starts there.
        binding.footer.closeButton.requestFocus();
        binding.footer.doneButton.setOnClickListener(this::onDoneClick);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onDoneClick(View v) {
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closing.
        dismiss();
        if (dismissListener != null) dismissListener.onDismiss();
    }

    public interface DismissCallback { void onDismiss(); }

    public void setDismissListener(DismissCallback listener) {
        this.dismissListener = listener;
    }

    /**
     * The UUID must arrive through this method, because onCreateView reads it with
     * requireArguments, which throws when no arguments were set.
     */
    public static ConnectivityFragment newInstance(String uuid) {
        Bundle args = new Bundle();
        args.putString("UUID_KEY", uuid);
        ConnectivityFragment fragment = new ConnectivityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ConnectivityInfo getNavigator() {
        FragmentActivity activity = getActivity();
        // Only a MainActivity host supplies a player session. Any other host gives null, and the
        // view model then leaves the session part of the diagnostics empty.
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getPlayerSession();
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Multi-window state is read again on each configuration change so bound views follow it.
        viewModel.isMultiWindow.set(DeviceUtils.isMultiWindow());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String uuid = requireArguments().getString("UUID_KEY");
        binding = DataBindingUtil.inflate(
                inflater, LayoutResources.dialogTroubleshooting, container, false);
        // Scoping the provider to this fragment keeps the same view model, with its statuses,
        // across view re-creation. The factory passes the UUID into its constructor.
        viewModel = new ViewModelProvider(this, new ConnectivityViewModelFactory(uuid))
                .get(ConnectivityViewModel.class);
        // The view model holds this fragment only weakly and reads it from a background thread
        // when it builds diagnostics.
        viewModel.setViewRef(this);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);
        return binding.getRoot();
    }
}
