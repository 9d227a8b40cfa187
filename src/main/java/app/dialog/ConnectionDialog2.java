/*
 * Lets the user pick a sync mode, stored as 0 auto, 1 client, 2 server or 3 standalone. In client
 * mode the user can also pick a host to follow. Each choice is saved in AppPreferences and
 * reported to ConnectionListener, and then the dialog closes. updateView rebuilds the body from
 * the stored mode: server mode lists local addresses, client mode adds one radio button per
 * discovered host plus the alert switch, and auto mode names the host the CommandHandler has
 * selected. Between onStart and onStop the dialog listens to the CommandHandler, so each state
 * change rebuilds the view.
 */
package app.dialog;

import app.health.IdResources;
import app.health.LayoutResources;
import app.health.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.util.synctime.client.Host;

import app.databinding.ConnectionBinding2;

import app.settings.AppPreferences;

import java.util.List;

import commands.CommandHandler;
import app.network.NetworkListener;

public class ConnectionDialog2 extends BaseDialog implements NetworkListener {
    private final AppPreferences settings;
    private final ConnectionListener listener;
    private final CommandHandler networkManager;
    /**
     * Maps each generated radio-button id to the Host it shows, so onHostSelected can turn a
     * checked id back into a Host; emptied by clearViews on every rebuild.
     */
    private final SparseArray hostViews;
    /**
     * Mirrors what updateView last displayed. onModeChanged and onHostSelected act only when the
     * checked value differs from these fields, so updateView's own programmatic checks are not
     * taken as new choices.
     */
    private int selectedMode;
    private Host selectedHost;

