package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_server_url.xml. */
public class DialogServerUrlBinding extends ViewDataBinding {
    public final RotationLayout rootLayout;
    public final RadioGroup topModeGroup;
    public final RadioButton demoRadio;
    public final RadioButton localRadio;
    public final RadioButton customRadio;
    public final LinearLayout customServerLayout;
    public final EditText serverUrlInput;
    public final Button saveButton;
    public final RadioGroup bottomModeGroup;
    public final RadioButton liveRadio;
    public final LinearLayout proxyOptionsLayout;
    public final RadioButton proxyMonitorRadio;
    public final RadioButton proxyRadio;
    public final Button cancelButton;

    public DialogServerUrlBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        rootLayout = (RotationLayout) root;
        topModeGroup = root.findViewById(R.id.top_mode_group);
        demoRadio = root.findViewById(R.id.demo_radio);
        localRadio = root.findViewById(R.id.local_radio);
        customRadio = root.findViewById(R.id.custom_radio);
        customServerLayout = root.findViewById(R.id.custom_server_layout);
        serverUrlInput = root.findViewById(R.id.server_url_input);
        saveButton = root.findViewById(R.id.save_button);
        bottomModeGroup = root.findViewById(R.id.bottom_mode_group);
        liveRadio = root.findViewById(R.id.live_radio);
        proxyOptionsLayout = root.findViewById(R.id.proxy_options_layout);
        proxyMonitorRadio = root.findViewById(R.id.proxy_monitor_radio);
        proxyRadio = root.findViewById(R.id.proxy_radio);
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    @Override
    protected void executeBindings() {
    }
}
