package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_master_password.xml. */
public class TextInputDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final EditText textInput;
    public final Button cancelButton;
    public final Button confirmButton;

    public TextInputDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        textInput = root.findViewById(R.id.text_input);
        cancelButton = root.findViewById(R.id.cancel_button);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    @Override
    protected void executeBindings() {
    }
}
