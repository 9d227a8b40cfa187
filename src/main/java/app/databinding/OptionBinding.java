package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_audio_output.xml. */
public class OptionBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final RadioGroup optionGroup;
    public final Button closeButton;

    public OptionBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        optionGroup = root.findViewById(R.id.option_group);
        closeButton = root.findViewById(R.id.close_button);
    }

    @Override
    protected void executeBindings() {
    }
}
