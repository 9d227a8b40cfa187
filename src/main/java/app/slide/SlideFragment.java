/*
 * Base fragment for one slide in a pager, reading its data and positions from arguments in
 * onCreate and taking shared services from App and the hosting MainActivity in onAttach.
 * onCreateView inflates the layout named by the subclass, and onViewCreated passes it to
 * onViewBound. onStart marks the data resumed and restores a saved position, onResume stamps a
 * start time and logs activation, and onPause saves progress, records the viewed interval and logs
 * deactivation. Parent fragments that are PlaybackController supply a position and receive pause
 * updates, and a KioskFragment at the root decides kiosk player visibility.
 */
package app.slide;

import kiosk.KioskFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.KioskPlayer;

import java.util.Date;

import app.settings.AppPreferences;
import scheduler.SchedulerProvider;
import playback.PlaybackTracker;
import playback.PlaybackRecord;
import state.UpdateState;
import slide.pager.PlaybackController;
import slide.pager.ScrollablePage;

/*
 * Base fragment for a single slide.
 */
public abstract class SlideFragment<DATA extends SlideData> extends Fragment implements ScrollablePage {
  /**
   * Set from the arguments in onCreate; most methods dereference it without a null check, so they
   * assume onCreate has run.
   */
  protected DATA slideData;
  /**
   * Root view from onCreateView; null again after onDestroyView, which subclasses check before
   * touching it.
   */
  protected ViewGroup container;
  protected int realPosition;
  /**
   * True between onStart and onStop.
   */
  protected boolean resumed;
  /**
   * Set in onAttach and cleared in onDetach.
   */
  protected MainActivity mainActivity;
  protected int position;
  protected AppPreferences displayPrefs;
  protected PlaybackTracker playbackTracker;
  protected UpdateState positionStore;
  protected SchedulerProvider schedulers;

  /**
   * Epoch milliseconds of the last onResume while tracking is enabled; 0 means no interval is
   * waiting to be recorded.
   */
  private long visibleSince;
  /**
   * Written by setPaused and returned by isSkippable.
   */
  private boolean pinned;

  /**
   * Stores nothing unless the asset is trackable and getSavedPosition returns a value, and the
   * base getSavedPosition returns null, so only subclasses that override it save progress.
   */
  private void saveProgress() {
    if (!hasTrackableAsset()) return;
    Long pos = getSavedPosition();
    if (pos != null) {
      positionStore.savePosition(this.slideData.assets._id, pos);
    }
  }

  /*
   * Called only in subclasses
   */
  protected static Bundle createArguments(SlideData data, int position, int realPosition) {
    // These keys must match the ones read back in onCreate.
    Bundle args = new Bundle();
    // These three keys are read back in onCreate.
    args.putSerializable("DATA_KEY", data);
    args.putInt("POSITION_KEY", position);
    args.putInt("REAL_POSITION_KEY", realPosition);
    return args;
  }

  /**
   * Leaving visibleSince at 0 when tracking is off makes recordViewTime skip.
   */
  private void markStart() {
    if (playbackTracker.isEnabled()) {
      visibleSince = new Date().getTime();
    }
  }

  /*
   * Save playback duration if needed.
   */
  private void recordViewTime() {
    // The record spans visibleSince to now with the slide's own duration; it is tracked only when
    // the slide allows tracking and the record reports itself valid.
    if (playbackTracker.isEnabled() && visibleSince > 0) {
      long now = new Date().getTime();
      long duration = slideData.getDurationMs();
      PlaybackRecord record = new PlaybackRecord(slideData.assets._id, visibleSince, now, duration);
      if (!slideData.noTracking && record.isValid()) {
        this.playbackTracker.track(record);
      }
    }
    // Reset even when nothing was recorded, so a second pause without a resume cannot record the
    // same interval twice.
    visibleSince = 0;
  }

  @Override
  public boolean isAtEnd() {
    // False while data is missing, and for infinite or looping slides.
    return slideData != null && slideData.isFinite() && !slideData.isLooping();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    container = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mainActivity = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Progress is saved and the interval recorded before the deactivation log; the logged asset id
    // goes through domainHmac and is null when the data or its assets are missing.
    saveProgress();
    recordViewTime();
    AppLog.log(Tag.ASSIGN, LogEvent.ASSET_DEACTIVATE, Level.NOTICE,
        "asset", AppLog.domainHmac("asset", this.slideData != null && this.slideData.assets != null ? this.slideData.assets._id : null),
        "reason", "rotate",
        "vis", (isAdded() && isVisible()) ? "1" : "0");
  }

  @Override
  public void onResume() {
    super.onResume();
    markStart();
    // The debug entry is only built when its event is enabled.
    if (AppLog.isEnabled(LogEvent.SCHED_BOUNDARY)) {
        AppLog.debug(Tag.SCHED, LogEvent.SCHED_BOUNDARY,
            "crossed", "1",
            "applied", "1");
    }
    AppLog.log(Tag.ASSIGN, LogEvent.ASSET_ACTIVATE, Level.NOTICE,
        "asset", AppLog.domainHmac("asset", this.slideData != null && this.slideData.assets != null ? this.slideData.assets._id : null),
        "type", this.getClass().getSimpleName(),
        "vis", (isAdded() && isVisible()) ? "1" : "0");
  }

