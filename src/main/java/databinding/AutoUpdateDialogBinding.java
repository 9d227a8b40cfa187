package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_auto_update.xml. */
public class AutoUpdateDialogBinding extends ViewDataBinding {
    public final RotationLayout contentLayout;
    public final RadioGroup typeGroup;
    public final RadioButton everyHourOption;
    public final RadioButton everyDayOption;
    public final Button cancelButton;
    public final Button confirmButton;

    public AutoUpdateDialogBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        contentLayout = (RotationLayout) root;
        typeGroup = root.findViewById(R.id.type_group);
        everyHourOption = root.findViewById(R.id.radio_every_hour);
        everyDayOption = root.findViewById(R.id.radio_every_day);
        cancelButton = root.findViewById(R.id.cancel_button);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    @Override
    protected void executeBindings() {
    }
}
