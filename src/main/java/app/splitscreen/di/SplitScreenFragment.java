/*
 * Shows one split-screen asset as a page in a pager, passing almost every playback, navigation and
 * configuration call on to the bound split-screen view. createState reads the arguments stored by
 * newInstance and builds the injector, and applyState injects the context, scheduler provider and
 * playback tracker. onCreate needs the first two already injected to get the view model. Time on
 * screen is measured from onResume to onPause and reported to the tracker as one record. Selection
 * is reported to the parent fragment, and the current position is read from it, when that parent
 * is a PlaybackController.
 */
package app.splitscreen.di;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.melrizo.player.App;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.main.KioskView;
import com.melrizo.player.view.splitscreen.SplitScreenViewModel;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.SplitScreenAsset;

import app.databinding.FragmentSplitScreenBinding;

import java.util.Date;
import java.util.List;

import slide.pager.PlaybackController;
import slide.pager.ScrollablePage;

import playback.PlaybackRecord;
import playback.PlaybackTracker;

import app.health.LayoutResources;

import scheduler.SchedulerProvider;

public class SplitScreenFragment extends PlayerFragment<FragmentSplitScreenBinding, SplitScreenViewModel, SplitScreenInjector, SplitScreenAsset> implements ScrollablePage {
    /**
     * Package-private so SplitScreenFragmentInjector can assign these three fields; they stay null
     * until inject runs.
     */
    PlaybackTracker playbackLogger;
    Context context;
    SchedulerProvider downloadManager;

    private boolean downloading;
    private SplitScreenViewModel viewModel;
    private SplitScreenAsset splitScreenAsset;
    private boolean selected;
    private long startTimeMillis;
    private int position;

    /**
     * Stores the asset, the downloading flag and the pager position in the arguments Bundle, so
     * they survive fragment re-creation. createState reads them back under the same keys.
     */
    public static SplitScreenFragment newInstance(SplitScreenAsset splitScreenAsset, boolean downloading, int position) {
        Bundle args = new Bundle();
        args.putSerializable("SPLIT_SCREEN_ASSET_KEY", splitScreenAsset);
        args.putBoolean("DOWNLOADING_STATUS_KEY", downloading);
        args.putInt("POSITION_KEY", position);
        SplitScreenFragment fragment = new SplitScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void markViewStart() {
        if (playbackLogger.isEnabled()) {
            // A start is recorded only while tracking is enabled; a start time of zero means no
            // span is open.
            startTimeMillis = new Date().getTime();
        }
    }

    private void reportViewTime() {
        // A positive start time means markViewStart ran since the last report, so a pause without
        // a tracked resume reports nothing.
        if (playbackLogger.isEnabled() && startTimeMillis > 0) {
            long endTimeMillis = new Date().getTime();
            long duration = splitScreenAsset.scheduleDuration;
            // Example: resumed at 1,000 ms and paused at 16,000 ms gives a record from 1,000 to
            // 16,000 for this asset id, together with its scheduleDuration.
            PlaybackRecord record = new PlaybackRecord(splitScreenAsset.id, startTimeMillis, endTimeMillis, duration);
            if (record.isValid()) {
                playbackLogger.track(record);
            }
            // Reset so a later onPause cannot report the same span again.
            startTimeMillis = 0;
        }
    }

    @Override
    public boolean isAtEnd() {
        return binding.splitScreenView.isAtEnd();
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with markViewStart in onResume; the span between the two calls is what gets reported.
        reportViewTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        markViewStart();
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
        // Depends on createState having already set splitScreenAsset.
        showAsset(splitScreenAsset.kioskAsset, true);
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.FRAGMENT_SPLIT_SCREEN;
    }

    @Override
    protected void onViewBound() {
        super.onViewBound();
        // Uses the asset and downloading flag read in createState.
        binding.splitScreenView.bind(getChildFragmentManager(), splitScreenAsset, downloading);
    }

    @Override
    public void setPlaybackFlags(boolean displayControls, boolean autoStart) {
        binding.splitScreenView.setPlaybackFlags(displayControls, autoStart);
    }

    @Override
    public String getContentId() {
        // Debug text: the asset's file name on its own line, followed by the view's log.
        return "SplitScreen Name: " + splitScreenAsset.originalFileName + "\n"
                + binding.splitScreenView.getSplitScreenLog();
    }

    @Override
    public KioskView getKioskView() {
        return binding.kioskView;
    }

    @Override
    public void applyConfig(AppConfig config) {
        binding.splitScreenView.applyConfig(config);
    }

    @Override
    public boolean isKiosk() {
        return binding.splitScreenView.isKiosk();
    }

    public long getCurrentPosition() {
        // 0 when the fragment from getParentFragment() is not a PlaybackController.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof PlaybackController) {
            return ((PlaybackController) targetFragment).getPosition();
        }
        return 0;
    }

    @Override
    protected SplitScreenInjector createState() {
        // Reads back what newInstance stored; the defaults false and 0 apply only when a key is
        // absent.
        splitScreenAsset = (SplitScreenAsset) requireArguments().getSerializable("SPLIT_SCREEN_ASSET_KEY");
        downloading = requireArguments().getBoolean("DOWNLOADING_STATUS_KEY", false);
        position = requireArguments().getInt("POSITION_KEY", 0);
        // Fails if the application's component is null, because module rejects null.
        return SplitScreenComponent.builder().module(App.getApp(host).getComponent()).build();
    }

    @Override
    public void reset() {
        binding.splitScreenView.reset();
    }

    @Override
    protected SplitScreenViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void applyState(SplitScreenInjector injector) {
        injector.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the injected context and downloadManager. The factory is consulted only when this
        // fragment has no SplitScreenViewModel yet.
        viewModel = (SplitScreenViewModel) ViewModelProviders.of(this, new SplitScreenViewModelFactory(context, downloadManager)).get(SplitScreenViewModel.class);
    }

    public void setSelected(boolean selected) {
        // The stored flag is what isSkippable returns. A PlaybackController parent is told which
        // pager position changed its selection.
        this.selected = selected;
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof PlaybackController) {
            ((PlaybackController) targetFragment).updatePosition(position, selected);
        }
    }

    @Override
    public boolean isSkippable() {
        return selected;
    }

    @Override
    public boolean moveByStep(boolean forward, boolean stopAtFirstStep) {
        return binding.splitScreenView.moveByStep(forward, stopAtFirstStep);
    }

    @Override
    public boolean selectIndex(int selectedIndex) {
        return binding.splitScreenView.selectIndex(selectedIndex);
    }

    public void updateZones(int rotation, int playIndex, List zones) {
        binding.splitScreenView.updateZones(rotation, playIndex, zones);
    }

    public void updateZone(int zoneIndex, List zones) {
        binding.splitScreenView.updateZone(zoneIndex, zones);
    }

    @Override
    public long getTimeoutMs() {
        // The primary zone's timeout is used only when the asset asks for it, names a primary
        // zone, and that zone's fragment is a DisplayFragment; otherwise the result is -1.
        if (splitScreenAsset.respectPrimaryZoneTiming && !TextUtils.isEmpty(splitScreenAsset.primaryZone)) {
            PlayerFragment fragment = binding.splitScreenView.findZoneFragment(splitScreenAsset.primaryZone);
            if (fragment instanceof DisplayFragment) {
                return fragment.getTimeoutMs();
            }
        }
        return -1;
    }
}
