package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_confirmation.xml. */
public class ConfirmBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final TextView titleText;
    public final Button negativeButton;
    public final Button positiveButton;

    public ConfirmBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        titleText = root.findViewById(R.id.title_text);
        negativeButton = root.findViewById(R.id.negative_button);
        positiveButton = root.findViewById(R.id.positive_button);
    }

    @Override
    protected void executeBindings() {
    }
}
