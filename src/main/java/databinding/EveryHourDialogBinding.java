package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_auto_update_interval.xml. */
public class EveryHourDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final EditText hourInput;
    public final Button saveButton;
    public final Button confirmButton;

    public EveryHourDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        hourInput = root.findViewById(R.id.hour_input);
        saveButton = root.findViewById(R.id.save_button);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    @Override
    protected void executeBindings() {
    }
}
