package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_interval_setup.xml. */
public class IntervalDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final EditText firstValueInput;
    public final EditText secondValueInput;
    public final Button cancelButton;
    public final Button confirmButton;

    public IntervalDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        firstValueInput = root.findViewById(R.id.first_value_input);
        secondValueInput = root.findViewById(R.id.second_value_input);
        cancelButton = root.findViewById(R.id.cancel_button);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    @Override
    protected void executeBindings() {
    }
}
