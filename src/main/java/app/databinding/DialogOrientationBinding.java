package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_orientation.xml. */
public class DialogOrientationBinding extends ViewDataBinding {
    public final RotationLayout rootLayout;
    public final RadioGroup rotationGroup;
    public final RadioButton landscapeRadio;
    public final RadioButton rotation90Radio;
    public final RadioButton rotation180Radio;
    public final RadioButton rotation270Radio;
    public final Button closeButton;

    public DialogOrientationBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        rootLayout = (RotationLayout) root;
        rotationGroup = root.findViewById(R.id.rotation_group);
        landscapeRadio = root.findViewById(R.id.landscape_radio);
        rotation90Radio = root.findViewById(R.id.rotation90_radio);
        rotation180Radio = root.findViewById(R.id.rotation180_radio);
        rotation270Radio = root.findViewById(R.id.rotation270_radio);
        closeButton = root.findViewById(R.id.close_button);
    }

    @Override
    protected void executeBindings() {
    }
}
