/*
 * Plays a single clip from a URL on its own ExoPlayer and reports its lifecycle to the overlay
 * listener. prepare2 builds and prepares the player without playing, and start then turns playback
 * on. Playback-state callbacks report onStarted on the first ready state and onEnded on the ended
 * state, while player errors and an empty URL go to onFailed. The shared ended flag lets at most
 * one of onEnded or onFailed fire and silences all state callbacks after stop.
 */
package app.backgroundmusic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

/**
 * Plays the flash sale audio overlay using a dedicated ExoPlayer.
 * Signals playback via {@link Overlay.OverlayListener}.
 */
public class FlashOverlayPlayer implements Overlay, Player.Listener {

    private final Context context;
    private final Overlay.OverlayListener listener;
    private ExoPlayer player;
    private boolean ready;
    private boolean ended;

    public FlashOverlayPlayer(Context context, Overlay.OverlayListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Overlay interface

    @Override
    public void prepare2(String url) {
        if (url == null || url.isEmpty()) {
            Log.w("FlashQueueOverlay", "prepare() called with empty url — failing");
            fail();
            return;
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(1)
                .build();
        player = new ExoPlayer.Builder(context).build();
        player.setAudioAttributes(attrs, false);
        player.setRepeatMode(0);
        player.addListener(this);
        AppLog.log(Tag.AUD, LogEvent.AUD_ROUTE, "ev", "overlay_play", "url", AppLog.domainHmac("url", url));
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        // Play-when-ready stays false so the clip buffers silently; the first ready state then
        // reports onStarted, and audio begins only when start() is called.
        player.setPlayWhenReady(false);
        player.prepare();
    }

    @Override
    public void start() {
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        // Mark ended so any async STATE_ENDED that fires after release() is ignored.
        ended = true;
        if (player != null) {
            // The listener is detached before release so that no state or error callback reaches
            // this object for a released player.
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public long getDuration() {
        // A null player means prepare2 was never reached or stop has run, so the duration reads as
        // 0.
        if (player == null) return 0;
        long d = player.getDuration();
        // -9223372036854775807L marks an unknown duration
        return d == -9223372036854775807L ? 0 : Math.max(0, d);
    }

    // player listener callbacks

    @Override
    public void onPlaybackStateChanged(int state) {
        if (ended) return;
        // 3 = ready, 4 = ended
        if (state == 3 && !ready) {
            ready = true;
            listener.onStarted(this);
        } else if (state == 4) {
            android.util.Log.i("FlashQueueOverlay", "Overlay ENDED");
            ended = true;
            listener.onEnded(this);
        }
    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.PlaybackException error) {
        android.util.Log.w("FlashQueueOverlay", "Overlay error: " + error.getErrorCodeName());
        fail();
    }

    // internals

    private void fail() {
        // Returning when ended is set keeps an error after an end, a stop or an earlier failure
        // from calling onFailed a second time.
        if (ended) return;
        ended = true;
        listener.onFailed(this);
    }
}
