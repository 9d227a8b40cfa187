package app.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;
import com.melrizo.player.view.main.CustomDrawerLayout;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;
import com.melrizo.player.view.main.OfflineIndicatorView;
import com.melrizo.player.view.main.PowerByMelrizoView;
import com.melrizo.player.vo.ErrorObject;

/**
 * Binding of layout/activity_main.xml. The pairing/error view shows while the view model reports
 * an error or a pairing code and no player; the loading spinner and the offline indicator follow
 * their flags.
 */
public class ActivityMainBinding extends ViewDataBinding {
    public final CustomDrawerLayout drawer;
    public final ListView menuList;
    public final RotationLayout rotationLayout;
    public final InfoBarBinding infoBar;
    public final PowerByMelrizoView powerByView;
    public final FrameLayout fragmentContainer;
    public final FrameLayout overlayContainer;
    public final View errorView;
    public final TextView pairingCode;
    public final TextView autoPairingUrl;
    public final ContentQrCodeBinding qrCodeLay;
    public final ImageView errorImage;
    public final TextView errorText;
    public final ProgressBar loadingView;
    public final OfflineIndicatorView offlineIndicator;
    private MainViewModel mViewModel;
    private MainActivity mHost;

    public ActivityMainBinding(DataBindingComponent component, View root) {
        super(component, root, 8);
        drawer = (CustomDrawerLayout) root;
        menuList = root.findViewById(R.id.menu_list);
        rotationLayout = root.findViewById(R.id.rotation_layout);
        infoBar = new InfoBarBinding(component, root.findViewById(R.id.info_bar));
        powerByView = root.findViewById(R.id.power_by_view);
        fragmentContainer = root.findViewById(R.id.fragment_container);
        overlayContainer = root.findViewById(R.id.overlay_container);
        errorView = root.findViewById(R.id.error_view);
        pairingCode = root.findViewById(R.id.pairing_code);
        autoPairingUrl = root.findViewById(R.id.auto_pairing_url);
        qrCodeLay = new ContentQrCodeBinding(component, root.findViewById(R.id.qr_code_lay));
        errorImage = root.findViewById(R.id.error_image);
        errorText = root.findViewById(R.id.error_text);
        loadingView = root.findViewById(R.id.loading_view);
        offlineIndicator = root.findViewById(R.id.offline_indicator);
    }

    public void setViewModel(MainViewModel viewModel) {
        mViewModel = viewModel;
        updateRegistration(0, viewModel == null ? null : viewModel.loading);
        updateRegistration(1, viewModel == null ? null : viewModel.showError);
        updateRegistration(2, viewModel == null ? null : viewModel.playerVisible);
        updateRegistration(3, viewModel == null ? null : viewModel.showOffline);
        updateRegistration(4, viewModel == null ? null : viewModel.pairingCode);
        updateRegistration(5, viewModel == null ? null : viewModel.autoPairingUrl);
        updateRegistration(6, viewModel == null ? null : viewModel.errorObject);
        updateRegistration(7, viewModel == null ? null : viewModel.updateMessage);
        requestRebind();
    }

    public void setHost(MainActivity host) {
        mHost = host;
    }

    @Override
    protected void executeBindings() {
        MainViewModel vm = mViewModel;
        if (vm == null) {
            return;
        }
        boolean playerVisible = vm.playerVisible.get();
        String code = vm.pairingCode.get();
        ErrorObject error = vm.errorObject.get();
        loadingView.setVisibility(vm.loading.get() ? View.VISIBLE : View.GONE);
        offlineIndicator.setVisibility(vm.showOffline.get() ? View.VISIBLE : View.GONE);
        errorView.setVisibility((vm.showError.get() || !TextUtils.isEmpty(code)) && !playerVisible ? View.VISIBLE : View.GONE);
        pairingCode.setText(code);
        pairingCode.setVisibility(TextUtils.isEmpty(code) ? View.GONE : View.VISIBLE);
        autoPairingUrl.setText(vm.autoPairingUrl.get());
        qrCodeLay.setUrl(vm.autoPairingUrl.get());
        if (error != null && error.isImage()) {
            errorImage.setImageResource(error.drawable);
            errorImage.setVisibility(View.VISIBLE);
            if (error.messageRes != 0) {
                errorText.setText(error.messageRes);
            } else {
                errorText.setText(error.message);
            }
        } else {
            errorImage.setVisibility(View.GONE);
            errorText.setText(error != null ? error.message : vm.updateMessage.get());
        }
    }
}
