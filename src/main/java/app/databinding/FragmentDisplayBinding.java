package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.view.display.DisplayViewModel;
import com.melrizo.player.view.display.DisplayViewPager;
import com.melrizo.player.view.main.BackgroundMusicView;
import com.melrizo.player.view.main.KioskView;

/** Binding of layout/fragment_display.xml; variable viewModel (loading flags, overlay visibility). */
public class FragmentDisplayBinding extends ViewDataBinding {
    public final ImageView backgroundView;
    public final DisplayViewPager slidesView;
    public final FrameLayout containerView;
    public final FrameLayout overlayView;
    public final BackgroundMusicView musicPlayer;
    public final ProgressBar loadingPlaylistView;
    public final ProgressBar loadingAssetView;
    public final DownloadingStatusLayBinding progressInfo;
    public final KioskView kioskView;
    private DisplayViewModel mViewModel;

    public FragmentDisplayBinding(DataBindingComponent component, View root) {
        super(component, root, 2);
        backgroundView = root.findViewById(R.id.background_view);
        slidesView = root.findViewById(R.id.slides_view);
        containerView = root.findViewById(R.id.container_view);
        overlayView = root.findViewById(R.id.overlay_view);
        musicPlayer = root.findViewById(R.id.music_player);
        loadingPlaylistView = root.findViewById(R.id.loading_playlist_view);
        loadingAssetView = root.findViewById(R.id.loading_asset_view);
        progressInfo = new DownloadingStatusLayBinding(component, root.findViewById(R.id.progress_info));
        kioskView = root.findViewById(R.id.kiosk_view);
    }

    public void setViewModel(DisplayViewModel viewModel) {
        mViewModel = viewModel;
        updateRegistration(0, viewModel != null ? viewModel.loadingPlaylist : null);
        updateRegistration(1, viewModel != null ? viewModel.loadingAsset : null);
        if (viewModel != null && getLifecycleOwner() != null) {
            viewModel.visibleLiveData.observe(getLifecycleOwner(), visible -> requestRebind());
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        DisplayViewModel vm = mViewModel;
        boolean loadingPlaylist = vm != null && vm.loadingPlaylist.get();
        boolean loadingAsset = vm != null && vm.loadingAsset.get();
        boolean visible = vm != null && Boolean.TRUE.equals(vm.visibleLiveData.getValue());
        loadingPlaylistView.setVisibility(loadingPlaylist ? View.VISIBLE : View.GONE);
        loadingAssetView.setVisibility(loadingAsset ? View.VISIBLE : View.GONE);
        progressInfo.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
