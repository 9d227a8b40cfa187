package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;

/** Views of layout/fragment_rest.xml. */
public class FragmentRestBinding extends ViewDataBinding {
    public final TextView overlayText;

    public FragmentRestBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        overlayText = root.findViewById(R.id.overlay_text);
    }

    @Override
    protected void executeBindings() {
    }
}
