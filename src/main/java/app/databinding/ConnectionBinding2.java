package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_sync_play_time.xml. */
public class ConnectionBinding2 extends ViewDataBinding {
    public final RotationLayout content;
    public final RadioGroup modeGroup;
    public final RadioButton autoRadio;
    public final RadioButton clientRadio;
    public final RadioButton serverRadio;
    public final RadioButton standaloneRadio;
    public final RadioGroup hostGroup;
    public final Switch alertSwitch;
    public final TextView addressesText;
    public final Button cancelButton;

    public ConnectionBinding2(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        modeGroup = root.findViewById(R.id.mode_group);
        autoRadio = root.findViewById(R.id.auto_radio);
        clientRadio = root.findViewById(R.id.radio_client);
        serverRadio = root.findViewById(R.id.radio_server);
        standaloneRadio = root.findViewById(R.id.radio_standalone);
        hostGroup = root.findViewById(R.id.host_group);
        alertSwitch = root.findViewById(R.id.alert_switch);
        addressesText = root.findViewById(R.id.addresses_text);
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    @Override
    protected void executeBindings() {
    }
}
