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

import bindings.FragmentBinding;

public class ConnectivityFragment extends DialogFragment implements ConnectivityView {

    private FragmentBinding binding;
    private ConnectivityViewModel viewModel;
    private DismissCallback dismissListener;

    @Override
    public void B1() {
        super.B1();
    }

    @Override
    public void R1() {
        super.R1();
        // Checks and the diagnostics monitor run from here until viewModel.stop() in S1.
        viewModel.start();
    }

    @Override
    public void S1() {
        super.S1();
        viewModel.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Window changes apply only when a dialog with a window exists. The dialog then fills the
        // screen over a transparent background.
        if (V2() != null && V2().getWindow() != null) {
            V2().getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            V2().getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        AppPreferences appComponent = App.getInstance().featureFlags;
        // binding here was set in onCreateView, which runs before this method.
        RotationUtils.applyRotation(binding.rotationLayout, appComponent.getRotation());

        binding.footer.closeButton.setOnClickListener(this::onCloseClick);
        binding.footer.closeButton.requestFocus();
        binding.footer.doneButton.setOnClickListener(this::onDoneClick);
    }

    /**
     * Close dismisses without notifying the listener; only Done notifies it.
     */
    private void onCloseClick(View v) {
        S2();
    }

    private void onDoneClick(View v) {
        S2();
        if (dismissListener != null) dismissListener.onDismiss();
    }

    public interface DismissCallback { void onDismiss(); }

    public void setDismissListener(DismissCallback listener) {
        this.dismissListener = listener;
    }

    public static ConnectivityFragment newInstance(String uuid) {
        Bundle args = new Bundle();
        args.putString("UUID_KEY", uuid);
        ConnectivityFragment fragment = new ConnectivityFragment();
        fragment.C2(args);
        return fragment;
    }

    @Override
    public ConnectivityNavigator getNavigator() {
        FragmentActivity activity = f0();
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getPlayerSession();
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Multi-window state can change without the fragment being recreated, so it is refreshed
        // here.
        viewModel.isMultiWindow.set(DeviceUtils.isMultiWindow());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key must match the one written in newInstance.
        String uuid = v2().getString("UUID_KEY");
        binding = DataBindingUtil.inflate(
                inflater, LayoutResources.connectivity, container, false);
        // Scoped to this fragment, so an existing ViewModel is reused and the factory's uuid
        // matters only on first creation.
        viewModel = new ViewModelProvider(this, new ConnectivityViewModelFactory(uuid))
                .get(ConnectivityViewModel.class);
        // Set on every view creation, so a recreated view replaces the old weak reference.
        viewModel.setViewRef(this);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);
        return binding.getRoot();
    }
}
