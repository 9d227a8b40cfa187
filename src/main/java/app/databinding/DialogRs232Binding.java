package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSpinner;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_rs232.xml. */
public class DialogRs232Binding extends ViewDataBinding {
    public final RotationLayout rootLayout;
    public final LinearLayout sensorPortLayout;
    public final TextView sensorPortStatus;
    public final Button openSensorButton;
    public final LinearLayout externalPortLayout;
    public final TextView externalPortStatus;
    public final Button openExternalButton;
    public final AppCompatSpinner portSpinner;
    public final Spinner encodingSpinner;
    public final Spinner lineEndingSpinner;
    public final EditText commandInput;
    public final Button sendButton;
    public final ListView logList;
    public final Button closeButton;

    public DialogRs232Binding(DataBindingComponent component, View root) {
        super(component, root, 0);
        rootLayout = (RotationLayout) root;
        sensorPortLayout = root.findViewById(R.id.sensor_port_layout);
        sensorPortStatus = root.findViewById(R.id.sensor_port_status);
        openSensorButton = root.findViewById(R.id.open_sensor_button);
        externalPortLayout = root.findViewById(R.id.external_port_layout);
        externalPortStatus = root.findViewById(R.id.external_port_status);
        openExternalButton = root.findViewById(R.id.open_external_button);
        portSpinner = root.findViewById(R.id.port_spinner);
        encodingSpinner = root.findViewById(R.id.encoding_spinner);
        lineEndingSpinner = root.findViewById(R.id.line_ending_spinner);
        commandInput = root.findViewById(R.id.command_input);
        sendButton = root.findViewById(R.id.send_button);
        logList = root.findViewById(R.id.log_list);
        closeButton = root.findViewById(R.id.close_button);
    }

    @Override
    protected void executeBindings() {
    }
}
