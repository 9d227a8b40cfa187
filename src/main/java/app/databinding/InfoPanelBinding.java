package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;

/** Binding of layout/info_panel.xml (included in info_bar). */
public class InfoPanelBinding extends ViewDataBinding {
    public final TextView label;

    public InfoPanelBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        label = root.findViewById(R.id.label);
    }

    @Override
    protected void executeBindings() {
    }
}
