/*
 * Runs one display's slide playback: it reads the arguments that newInstance stores, takes
 * injected dependencies, and builds a DisplayViewModel whose data, progress and refresh events
 * drive the screen. Most playback work is handed to a DeviceEventListener created in onViewReady,
 * which calls back through the Callbacks methods here to show kiosk assets after a delay, start
 * background music and forward zone updates to a split-screen parent. Background music is paused
 * or resumed from isAtEnd, which combines the ActivityTracker's busy state with the controller's
 * pause flag, and each such change is reported to MainActivity through syncPlayerState. Downloads
 * and timers are held as disposables and cancelled when replaced, paused or destroyed.
 */
package com.melrizo.player.view.display;

import com.melrizo.player.view.display.DisplayMembersInjector;
import pager.DisplayViewModelFactory;
import pager.NetworkInfo2;
import injection.DisplayComponent;
import slide.pager.PlaybackController;
import slide.pager.SlidePagerAdapter;
import slide.pager.SyncPosition;

import app.main.di.MainComponent;

import app.health.LayoutResources;
import app.health.StringResources;

import app.download.DownloadResult;

import state.UpdateState;
import repository.AutoUpdateRepository;

import app.playback2.DisplaySlideData;
import app.playback2.RemoteSlideLoader;
import app.playback2.SlideProgress;

import app.settings.AppPreferences;

import app.splitscreen.di.SplitScreenFragment;

import kiosk.KioskFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.ActivityTracker;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.kioskplayer.KioskPlayerFragment;
import com.melrizo.player.view.main.KioskView;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.BackgroundAudioType;
import com.melrizo.player.vo.BackgroundType;
import com.melrizo.player.vo.DeviceBackground;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.KioskAsset;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.Playlists;

