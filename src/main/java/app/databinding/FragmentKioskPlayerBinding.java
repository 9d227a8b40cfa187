package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.view.kioskplayer.KioskNavLayout;
import com.melrizo.player.view.kioskplayer.KioskPlayerViewModel;

/** Binding of layout/fragment_kiosk_player.xml; variable viewModel (loading). */
public class FragmentKioskPlayerBinding extends ViewDataBinding {
    public final FrameLayout fragmentContainer;
    public final View touchTarget;
    public final ConstraintLayout navContainer;
    public final KioskNavLayout navLayout;
    public final ProgressBar loadingView;
    private KioskPlayerViewModel mViewModel;

    public FragmentKioskPlayerBinding(DataBindingComponent component, View root) {
        super(component, root, 1);
        fragmentContainer = root.findViewById(R.id.fragment_container);
        touchTarget = root.findViewById(R.id.touch_target);
        navContainer = root.findViewById(R.id.nav_container);
        navLayout = root.findViewById(R.id.nav_layout);
        loadingView = root.findViewById(R.id.loading_view);
    }

    public void setViewModel(KioskPlayerViewModel viewModel) {
        mViewModel = viewModel;
        updateRegistration(0, viewModel != null ? viewModel.loading : null);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        boolean loading = mViewModel != null && mViewModel.loading.get();
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
