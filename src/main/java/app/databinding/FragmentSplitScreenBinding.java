package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.view.main.KioskView;
import com.melrizo.player.view.splitscreen.SplitScreenView;

/** Views of layout/fragment_split_screen.xml. */
public class FragmentSplitScreenBinding extends ViewDataBinding {
    public final SplitScreenView splitScreenView;
    public final KioskView kioskView;

    public FragmentSplitScreenBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        splitScreenView = root.findViewById(R.id.split_screen_view);
        kioskView = root.findViewById(R.id.kiosk_view);
    }

    @Override
    protected void executeBindings() {
    }
}
