package app.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;

/** Binding of layout/troubleshooting_bottom_lay.xml. */
public class TroubleshootingBottomLayBinding extends ViewDataBinding {
    public final Button closeButton;
    public final Button doneButton;

    public TroubleshootingBottomLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        closeButton = root.findViewById(R.id.close_button);
        doneButton = root.findViewById(R.id.done_button);
    }

    @Override
    protected void executeBindings() {
    }
}