import app.databinding.FragmentDisplayBinding;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DisplayFragment extends PlayerFragment<FragmentDisplayBinding, DisplayViewModel, DisplayComponent,
    DisplayData> implements DeviceEventListener.Callbacks, PlaybackController {

  /**
   * These package-private fields are set by the DisplayFragmentInjector setters and are null until
   * injection runs; onCreate reads context, schedulers, appConfig and storage.
   */
  Context context;
  AutoUpdateRepository appConfig;
  AutoUpdateRepository secondaryConfig;
  SchedulerProvider schedulers;
  AppPreferences storage;
  MainViewModel mainViewModel;

  private DisplayViewModel displayViewModel;
  /**
   * Created in the constructor with resumeBackgroundMusic as its callback; while it reports busy,
   * isAtEnd returns true, so background music is kept paused.
   */
  private final ActivityTracker backgroundTimer;
  private DisplayData displayData;
  /**
   * updated and downloadingStatus are read from the arguments in createState and passed only to
   * the view-model factory.
   */
  private boolean updated;
  private boolean downloadingStatus;
  /**
   * Created in onViewReady; some methods null-check it, but others call it directly and so require
   * the view to be ready.
   */
  private DeviceEventListener displayController;

  /**
   * Pending 1500 ms timer for a kiosk asset; it is cancelled on each shown slide and in onPause so
   * a stale asset cannot appear later.
   */
  private Disposable assetDelayTimer;
  private Disposable backgroundLoader;
  /**
   * Boxed so that null means no state has been logged yet; the first setDucked call therefore
   * always logs.
   */
  private Boolean audioDucking;

  public DisplayFragment() {
    backgroundTimer = new ActivityTracker(this::resumeBackgroundMusic);
  }

  @Override
  public void updateZone(int zone, List items) {
    // Zone updates only have an effect inside a SplitScreenFragment parent; in any other parent
    // they are dropped.
    Fragment parent = getParentFragment();
    if (parent instanceof SplitScreenFragment) {
      ((SplitScreenFragment) parent).updateZone(zone, items);
    }
  }

  @Override
  public void updateZones(int mode, int duration, List devices) {
    Fragment parent = getParentFragment();
    if (parent instanceof SplitScreenFragment) {
      ((SplitScreenFragment) parent).updateZones(mode, duration, devices);
    }
  }

  @Override
  public void onMusicReady(DisplaySlideData slide) {
    // A null slide gives a null file, so playBackgroundMusic resets the player unless the audio
    // type is URL.
    File file = slide != null ? slide.bgMusic : null;
    playBackgroundMusic(displayData.deviceData.syncPlay, file);
  }

  @Override
  public void onSlideShown(SlideData slide) {
    if (displayData.needCheckPlayPauseBgMusic()) {
      pauseMusicIfPlaying();
      notifyMainActivity();
    }

    // A kiosk asset fixed in displayData takes precedence, so the per-slide asset logic runs only
    // when there is none.
    if (slide != null && displayData.kioskAsset == null) {
      cancelAssetDelay();
      Assets assets = slide.assets;
      KioskAsset group = assets.parentKiosk;
      if (group != null) {
        // The flag is true for split-screen assets or when playback is disabled; for example
        // playbackEnable false gives true even for a full-screen asset.
        scheduleAssetDelay(group, assets.isSplitScreen() || !displayData.deviceData.playbackEnable);
      } else {
        showDefaultAsset();
      }
    }
  }

  @Override
  public boolean onKioskCheck(SlideData slide) {
    // Either a fixed kiosk asset or a slide belonging to a kiosk group resets the kiosk and
    // reports true.
    if (displayData.kioskAsset != null || slide.assets.parentKiosk != null) {
      resetKiosk();
      return true;
    }
    return false;
  }

  private void onDelayedAsset(KioskAsset asset, boolean splitScreen, Long tick) {
    showAsset(asset, splitScreen);
  }

  public void loadKioskUrlWithDelay(String url, long delayMs) {
    if (displayController != null) {
      displayController.loadKioskUrlWithDelay(url, delayMs);
    }
  }

  private void scheduleAssetDelay(KioskAsset asset, boolean showActive) {
    // The timer result is delivered on the main scheduler because showAsset changes views; callers
    // cancel the previous timer first, since this assignment overwrites its handle.
    assetDelayTimer =
        Observable.timer(1500L, TimeUnit.MILLISECONDS)
            .observeOn(schedulers.main())
            .subscribe(t -> onDelayedAsset(asset, showActive, t));
  }

  private void cancelAssetDelay() {
    if (assetDelayTimer != null) {
      assetDelayTimer.dispose();
      assetDelayTimer = null;
    }
  }

  @Override
  protected DisplayViewModel getViewModel() {
    return displayViewModel;
  }

  private void applyBackground(DeviceBackground bg) {
    // Cancelling first keeps a slow earlier download from replacing the background that is applied
    // now.
    cancelBackgroundLoad();
    // A null, transparent or DEFAULT-type background hides the view entirely.
    if (bg == null
        || bg.isTransparent()
        || BackgroundType.DEFAULT.getName().equals(bg.backgroundType)) {
      binding.backgroundView.setVisibility(View.GONE);
    } else {
      binding.backgroundView.setVisibility(View.VISIBLE);
      if (bg.isImage()) {
        // The image is downloaded on the io scheduler and shown on main; a failure is only logged
        // and leaves the view visible but without an image.
        backgroundLoader =
            new RemoteSlideLoader(bg.backgroundAWSS3ID, bg.backgroundBucket)
                .load()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(this::showBackgroundImage, DisplayFragment::logBackgroundError);
      } else {
        // Non-image backgrounds are drawn as a colour drawable through Glide.
        GlideWith.withFragment(this).loadDrawable(bg.getBackgroundColor()).into(binding.backgroundView);
      }
    }
  }

  private void cancelBackgroundLoad() {
    if (backgroundLoader != null) {
      backgroundLoader.dispose();
      backgroundLoader = null;
    }
  }

  private void showBackgroundImage(DownloadResult result) {
    File file = result.file;
    // A missing file is ignored; touchFile is called only after the file was handed to Glide.
    if (file != null && file.exists()) {
      GlideWith.withFragment(this)
          .load(file)
          .centerCrop()
          .into(binding.backgroundView);
      DiskCacheEvictor.touchFile(file);
    }
  }

  private static void logBackgroundError(Throwable error) {
    Log.w("DisplayFragment", "Background image download failed", error);
  }

  public static DisplayFragment newInstance(
      DisplayData data, boolean displayUpdated, boolean downloadingStatusEnabled) {
    // The keys here must match those read in createState.
    Bundle arg = new Bundle();
    arg.putSerializable("DATA_KEY", data);
    arg.putBoolean("UPDATED_KEY", displayUpdated);
    arg.putBoolean("DOWNLOADING_STATUS_KEY", downloadingStatusEnabled);
    DisplayFragment fragment = new DisplayFragment();
    fragment.setArguments(arg);
    return fragment;
  }

  private void resumeBackgroundMusic() {
    // The callback can fire after the view is gone; binding is only touched while attached with a
    // view.
    if (isAdded() && getView() != null) {
      if (displayData.needCheckPlayPauseBgMusic()) {
        pauseMusicIfPlaying();
        notifyMainActivity();
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return LayoutResources.fragmentDisplay;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a recreated fragment ViewModelProviders returns the existing view model and the factory's
    // arguments are not used again.
    displayViewModel =
        ViewModelProviders.of(
                this,
                new DisplayViewModelFactory(
                    context, schedulers, appConfig, storage, displayData, updated, downloadingStatus))
            .get(DisplayViewModel.class);
  }

  @Override
  protected DisplayComponent createState() {
    displayData = (DisplayData) requireArguments().getSerializable("DATA_KEY");
    updated = requireArguments().getBoolean("UPDATED_KEY", false);
    downloadingStatus = requireArguments().getBoolean("DOWNLOADING_STATUS_KEY", false);
    // The host must be MainActivity, otherwise this cast throws; its component is the parent for
    // this fragment's injector.
    MainComponent defaultComponent = (MainComponent) ((MainActivity) host).getState();
    return DisplayMembersInjector.builder().setAppComponent(defaultComponent).build();
  }

  @Override
  protected void applyState(DisplayComponent component) {
    component.injectMembers(this);
  }

  private void observeViewModel() {
    LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
    // These observers are bound to the view lifecycle, so they stop when the view is destroyed.
    displayViewModel.dataLiveData.observe(lifecycleOwner, this::showKioskAsset);
    displayViewModel.eventLiveData.observe(lifecycleOwner, this::updateProgress);
    // Like the two observers above, this one is tied to the view's lifecycle, so it is removed
    // when the view is destroyed.
    displayViewModel.getMessageEvent().observe(lifecycleOwner, this::onViewModelRefresh);
  }

  private void showKioskAsset(DisplaySlideData data) {
    // displayController is created in onViewReady and must exist before data arrives.
    displayController.applySlide(data);
    // Uses the same rule as onSlideShown: split screen or disabled playback passes true.
    showAsset(displayData.kioskAsset, displayData.isSplitScreen() || !displayData.deviceData.playbackEnable);
  }

  private void onViewModelRefresh(Object tick) {
    resetState();
  }

  private void resetState() {
    // The controller restarts before the view model reloads, so fresh data lands in a restarted
    // controller.
    displayController.restart();
    displayViewModel.reload();
  }

  @Override
  protected void onViewBound() {
    super.onViewBound();

    // The background comes from device data each time the view is bound.
    applyBackground(displayData.deviceData.background);
    binding.setViewModel(displayViewModel);
    observeViewModel();
  }

  @Override
  protected void onViewReady() {
    super.onViewReady();
    UpdateState updateState = ((MainActivity) host).getUpdateState();
    SlidePagerAdapter slidePagerAdapter =
        new SlidePagerAdapter(getChildFragmentManager(), binding.slidesView);
    displayController =
        new DeviceEventListener(
            getContext(),
            storage,
            schedulers,
            updateState,
            binding.slidesView,
            slidePagerAdapter,
            displayData,
            binding.containerView,
            binding.overlayView,
            this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing also drops any pending delayed asset and always pauses music; MainActivity is
    // notified only when displayData asks for play/pause checks.
    displayController.onPause();
    cancelAssetDelay();

    binding.musicPlayer.setPausedState(true);
    if (displayData.needCheckPlayPauseBgMusic()) {
      notifyMainActivity();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    displayController.onResume();
    // Music is unpaused here only when no check is needed; otherwise resumeBackgroundMusic decides
    // through isAtEnd.
    if (!displayData.needCheckPlayPauseBgMusic()) {
      binding.musicPlayer.setPausedState(false);
    }
    resumeBackgroundMusic();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The tracker is cleared and the music player reset together with the view, since its callback
    // touches binding.
    backgroundTimer.clear();
    binding.musicPlayer.reset();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The download and controller outlive the view and are released only here; the null check
    // covers a fragment destroyed before onViewReady.
    cancelBackgroundLoad();
    if (displayController != null) {
      displayController.destroy();
    }
  }

  private void updateProgress(SlideProgress progress) {
    // State 0 means no content, 2 no downloader, 3 everything ready, and any other value an
    // ongoing download.
    if (progress.state == 0) {
      binding.progressInfo.countText.setText("");
      binding.progressInfo.progressBar.setProgress(0);
      binding.progressInfo.progressBar.setVisibility(View.GONE);
      binding.progressInfo.statusText.setText(getString(StringResources.status_no_content));
    } else {
      String slidesInfo =
          String.format(getString(StringResources.slides_count_format), progress.count, progress.index);
      binding.progressInfo.countText.setText(slidesInfo);
      binding.progressInfo.countText.setVisibility(View.VISIBLE);

      if (progress.state == 2) {
        binding.progressInfo.progressBar.setVisibility(View.GONE);
        binding.progressInfo.statusText.setText(getString(StringResources.status_no_downloader));
      } else if (progress.state == 3) {
        binding.progressInfo.progressBar.setVisibility(View.GONE);
        binding.progressInfo.countText.setVisibility(View.GONE);
        binding.progressInfo.statusText.setText(getString(StringResources.status_all_ready));
      } else {
        binding.progressInfo.progressBar.setVisibility(View.VISIBLE);
        // progress is a fraction, so 0.42 becomes 42 on the bar.
        binding.progressInfo.progressBar.setProgress((int) (progress.progress * 100.0F));
        String info =
            String.format(
                getString(StringResources.download_progress_format),
                StorageUtil.formatBytes(progress.bytesDone),
                StorageUtil.formatBytes(progress.bytesTotal));
        binding.progressInfo.statusText.setText(info);

        // While the kiosk is active, partial results are shown as soon as they have enough items.
        if (displayController.isKioskActive()) {
          if (progress.result != null && progress.result.hasEnoughItems()) {
            showKioskAsset(progress.result);
          }
        }
      }
    }
  }

  @Override
  public KioskView getKioskView() {
    return binding.kioskView;
  }

  @Override
  public long getTimeoutMs() {
    // A timeout is reported only for playlists whose duration is at least 1000 ms; a duration of
    // 800 ms, a missing info or a non-playlist all give -1.
    if (displayData.isPlaylist()) {
      NetworkInfo2 info = displayController.getTimeoutInfo();
      if (info != null && info.durationMs >= 1000L) {
        return info.timeoutMs;
      }
    }
    return -1L;
  }

  public void updateDisplayItems(int position, int kioskDuration, List playlistItems) {
    displayController.updateDisplayItems(position, kioskDuration, playlistItems);
  }

  public void updateItems(int num, List items) {
    displayController.updateItems(num, items);
  }

  public void refreshKioskPlayer() {
    Fragment parent = getParentFragment();
    if (parent instanceof KioskPlayerFragment) {
      ((KioskPlayerFragment) parent).onNavigationChanged();
    }
  }

  public void loadKioskUrl(String url) {
    if (displayController != null) {
      displayController.loadKioskUrl(url);
    }
  }

  @Override
  public void updatePosition(int position, boolean integer) {
    displayController.updatePosition(position, integer);
  }

  @Override
  public void setSelected(boolean selected) {
    Fragment parent = getParentFragment();
    if (parent instanceof SplitScreenFragment) {
      ((SplitScreenFragment) parent).setSelected(selected);
    }
  }

  public WebView getWebView() {
    return displayController.getWebView();
  }

  private void playBackgroundMusic(boolean start, File file) {
    Options bg = displayData.getBackgroundMusic();
    if (bg != null) {
      // MP3 needs a downloaded file, URL streams backgroundAudio, and any other case, including
      // MP3 without a file, resets the player.
      if (BackgroundAudioType.MP3.getName().equals(bg.backgroundAudioType) && file != null) {
        binding.musicPlayer.playFile(start, file.getAbsolutePath());
      } else if (BackgroundAudioType.URL.getName().equals(bg.backgroundAudioType)) {
        binding.musicPlayer.playUrl(bg.backgroundAudio);
      } else {
        binding.musicPlayer.reset();
      }
    } else {
      binding.musicPlayer.reset();
    }
  }

  private void pauseMusicIfPlaying() {
    // Only a loaded player is changed; its paused state is set to isAtEnd, so it can be paused or
    // resumed here.
    boolean musicPlaying = binding.musicPlayer.isLoaded();
    boolean shouldPause = isAtEnd();
    if (musicPlaying) {
      binding.musicPlayer.setPausedState(shouldPause);
    }
  }

  private void notifyMainActivity() {
    FragmentActivity parent = getActivity();
    if (parent instanceof MainActivity) {
      ((MainActivity) parent).syncPlayerState();
    }
  }

  @Override
  public void reset() {
    displayController.reset();
  }

  @Override
  public boolean selectIndex(int slidesIndex) {
    // While the kiosk view is visible, slide selection is refused and false is returned.
    if (getKioskView().isKioskVisible()) {
      return false;
    }
    return displayController.selectIndex(slidesIndex);
  }

  @Override
  public SyncPosition getCurrentSlot() {
    return displayController.getSyncPosition();
  }

  @Override
  public void applyConfig(AppConfig config) {
    displayViewModel.setAppConfig(config);
  }

  @Override
  public boolean moveByStep(boolean prev, boolean forced) {
    // Stepping back (prev true) pauses music and stepping forward unpauses it; without a
    // controller the step reports false.
    binding.musicPlayer.setPausedState(prev);
    return displayController != null && displayController.stepPlayback(prev, forced);
  }

  public Runnable acquireBackgroundToken() {
    return backgroundTimer.acquire();
  }

  @Override
  public boolean isAtEnd() {
    // A detached fragment never counts as at end, and displayController must exist when it is
    // attached.
    return isAdded() && (backgroundTimer.isBusy() || displayController.isDisplayPaused());
  }

  public boolean isPlayerShowing() {
    // With no kiosk player the player counts as showing; otherwise the topmost ancestor must be a
    // KioskFragment that reports it visible.
    if (!isAdded()) {
      return false;
    }
    PlayerData data = displayData;
    KioskPlayer player = data != null ? data.kioskPlayer : null;
    if (player == null) {
      return true;
    }

    Fragment child = getDeepestChildFragment();
    if (child instanceof KioskFragment) {
      return ((KioskFragment) child).isPlayerVisible(player);
    }
    return false;
  }

  @Override
  public void setDucked(boolean ducked) {
    // Only a change of state is logged; the super call and the controller still receive every
    // call.
    if (audioDucking == null || audioDucking != ducked) {
      audioDucking = ducked;
      AppLog.log(
          Tag.AUD,
          LogEvent.AUD_DUCK,
          "to",
          ducked ? "on" : "off",
          "by",
          "overlay",
          "rail",
          "optisound");
    }
    super.setDucked(ducked);
    if (displayController != null) {
      displayController.setDucked(ducked);
    }
  }

  @Override
  public boolean isKiosk() {
    return displayData.getBackgroundMusic() != null;
  }

  @Override
  public void setPlaybackFlags(boolean kiosk, boolean standby) {
    displayController.setPlaybackFlags(kiosk, standby);
  }

  @Override
  public String getContentId() {
    // For a playlist "Lobby" showing slide "Intro" the result is "Playlist Name: Lobby; Currently
    // displaying on screen: Intro"; unknown types end with an empty id.
    StringBuilder builder = new StringBuilder();
    String id;
    if ("asset".equalsIgnoreCase(displayData.currentType)) {
      id = displayController.getCurrentSlideName();
    } else if ("playlist".equalsIgnoreCase(displayData.currentType)) {
      Object content = displayViewModel.getCurrentContent();
      if (content instanceof Playlists) {
        builder.append("Playlist Name: ").append(((Playlists) content).name).append("; ");
      }
      id = displayController.getCurrentSlideName();
    } else {
      id = "";
    }
    return builder.append("Currently displaying on screen: ").append(id).toString();
  }

  @Override
  public long getPosition() {
    Fragment fragment = getParentFragment();
    // The parent's position is used only if the parent is a SplitScreenFragment that is added
    // and reports a value above 0. Otherwise the controller's position is used.
    long position =
        fragment instanceof SplitScreenFragment && fragment.isAdded()
            ? ((SplitScreenFragment) fragment).getCurrentPosition()
            : 0L;
    // A split-screen parent at 0 or detached falls back to the controller's position.
    return position > 0L ? position : displayController.getPosition();
  }

  // Walks up from the parent fragment to the topmost ancestor.
  private Fragment getDeepestChildFragment() {
    // Returns null when there is no parent, so isPlayerShowing then returns false.
    Fragment fragment = getParentFragment();
    while (fragment != null) {
      Fragment parent = fragment.getParentFragment();
      if (parent == null) {
        return fragment;
      }
      fragment = parent;
    }
    return null;
  }
}
