/*
 * Hosts one kiosk session as a stack of full-size frames, each holding a player fragment under the
 * player's tag, with tagToViewId mapping each tag to its frame id. Preloaded content players are
 * added hidden once the view exists. openPlayer either launches an external activity for intent
 * players or shows content by revealing an existing frame or adding a new one. Players leave by
 * being hidden (preload) or removed with their frame. A single RxJava timer, armed by
 * scheduleDurationTimer and re-armed after a pause, asks the tagged player fragment to close once
 * the player's duration in seconds has passed.
 */
package kiosk;

import app.health.LayoutResources;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.App;
import com.melrizo.player.view.kioskplayer.KioskPlayerFragment;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;
import com.melrizo.player.vo.UserExitType;

import app.databinding.FragmentKioskSessionBinding;

import fragments.FragmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class KioskFragment extends Fragment {
  /**
   * Maps each player fragment tag to the id of the FrameLayout created for it; findViewForTag
   * finds frames only through this map.
   */
  private final Map<String, Integer> tagToViewId = new HashMap<>();
  private FragmentKioskSessionBinding binding;
  private KioskSession session;

  private Disposable scheduledClose;
  private boolean wasPaused;
  /**
   * Set by every scheduleDurationTimer call and read by throttledSchedule. It starts at 0, so the
   * first request always passes.
   */
  private long lastScheduleTime;

  /**
   * Adds hidden frames for content players marked preload. This runs only while the session's
   * preloadLevel is 2 or less and getContext() is non-null.
   */
  private void preloadContent() {
    KioskSession requestedSession = session;
    String sid = requestedSession.sid;
    List<KioskPlayer> players = requestedSession.args;
    if (players == null || players.isEmpty()) {
      return;
    }
    if (getContext() == null) {
      return;
    }
    if (session.preloadLevel > 2) {
      return;
    }
    List<KioskPlayer> preloadList = new ArrayList<>();
    for (KioskPlayer p : session.args) {
      // bindData runs for every player, including those that are not preloaded, before the filter.
      p.bindData(sid);
      if (p.isContent() && p.preload) {
        preloadList.add(p);
      }
    }
    if (preloadList.isEmpty()) {
      return;
    }
    addPlayerFragments(preloadList, false);
  }

  /**
   * Used by showContent. Unlike addPlayerFragments it does not check for an existing tag, so a
   * repeated tag overwrites its map entry.
   */
  private void addFragmentView(Fragment f, String tag, boolean show) {
    if (!isAdded()) {
      return;
    }
    int viewId = View.generateViewId();
    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setId(viewId);
    frameLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    binding.container.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FragmentUtils.addFragment(getChildFragmentManager(), f, tag, frameLayout.getId());
    tagToViewId.put(tag, viewId);
  }

  /**
   * Adds all new players in one child transaction. A player is skipped when its tag is null,
   * already mapped, or already held by the fragment manager, so a second call with the same list
   * adds nothing.
   */
  private void addPlayerFragments(List<KioskPlayer> playerList, boolean show) {
    if (!isAdded()) {
      return;
    }
    if (playerList.isEmpty()) {
      return;
    }
    try {
      FragmentTransaction t = getChildFragmentManager().beginTransaction();
      t.setCustomAnimations(0, 0);
      boolean updateFlag = false;
      for (KioskPlayer p : playerList) {
        String tag = p.getFragmentTag();
        if (tag == null || tagToViewId.containsKey(tag) || findPlayerFragment(tag) != null) {
          continue;
        }
        int viewId = View.generateViewId();
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(viewId);
        frameLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        binding.container.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.add(frameLayout.getId(), KioskPlayerFragment.newInstance(p), tag);
        tagToViewId.put(tag, frameLayout.getId());
        updateFlag = true;
      }
      if (updateFlag) {
        // Commits only when something was added; allowing state loss lets this run after the
        // host's state is saved.
        t.commitAllowingStateLoss();
      }
    } catch (Exception ex) {
      AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "kiosk_add_failed", "cause", ex.getClass().getSimpleName());
    }
  }

  private void cancelScheduledClose() {
    if (scheduledClose != null) {
      scheduledClose.dispose();
      scheduledClose = null;
    }
  }

  private void rescheduleVisiblePlayers() {
    for (Map.Entry<String, Integer> e : tagToViewId.entrySet()) {
      String tag = e.getKey();
      KioskPlayerFragment f = findPlayerFragment(tag);
      View v = findViewForTag(tag);
      if (f != null && v != null && v.getVisibility() == View.VISIBLE) {
        // scheduleDurationTimer cancels the previous timer each time, so with several visible
        // frames only the last one reached in HashMap order keeps a timer.
        scheduleDurationTimer(f.getKioskPlayer());
      }
    }
  }

  /**
   * The session travels in the arguments bundle under KIOSK_SESSION_KEY and is read back in onCreate.
   */
  public static KioskFragment newInstance(KioskSession session) {
    Bundle args = new Bundle();
    args.putSerializable("KIOSK_SESSION_KEY", session);
    KioskFragment fragment = new KioskFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private KioskPlayerFragment findPlayerFragment(String tag) {
    if (!isAdded()) {
      return null;
    }
    Fragment f = getChildFragmentManager().findFragmentByTag(tag);
    if (f instanceof KioskPlayerFragment) {
      return (KioskPlayerFragment) f;
    }
    return null;
  }

  private View findViewForTag(String tag) {
    if (tag == null) {
      return null;
    }
    Integer viewId = tagToViewId.get(tag);
    return viewId != null ? binding.container.findViewById(viewId) : null;
  }

  /**
   * The timer's value is unused. The fragment is looked up again by tag, so a player removed in
   * the meantime is skipped.
   */
  private void onDurationElapsed(KioskPlayer kioskPlayer, Long unused) {
    KioskPlayerFragment f = findPlayerFragment(kioskPlayer.getFragmentTag());
    if (f != null) {
      f.requestClose();
    }
  }

  private void launchPackage(String packageName, int duration) {
    Context ctx = getContext();
    if (ctx == null) {
      return;
    }

    PackageManager pm = ctx.getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageName);
    // Resolved against the application's package manager; a package with no launchable activity
    // ends the call with nothing started.
    if (intent == null || intent.resolveActivity(App.getInstance().getPackageManager()) == null) {
      return;
    }
    startIntent(intent, duration);
  }

  private void launchIntentUrl(KioskPlayer kioskPlayer) {
    if (TextUtils.isEmpty(kioskPlayer.url)) {
      return;
    }
    try {
      // When nothing resolves the parsed intent but it names a package, that package's launch
      // intent is tried instead. The duration is truncated to whole seconds, so 7.9 becomes 7. Any
      // exception ends the call with nothing launched.
      Intent intent = Intent.parseUri(kioskPlayer.url, Intent.URI_INTENT_SCHEME);
      if (intent != null) {
        if (intent.resolveActivity(App.getInstance().getPackageManager()) != null) {
          startIntent(intent, (int) kioskPlayer.duration);
        } else if (!TextUtils.isEmpty(intent.getPackage())) {
          launchPackage(intent.getPackage(), (int) kioskPlayer.duration);
        }
      }
    } catch (Exception ignore) {
    }
  }

  private void startIntent(Intent intent, int duration) {
    Context ctx = getContext();
    if (ctx == null) {
      return;
    }
    // The exit is recorded with its duration before the activity starts; NEW_TASK starts the other
    // app in its own task.
    App.getInstance().sessionManager.setUserExit(UserExitType.START_3RD_PARTY, duration);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
  }

  private void removeFragmentView(View targetView, Fragment fragment) {
    if (!isAdded()) {
      return;
    }
    FragmentUtils.removeFragment(getChildFragmentManager(), fragment);
    binding.container.removeView(targetView);
  }

  private void removeFragmentAndTag(View targetView, Fragment fragment, String fragmentTag) {
    removeFragmentView(targetView, fragment);
    tagToViewId.remove(fragmentTag);
  }

  /**
   * Returns -1 only for a null tag. It returns 0 with the fragment's session when an existing
   * frame is reused, and 0 with a null session when a new visible fragment is added.
   */
  private PlayResult showContent(KioskPlayer player) {
    String tag = player.getFragmentTag();
    if (tag == null) {
      return new PlayResult(-1, null);
    }
    KioskPlayerFragment f = findPlayerFragment(tag);
    View v = findViewForTag(tag);
    // Reuse needs both the fragment and its frame. If either is gone, a new fragment and frame are
    // made and the tag's entry is overwritten.
    if (f != null && v != null) {
      v.setVisibility(View.VISIBLE);
      f.switchPlayer(player);
      KioskSession s = f.session;
      return new PlayResult(0, s);
    }
    f = KioskPlayerFragment.newInstance(player);
    addFragmentView(f, tag, true);
    return new PlayResult(0, null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping the timer on pause leaves wasPaused to tell onResume to re-arm only after a real pause.
    cancelScheduledClose();
    wasPaused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (wasPaused) {
      rescheduleVisiblePlayers();
    }
    wasPaused = false;
  }

  public boolean refreshPlayer(KioskPlayer player, KioskSession session) {
    String tag = player.getFragmentTag();
    KioskPlayerFragment f = findPlayerFragment(tag);
    View v = findViewForTag(tag);
    // The new session is pushed only when both the fragment and its frame exist.
    boolean src = f != null && v != null;
    if (src) {
      f.setSession(session);
    }
    // A hidden player still counts while the session allows preloading.
    return src && (v.getVisibility() == View.VISIBLE || session.preloadLevel <= 2);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs here and not in onCreate because preloading adds frames to binding.container, which
    // exists only after onCreateView.
    preloadContent();
  }

  public void closeStalePlayers() {
    List<String> hideTags = new ArrayList<>();
    List<String> removeTags = new ArrayList<>();
    // Only visible frames are closed. Tags are collected first and handled in later loops, since
    // removing map entries during this iteration would throw ConcurrentModificationException.
    for (Map.Entry<String, Integer> e : tagToViewId.entrySet()) {
      String tag = e.getKey();
      KioskPlayerFragment f = findPlayerFragment(tag);
      View v = findViewForTag(tag);
      if (f != null && v != null && v.getVisibility() == View.VISIBLE) {
        KioskPlayer kioskPlayer = f.getKioskPlayer();
        if (kioskPlayer.preload) {
          hideTags.add(tag);
        } else {
          removeTags.add(tag);
        }
      }
    }

    for (String tag : hideTags) {
      View v = findViewForTag(tag);
      KioskPlayerFragment f = findPlayerFragment(tag);
      if (v != null && f != null) {
        v.setVisibility(View.INVISIBLE);
        // Preloaded players stay, hidden and given a back press, so showContent can reveal them
        // again.
        f.handleBackPress();
      }
    }
    if (removeTags.isEmpty()) {
      return;
    }
    if (!isAdded()) {
      return;
    }
    try {
      FragmentTransaction t = getChildFragmentManager().beginTransaction();
      t.setCustomAnimations(0, 0);
      // Non-preloaded players share one transaction. Frames leave the container at once, and tags
      // are dropped even when the fragment is already gone.
      for (String tag : removeTags) {
        View v = findViewForTag(tag);
        KioskPlayerFragment f = findPlayerFragment(tag);
        if (v != null) {
          binding.container.removeView(v);
        }
        if (f != null) {
          t.remove(f);
        }
        tagToViewId.remove(tag);
      }
      t.commitAllowingStateLoss();
    } catch (Exception ex) {
      AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "kiosk_close_failed", "cause", ex.getClass().getSimpleName());
    }
  }

  public void hidePlayer(KioskPlayer kioskPlayer) {
    String tag = kioskPlayer.getFragmentTag();
    KioskPlayerFragment f = findPlayerFragment(tag);
    View v = findViewForTag(tag);
    if (f != null && v != null) {
      // Same rule as closeStalePlayers for one player. Nothing happens unless both the fragment
      // and its frame exist.
      if (kioskPlayer.preload) {
        v.setVisibility(View.INVISIBLE);
        f.handleBackPress();
      } else {
        removeFragmentAndTag(v, f, tag);
      }
    }
  }

  public KioskSession getSession() {
    return session;
  }

  public void setPlayerPaused(String fragmentTag, boolean stopped) {
    final KioskPlayerFragment fragment = findPlayerFragment(fragmentTag);
    if (fragment != null) {
      // Stopping cancels whichever close timer is pending. Resuming starts a fresh full duration,
      // not the time that was left.
      fragment.updateNavigation(stopped, false);
      KioskPlayer kioskPlayer = fragment.getKioskPlayer();
      if (stopped) {
        cancelScheduledClose();
      } else {
        scheduleDurationTimer(kioskPlayer);
      }
    }
  }

  public boolean isPlayerVisible(KioskPlayer previous) {
    View v = findViewForTag(previous.getFragmentTag());
    return v != null && v.getVisibility() == View.VISIBLE;
  }

  /**
   * Any scheduleDurationTimer call, including those from setPlayerPaused and onResume, opens the
   * two-second window.
   */
  public void throttledSchedule(KioskPlayer kioskPlayer) {
    long now = System.currentTimeMillis();
    // Ignore requests within two seconds of the last schedule.
    if (now - lastScheduleTime < 2000) {
      return;
    }
    scheduleDurationTimer(kioskPlayer);
  }

  public PlayResult openPlayer(KioskPlayer kioskPlayer) {
    KioskPlayer p = session.getKioskPlayer(kioskPlayer);
    if (p == null) {
      return new PlayResult(-1, null);
    }
    // The session's own copy of the player is bound with the session id and the requested player.
    p.bindData(session.sid, kioskPlayer);
    if (p.isIntent()) {
      launchIntentUrl(p);
      // Status 1 is returned even when no activity could be started.
      return new PlayResult(1, null);
    }
    if (p.isContent()) {
      return showContent(p);
    }
    return new PlayResult(-1, null);
  }

  public void scheduleDurationTimer(KioskPlayer kioskPlayer) {
    // Rounded to whole seconds with a floor of 1: 0.3 becomes 1, and 12.6 becomes 13.
    int duration = Math.max(1, Math.round(kioskPlayer.duration));

    lastScheduleTime = System.currentTimeMillis();
    cancelScheduledClose();
    // Cancelling first keeps at most one timer pending. The result is observed on the main thread,
    // where the fragment lookup and close request run.
    scheduledClose = Single.timer(duration, TimeUnit.SECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(s -> onDurationElapsed(kioskPlayer, s));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read back from the arguments on every creation, including after recreation.
    this.session = (KioskSession) requireArguments().getSerializable("KIOSK_SESSION_KEY");
    wasPaused = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.binding = DataBindingUtil.inflate(inflater, LayoutResources.fragmentKioskSession, container, false);
    binding.setLifecycleOwner(getViewLifecycleOwner());
    return binding.getRoot();
  }
}
