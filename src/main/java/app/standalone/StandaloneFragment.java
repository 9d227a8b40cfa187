package app.standalone;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import app.databinding.FragmentDisplayStandaloneBinding;
import app.health.LayoutResources;

import com.melrizo.player.App;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.displaystandalone.DisplayStandaloneViewModel;
import com.melrizo.player.view.main.KioskView;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.DisplayStandaloneData;

import java.util.List;

import slide.pager.PageLocation;
import slide.pager.SlidePagerAdapter;

/**
 * Standalone mode: plays the images and videos of the SD card's standalone folder without a
 * server. Each slide asks for the next one when it is done; a missing or ambiguous card shows its
 * message and is looked for again.
 */
public class StandaloneFragment extends PlayerFragment<FragmentDisplayStandaloneBinding, DisplayStandaloneViewModel,
        Object, DisplayStandaloneData> {

    private DisplayStandaloneViewModel viewModel;
    private SlidePagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext().getApplicationContext();
        viewModel = ViewModelProviders.of(this, new ViewModelProvider.NewInstanceFactory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                return modelClass.cast(new DisplayStandaloneViewModel(context, App.getInstance().clock));
            }
        }).get(DisplayStandaloneViewModel.class);
    }

    @Override
    protected Object createState() {
        // Nothing is injected.
        return null;
    }

    @Override
    protected void applyState(Object state) {
    }

    @Override
    protected void onViewBound() {
        super.onViewBound();
        binding.setViewModel(viewModel);
        adapter = new SlidePagerAdapter(getChildFragmentManager(), binding.slidesView);
        binding.slidesView.setAdapter(adapter);
        viewModel.slideSubject.observe(getViewLifecycleOwner(), slides -> showSlides((List) slides));
    }

    private void showSlides(List slides) {
        adapter.setSlides(slides);
        adapter.notifyDataSetChanged();
        binding.slidesView.setCurrentItemAndNotify(0, false);
    }

    /**
     * Moves to the next slide, from the last back to the first. False when there is no other
     * slide to move to, so the slide goes on by itself.
     */
    public boolean advanceSlide() {
        if (adapter == null || adapter.getSlideCount() < 2) {
            return false;
        }
        PageLocation next = adapter.getWrappedLocation(binding.slidesView.getCurrentItem() + 1);
        if (next.restart) {
            binding.slidesView.setCurrentItemAndNotify(next.position, false);
        } else {
            binding.slidesView.setCurrentItem(next.position, true);
        }
        return true;
    }

    @Override
    protected DisplayStandaloneViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.fragmentDisplayStandalone;
    }

    @Override
    public boolean isKiosk() {
        return false;
    }

    @Override
    public KioskView getKioskView() {
        return null;
    }

    @Override
    public String getContentId() {
        return "Standalone";
    }

    @Override
    public void applyConfig(AppConfig appConfig) {
    }

    @Override
    public boolean isAtEnd() {
        return false;
    }

    @Override
    public long getTimeoutMs() {
        return -1L;
    }

    @Override
    public void setPlaybackFlags(boolean muted, boolean paused) {
        if (adapter != null) {
            adapter.setAllFlags(muted, paused);
        }
    }

    @Override
    public boolean selectIndex(int i) {
        return false;
    }

    @Override
    public boolean moveByStep(boolean pause, boolean forced) {
        return adapter != null && adapter.advanceCurrent(pause, forced);
    }

    @Override
    public void reset() {
        viewModel.reload();
    }
}