    public ConnectionDialog2(final Context context, final ConnectionListener listener, final AppPreferences settings) {
        super(context);
        this.hostViews = new SparseArray();
        this.settings = settings;
        this.listener = listener;
        this.networkManager = App.getInstance().serverClock;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_connection;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getWindow() != null) {
            // Width is 80% of the screen (e.g. 1920 px gives 1536 px), and height is -2 (wrap
            // content).
            this.getWindow().setLayout((int) (DeviceUtils.getScreenWidth() * 0.8), -2);
        }
        RotationUtils.applyRotation(((ConnectionBinding2) this.binding).content, this.settings.getRotation());
        ((ConnectionBinding2) this.binding).modeGroup.setOnCheckedChangeListener(this::onModeChanged);
        ((ConnectionBinding2) this.binding).hostGroup.setOnCheckedChangeListener(this::onHostSelected);
        ((ConnectionBinding2) this.binding).alertSwitch.setOnCheckedChangeListener(this::onToggle);
        ((ConnectionBinding2) this.binding).cancelButton.setOnClickListener(this::onCancelClick);
        // The listeners are attached before this first build, so the checks it makes reach them;
        // the selectedMode and selectedHost guards keep those checks from saving or dismissing.
        this.updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started and removed in onStop, so state changes cannot rebuild
        // views after the dialog has stopped.
        this.networkManager.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.networkManager.removeListener(this);
    }

    @Override
    public void onStateChanged(final int n, final int n2) {
        this.updateView();
    }

    @Override
    public void onNetworkChanged() {
    }

    /**
     * Any id other than the three listed, such as the auto button, maps to 0. For example,
     * checking radio_server while 1 is stored saves 2, reports it and closes the dialog;
     * re-checking the current mode does nothing.
     */
    private void onModeChanged(final RadioGroup radioGroup, final int n) {
        int selectedMode = 0;
        if (n == IdResources.radio_client) {
            selectedMode = 1;
        } else if (n == IdResources.radio_server) {
            selectedMode = 2;
        } else if (n == IdResources.radio_standalone) {
            selectedMode = 3;
        }
        if (this.selectedMode != selectedMode) {
            this.selectedMode = selectedMode;
            this.settings.setSyncPlayTime(selectedMode);
            this.listener.onModeSelected(selectedMode);
            this.dismiss();
        }
    }

    private void onHostSelected(final RadioGroup radioGroup, final int n) {
        final Host selectedHost = (Host) this.hostViews.get(n);
        // Acts only for a known host that has an address different from the current one. Hosts are
        // compared by address string, so a rebuilt button for the same host is not treated as a
        // new choice.
        if (selectedHost != null && selectedHost.address.getHostAddress() != null && (this.selectedHost == null || !selectedHost.address.getHostAddress().equals(this.selectedHost.address.getHostAddress()))) {
            this.selectedHost = selectedHost;
            this.settings.setSyncPlayServer(selectedHost.address.getHostAddress());
            this.listener.onHostChosen(selectedHost);
            this.dismiss();
        }
    }

    private void onCancelClick(final View view) {
        this.dismiss();
    }

    private void onToggle(final CompoundButton compoundButton, final boolean syncPlayAlert) {
        this.settings.setSyncPlayAlert(syncPlayAlert);
    }

    /**
     * clearViews runs first so buttons and address text from an earlier build do not pile up.
     * selectedHost is reset here, and only client mode sets it again.
     */
    private void updateView() {
        this.clearViews();
        final int syncPlayTime = this.settings.getSyncPlayTime();
        this.selectedMode = syncPlayTime;
        this.selectedHost = null;
        switch (syncPlayTime) {
            case 2: {
                ((ConnectionBinding2) this.binding).serverRadio.setChecked(true);
                ((ConnectionBinding2) this.binding).serverRadio.requestFocus();
                this.showAddresses();
                break;
            }
            case 1: {
                ((ConnectionBinding2) this.binding).clientRadio.setChecked(true);
                ((ConnectionBinding2) this.binding).clientRadio.requestFocus();
                this.populateHosts();
                break;
            }
            case 3: {
                ((ConnectionBinding2) this.binding).standaloneRadio.setChecked(true);
                ((ConnectionBinding2) this.binding).standaloneRadio.requestFocus();
                break;
            }
            default: {
                // A stored value outside 1–3 is shown as auto and mirrored as 0, so checking
                // autoRadio below does not look like a change.
                this.selectedMode = 0;
                ((ConnectionBinding2) this.binding).autoRadio.setChecked(true);
                ((ConnectionBinding2) this.binding).autoRadio.requestFocus();
                this.showCurrentHost();
                break;
            }
        }
    }

    /**
     * Labels the auto option as the sync_auto text followed by the handler's selected host address
     * in parentheses, or by the sync_no_host text when no host is selected.
     */
    private void showCurrentHost() {
        String string = this.getContext().getString(StringResources.sync_auto);
        final Host selectedHost = this.networkManager.getSelectedHost();
        if (selectedHost != null) {
            string = string + " (" + AddressUtils.formatAddress(selectedHost.address.getHostAddress()) + ")";
        } else {
            string = string + " (" + this.getContext().getString(StringResources.sync_no_host) + ")";
        }
        ((ConnectionBinding2) this.binding).autoRadio.setText((CharSequence) string);
    }

    private void showAddresses() {
        final List addresses = this.networkManager.getAddresses();
        // With a null or empty list the address text keeps the hidden, empty state that clearViews
        // left.
        if (addresses != null && !addresses.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final String s : (List<String>) addresses) {
                // Addresses are joined with ", ", so two addresses give "a, b" with no trailing
                // separator.
                if (sb.length() > 0) {
                    sb.append(", ");
                    sb.append(AddressUtils.formatAddress(s));
                } else {
                    sb.append(AddressUtils.formatAddress(s));
                }
            }
            ((ConnectionBinding2) this.binding).addressesText.setVisibility(0);
            ((ConnectionBinding2) this.binding).addressesText.setText((CharSequence) sb);
        }
    }

    private void populateHosts() {
        // The alert switch is made visible only in client mode, and it starts from the stored
        // alert preference.
        final boolean syncPlayAlert = this.settings.isSyncPlayAlert();
        ((ConnectionBinding2) this.binding).alertSwitch.setVisibility(0);
        ((ConnectionBinding2) this.binding).alertSwitch.setChecked(syncPlayAlert);
        final List hosts = this.networkManager.getHosts();
        this.selectedHost = this.networkManager.getSelectedHost();
        if (hosts != null) {
            if (!hosts.isEmpty()) {
                for (final Host host : (List<Host>) hosts) {
                    final String hostAddress = host.address.getHostAddress();
                    // Generated ids do not clash with layout ids, so they can safely key hostViews
                    // and the group's checked id.
                    final int generateViewId = View.generateViewId();
                    this.hostViews.append(generateViewId, (Object) host);
                    final AppCompatRadioButton appCompatRadioButton = new AppCompatRadioButton(this.getContext());
                    appCompatRadioButton.setId(generateViewId);
                    String s = AddressUtils.formatAddress(hostAddress);
                    // The host matching the handler's selected host is pre-checked and labeled
                    // with " (connected)". Because selectedHost already holds that host, the group
                    // callback this check triggers changes nothing.
                    if (hostAddress != null && this.selectedHost != null && hostAddress.equals(this.selectedHost.address.getHostAddress())) {
                        appCompatRadioButton.setChecked(true);
                        s += " (connected)";
                    }
                    appCompatRadioButton.setText((CharSequence) s);
                    ((ConnectionBinding2) this.binding).hostGroup.addView((View) appCompatRadioButton, new LinearLayout.LayoutParams(-2, -2));
                }
            }
        }
    }

    /**
     * Resets every part of the view that depends on the mode: the host map and buttons, the
     * address text (hidden with 8, GONE) and the alert switch.
     */
    private void clearViews() {
        this.hostViews.clear();
        ((ConnectionBinding2) this.binding).hostGroup.removeAllViews();
        ((ConnectionBinding2) this.binding).addressesText.setVisibility(8);
        ((ConnectionBinding2) this.binding).addressesText.setText((CharSequence) "");
        ((ConnectionBinding2) this.binding).alertSwitch.setVisibility(8);
    }

    public interface ConnectionListener {
        void onModeSelected(final int p0);

        void onHostChosen(final Host p0);
    }
}
