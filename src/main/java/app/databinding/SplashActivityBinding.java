package app.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;
import com.melrizo.player.view.splash.SplashViewModel;

/** Binding of layout/splash_activity.xml. */
public class SplashActivityBinding extends ViewDataBinding {
    public final RotationLayout vRotatedView;
    public final ImageView ivSplash;
    private SplashViewModel mViewModel;

    public SplashActivityBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        vRotatedView = root.findViewById(R.id.v_rotated_view);
        ivSplash = root.findViewById(R.id.iv_splash);
    }

    public void setViewModel(SplashViewModel viewModel) {
        mViewModel = viewModel;
        requestRebind();
    }


    @Override
    protected void executeBindings() {
    }
}
