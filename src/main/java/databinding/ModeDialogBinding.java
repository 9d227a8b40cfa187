package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_webview_setting.xml. */
public class ModeDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final RadioGroup modeGroup;
    public final RadioButton standardRadio;
    public final RadioButton experimentalRadio;
    public final Button cancelButton;

    public ModeDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        modeGroup = root.findViewById(R.id.mode_group);
        standardRadio = root.findViewById(R.id.standard_radio);
        experimentalRadio = root.findViewById(R.id.radio_experimental);
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    @Override
    protected void executeBindings() {
    }
}
