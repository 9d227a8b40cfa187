package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_keep_on_top_timeout.xml. */
public class DurationDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final EditText timeoutInput;
    public final Button cancelButton;
    public final Button saveButton;

    public DurationDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        timeoutInput = root.findViewById(R.id.timeout_input);
        cancelButton = root.findViewById(R.id.cancel_button);
        saveButton = root.findViewById(R.id.save_button);
    }

    @Override
    protected void executeBindings() {
    }
}
