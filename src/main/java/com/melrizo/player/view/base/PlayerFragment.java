/*
 * Base for player fragments that builds one ExoPlayer per fragment on demand, registers it with
 * the host MainActivity's VideoPlayerController, and releases and unregisters it when the fragment
 * pauses or stops. It can mute the player for ducking and restore the earlier volume. It also
 * wires the kiosk view's shown and hidden events to moveByStep, passing any chosen display option
 * to MainActivity first. createForData picks the concrete fragment by the type of the data.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;
import android.util.Log;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;

import app.splitscreen.di.SplitScreenFragment;
import app.standalone.StandaloneFragment;
import app.main.di.VideoPlayerController;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.main.KioskView;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.DisplayStandaloneData;
import com.melrizo.player.vo.KioskAsset;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.SplitScreenAsset;

public abstract class PlayerFragment<B extends ViewDataBinding, VM extends BaseViewModel, Component, Data extends PlayerData> extends StatefulFragment<B, VM, Component> implements PlaybackController {

    private ExoPlayer player;
    /**
     * True only while the player is muted by setDucked; contentVolume then holds the volume to
     * restore.
     */
    private boolean ducked;
    /**
     * Volume saved at the moment of ducking; left unchanged while ducked, so repeated duck calls
     * cannot overwrite it with 0.
     */
    private float contentVolume = 1.0f;

    /**
     * Creates the fragment matching the type of the given data, or null if none matches.
     */
    public static PlayerFragment createForData(PlayerData data, boolean skipKiosk, boolean doLog) {
        if (data == null) return null;
        if (data instanceof SplitScreenAsset) {
            // Split-screen data always starts at index 0, and skipKiosk reaches only
            // DisplayFragment; standalone data gets a fresh fragment without the data.
            return SplitScreenFragment.newInstance((SplitScreenAsset) data, doLog, 0);
        } else if (data instanceof DisplayData) {
            return DisplayFragment.newInstance((DisplayData) data, skipKiosk, doLog);
        } else if (data instanceof DisplayStandaloneData) {
            return new StandaloneFragment();
        }
        return null;
    }

    public abstract boolean isKiosk();

    public abstract KioskView getKioskView();

    public abstract String getContentId();

    public abstract void applyConfig(AppConfig appConfig);

    public abstract boolean isAtEnd();

    public abstract long getTimeoutMs();

    /**
     * Can be called more than once: the field is cleared even if release() throws, and unregister only
     * runs for a player that existed.
     */
    private void releasePlayer() {
        // Copied to a local so the finally block can still unregister this player after the field
        // is cleared.
        ExoPlayer player = this.player;
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            // a failed release still unregisters the player below
        } finally {
            // Clearing ducked here means the next player starts at its own volume, not muted.
            this.player = null;
            this.ducked = false;
            if (player != null) {
                VideoPlayerController mainPlayer = getMainPlayer();
                if (mainPlayer != null) {
                    mainPlayer.unregister(player);
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or hosted elsewhere, since getActivity then
     * returns null or another type.
     */
    private void notifyActivity(int selectedIndex) {
        MainActivity mainActivity;
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mainActivity.setDisplayOption(selectedIndex);
        }
    }

    public void setDucked(boolean ducked) {
        Player exo = this.player;
        // Without a player only an unduck is recorded; a duck request is dropped, so a player
        // built later is not muted.
        if (exo == null) {
            if (!ducked) {
                this.ducked = false;
            }
            return;
        }
        // Example: at volume 0.8, a duck saves 0.8 and sets 0; a second duck does nothing and
        // keeps 0.8; the unduck restores 0.8.
        if (ducked) {
            if (!this.ducked) {
                this.contentVolume = exo.getVolume();
                this.ducked = true;
                exo.setVolume(0.0f);
                Log.i("BGMusicDuck", "Content video DUCK: exo volume " + this.contentVolume + " -> 0");
            }
        } else if (this.ducked) {
            this.ducked = false;
            exo.setVolume(this.contentVolume);
            Log.i("BGMusicDuck", "Content video UNDUCK: exo volume -> " + this.contentVolume);
        }
    }

    private VideoPlayerController getMainPlayer() {
        // Null when the host is not a MainActivity, in which case releasePlayer skips the
        // unregister.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).videoPlayerController;
        }
        return null;
    }

    /**
     * Static bridge that lets the anonymous kiosk listener reach the private notifyActivity.
     */
    static void selectDisplayOption(PlayerFragment frag, int n) {
        frag.notifyActivity(n);
    }

    /**
     * Returns null unless the getContext(), isRemoving() and isAdded() checks pass. The player is built lazily and
     * registered only when the host is a MainActivity, so other hosts always get null.
     */
    public ExoPlayer getPlayer() {
        if (getContext() == null || isRemoving() || !isAdded()) {
            return null;
        }
        if (this.player == null) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity) fragmentActivity;
                VideoPlayerController main = activity.videoPlayerController;
                this.player = VideoPlayerController.buildPlayer(getContext());
                if (this.player != null) {
                    // Every built player is registered here and unregistered in releasePlayer,
                    // which onPause and onStop call.
                    activity.videoPlayerController.register(this.player);
                }
            }
        }
        return this.player;
    }

    protected void showDefaultAsset() {
        showAsset(new KioskAsset(), false);
    }

    protected void showAsset(KioskAsset asset, boolean fade) {
        // Both asset methods do nothing when the subclass has no kiosk view.
        KioskView kiosk = getKioskView();
        if (kiosk != null) {
            kiosk.setAsset(asset, fade);
        }
    }

    protected void resetKiosk() {
        KioskView kioskView = getKioskView();
        // A tap is simulated only when the view reports that it has a kiosk.
        if (kioskView != null && kioskView.isHaveKiosk()) {
            kioskView.onTapped();
        }
    }

    protected void onViewBound() {
        super.onViewBound();
        KioskView view = getKioskView();
        if (view != null) {
            view.setEvent(new KioskView.KioskEventListener() {
                public void onKioskHidden(KioskAsset asset, Integer option) {
                    // The chosen option, if any, reaches MainActivity before the step, so the
                    // display choice is already set when moveByStep runs.
                    if (option != null) {
                        PlayerFragment.selectDisplayOption(PlayerFragment.this, option.intValue());
                    }
                    PlayerFragment.this.moveByStep(false, false);
                }

                public void onKioskShown(KioskAsset asset) {
                    PlayerFragment.this.moveByStep(true, false);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both this and onStop release the player. The second call finds the field null and does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }
}
