package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_unlock.xml. */
public class TextInputBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final EditText inputText;
    public final Button cancelButton;
    public final Button submitButton;

    public TextInputBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        inputText = root.findViewById(R.id.input_text);
        cancelButton = root.findViewById(R.id.cancel_button);
        submitButton = root.findViewById(R.id.submit_button);
    }

    @Override
    protected void executeBindings() {
    }
}
