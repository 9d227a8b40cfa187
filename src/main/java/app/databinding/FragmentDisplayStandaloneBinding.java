package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.view.display.DisplayViewPager;
import com.melrizo.player.view.displaystandalone.DisplayStandaloneViewModel;

/** Binding of layout/fragment_display_standalone.xml; variable viewModel (errorVisible, errorMessage). */
public class FragmentDisplayStandaloneBinding extends ViewDataBinding {
    public final DisplayViewPager slidesView;
    public final TextView errorText;
    private DisplayStandaloneViewModel mViewModel;

    public FragmentDisplayStandaloneBinding(DataBindingComponent component, View root) {
        super(component, root, 2);
        slidesView = root.findViewById(R.id.slides_view);
        errorText = root.findViewById(R.id.error_text);
    }

    public void setViewModel(DisplayStandaloneViewModel viewModel) {
        mViewModel = viewModel;
        updateRegistration(0, viewModel != null ? viewModel.errorVisible : null);
        updateRegistration(1, viewModel != null ? viewModel.errorMessage : null);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        DisplayStandaloneViewModel vm = mViewModel;
        boolean visible = vm != null && vm.errorVisible.get();
        errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
        errorText.setText(vm != null ? vm.errorMessage.get() : null);
    }
}
