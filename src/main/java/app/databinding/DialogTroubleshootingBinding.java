package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

import app.connectivity.ConnectivityViewModel;
import app.connectivity.DiagnosticsInfo;
import app.connectivity.TransferResult;

/** Binding of layout/dialog_troubleshooting.xml: one line per check, the diagnostics, the footer. */
public class DialogTroubleshootingBinding extends ViewDataBinding {
    public final RotationLayout rotationLayout;
    public final TextView internetStatus;
    public final TextView websocketStatus;
    public final TextView restStatus;
    public final TextView signedUrlStatus;
    public final TextView mdmStatus;
    public final TextView downloadStatus;
    public final TextView retryStatus;
    public final TextView diagnostics;
    public final TroubleshootingBottomLayBinding footer;
    private ConnectivityViewModel mViewModel;

    public DialogTroubleshootingBinding(DataBindingComponent component, View root) {
        super(component, root, 11);
        rotationLayout = (RotationLayout) root;
        internetStatus = root.findViewById(R.id.internet_status);
        websocketStatus = root.findViewById(R.id.websocket_status);
        restStatus = root.findViewById(R.id.rest_status);
        signedUrlStatus = root.findViewById(R.id.signed_url_status);
        mdmStatus = root.findViewById(R.id.mdm_status);
        downloadStatus = root.findViewById(R.id.download_status);
        retryStatus = root.findViewById(R.id.retry_status);
        diagnostics = root.findViewById(R.id.diagnostics);
        footer = new TroubleshootingBottomLayBinding(component, root.findViewById(R.id.footer));
    }

    public void setViewModel(ConnectivityViewModel vm) {
        mViewModel = vm;
        updateRegistration(0, vm.internetStatus);
        updateRegistration(1, vm.websocketStatus);
        updateRegistration(2, vm.restStatus);
        updateRegistration(3, vm.signedUrlStatus);
        updateRegistration(4, vm.mdmStatus);
        updateRegistration(5, vm.downloadStatus);
        updateRegistration(6, vm.downloadResult);
        updateRegistration(7, vm.diagnosticsInfo);
        updateRegistration(8, vm.retryReady);
        updateRegistration(9, vm.retryCountdown);
        updateRegistration(10, vm.mdmEnabled);
        requestRebind();
    }

    private static String status(String name, int value) {
        switch (value) {
            case 1: return name + ": checking";
            case 2: return name + ": passed";
            case 3: return name + ": failed";
            default: return name + ": -";
        }
    }

    @Override
    protected void executeBindings() {
        ConnectivityViewModel vm = mViewModel;
        if (vm == null) return;
        internetStatus.setText(status("Internet", vm.internetStatus.get()));
        websocketStatus.setText(status("Websocket server", vm.websocketStatus.get()));
        restStatus.setText(status("REST", vm.restStatus.get()));
        signedUrlStatus.setText(status("Signed URL", vm.signedUrlStatus.get()));
        mdmStatus.setVisibility(vm.mdmEnabled.get() ? View.VISIBLE : View.GONE);
        mdmStatus.setText(status("MDM websocket", vm.mdmStatus.get()));
        String download = status("Test download", vm.downloadStatus.get());
        TransferResult result = vm.downloadResult.get();
        if (result != null) {
            download += result.error != null ? " (" + result.error + ")"
                    : " (" + result.bytes + " bytes in " + result.elapsedMs + " ms)";
        }
        downloadStatus.setText(download);
        retryStatus.setText(vm.retryReady.get() ? "Retry available"
                : vm.retryCountdown.get() > 0 ? "Retry in " + vm.retryCountdown.get() + " s" : "");
        DiagnosticsInfo info = vm.diagnosticsInfo.get();
        diagnostics.setText(info == null ? "" : "MAC: " + info.macAddress + "\nIP: " + info.ipAddress
                + "\nName: " + info.deviceName + "\nDevice: " + info.deviceId
                + "\nHeartbeat: " + info.heartbeatInterval + " s, polling: " + info.pollingInterval + " s");
    }
}