  /**
   * Example with a 60000 ms slide: a stored 500 is ignored as under 1000, 59500 is ignored as
   * above 59000, and 30000 becomes the resume position.
   */
  protected void restoreResumePosition() {
    if (!hasTrackableAsset()) return;
    Long position = positionStore.getPosition(this.slideData.assets._id);
    if (position == null) return;
    long length = slideData.getLengthMs();
    if (position >= 1000 && position <= (length - 1000)) {
      slideData.resumePosition = position;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The data is marked resumed before the saved position is applied to it.
    slideData.markResumed();
    resumed = true;
    restoreResumePosition();
  }

  @Override
  public void onStop() {
    super.onStop();
    resumed = false;
  }

  @Override
  public void onViewCreated(final View view, final Bundle bundle) {
    super.onViewCreated(view, bundle);
    // Subclasses see the view only after the base onViewCreated has run.
    onViewBound(view);
  }

  protected abstract int getLayoutId();

  protected abstract void onViewBound(final View v);

  public long getParentPosition() {
    Fragment parentFrag = getParentFragment();
    if (parentFrag instanceof PlaybackController) {
      return ((PlaybackController) parentFrag).getPosition();
    } else {
      // Zero when the parent is missing or is not a PlaybackController.
      return 0;
    }
  }

  /*
   * Get saved position. Used for resume logic. The derived classes can override
   * this function to customize.
   */
  protected Long getSavedPosition() {
    // Default of null makes saveProgress a no-op.
    return null;
  }

  /**
   * Get the outermost ancestor fragment, or null when there is no parent fragment.
   */
  protected Fragment getRootFragment() {
    // Walks up until an ancestor has no parent: if A hosts B and B hosts this fragment, frag
    // starts at B, parent is A, A has no parent, so A is returned.
    Fragment frag = getParentFragment();
    if (frag == null) {
      return null;
    }
    Fragment parent = frag.getParentFragment();
    while (true) {
      if (parent == null) {
        return frag;
      }
      frag = parent;
      parent = frag.getParentFragment();
    }
  }

  /*
   * Whether or not the slide can be displayed
   */
  public boolean canDisplay() {
    // Displayable only when enabled and either no kiosk player is set or the root KioskFragment
    // reports that player visible.
    return slideData.enabled && (slideData.kioskPlayer == null || isKioskBlocked());
  }

  protected boolean isOffline() {
    return DeviceUtils.isOffline(displayPrefs.getRotation());
  }

  /**
   * Checks in order: forced mute, the activity's global mute, then, for slides with an overlay,
   * whether the overlay is shown.
   */
  protected boolean isMuted() {
    if (slideData.isMuteForced()) {
      return true;
    }
    if (getContext() instanceof MainActivity) {
      if (((MainActivity) getContext()).isGlobalMute()) {
        return true;
      }
    }
    if (slideData.hasOverlay() && getContext() instanceof MainActivity) {
      return ((MainActivity) getContext()).isOverlayShown();
    }
    return false;
  }

  protected boolean hasTrackableAsset() {
    // Expects assets to be non-null; an empty or null id makes the asset untracked.
    return slideData.trackable && !TextUtils.isEmpty(slideData.assets._id);
  }

  @Override
  public boolean moveByStep(final boolean next, final boolean forced) {
    // The base slide takes no steps, so it returns false and leaves the step to the caller.
    return false;
  }

  protected boolean isKioskBlocked() {
    KioskPlayer kioskPlayer = slideData.kioskPlayer;
    if (kioskPlayer == null) {
      return false;
    }
    Fragment rootFragment = getRootFragment();
    if (rootFragment instanceof KioskFragment) {
      // Returns false unless the root fragment is a KioskFragment.
      return ((KioskFragment) rootFragment).isPlayerVisible(kioskPlayer);
    }
    return false;
  }

  @Override
  public void setPlaybackFlags(final boolean horizontal, final boolean slow) {}

  protected void setPaused(boolean paused) {
    // The flag is stored even when no PlaybackController parent is there to receive the update.
    this.pinned = paused;
    Fragment parentFrag = getParentFragment();
    if (parentFrag instanceof PlaybackController) {
      ((PlaybackController) parentFrag).updatePosition(position, paused);
    }
  }

  @Override
  public boolean isSkippable() {
    // Returns the value last passed to setPaused.
    return pinned;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unchecked cast; the stored object must be of the subclass's data type or later uses of
    // slideData fail.
    slideData = (DATA) requireArguments().getSerializable("DATA_KEY");
    position = requireArguments().getInt("POSITION_KEY");
    realPosition = requireArguments().getInt("REAL_POSITION_KEY");
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // This root view is the container that subclasses fill. onDestroyView clears it.
    this.container = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
    return this.container;
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // displayPrefs, playbackTracker and schedulers all come from the App singleton, so they are
    // shared with every other slide.
    App core = App.getInstance();
    displayPrefs = core.featureFlags;
    playbackTracker = core.eventBus;
    schedulers = core.clock;
    // The cast throws if the host context is not a MainActivity; positionStore then comes from
    // that activity.
    mainActivity = (MainActivity) context;
    positionStore = mainActivity.getUpdateState();
  }
}
