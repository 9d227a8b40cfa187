package app.backgroundmusic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.a0_2;
import com.google.android.exoplayer2.z0_2;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

/**
 * Plays the flash sale audio overlay using a dedicated ExoPlayer.
 * Signals playback via {@link Overlay.OverlayListener}.
 */
public class FlashOverlayPlayer implements Overlay, z0_2.d_2 {

    private final Context context;
    private final Overlay.OverlayListener listener;
    private com.google.android.exoplayer2.k_2 player;
    private boolean ready;
    private boolean ended;

    public FlashOverlayPlayer(Context context, Overlay.OverlayListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Overlay interface

    @Override
    public void prepare2(String url) {
        // A null or empty URL fails at once and builds no player, so start() does nothing and
        // getDuration() returns 0.
        if (url == null || url.isEmpty()) {
            Log.w("FlashQueueOverlay", "prepare() called with empty url — failing");
            fail();
            return;
        }
        com.google.android.exoplayer2.audio.a_2 attrs = new com.google.android.exoplayer2.audio.a_2.e_2()
                .f(1)
                .c(1)
                .a();
        player = new com.google.android.exoplayer2.k_2.b_2(context).h();
        player.w0(attrs, false);
        player.e0(0);
        player.S(this);
        AppLog.event(Tag.AUD, LogEvent.AUD_ROUTE, "ev", "overlay_play", "url", AppLog.fieldValue("url", url));
        player.n(a0_2.e(Uri.parse(url)));
        player.O(false);
        player.g();
    }

    @Override
    public void start() {
        if (player != null) player.O(true);
    }

    @Override
    public void stop() {
        // Mark ended so any async STATE_ENDED that fires after release() is ignored.
        ended = true;
        if (player != null) {
            player.x(this);
            player.a();
            player = null;
        }
    }

    @Override
    public long getDuration() {
        if (player == null) return 0;
        long d = player.j0();
        // -9223372036854775807L marks an unknown duration
        return d == -9223372036854775807L ? 0 : Math.max(0, d);
    }

    // player listener callbacks

    @Override
    public void e0(int state) {
        // After stop() or a failure, every later state callback is ignored.
        if (ended) return;
        // 3 = ready, 4 = ended
        if (state == 3 && !ready) {
            ready = true;
            listener.onStarted(this);
        } else if (state == 4) {
            android.util.Log.i("FlashQueueOverlay", "Overlay ENDED");
            // ended is set before the callback, so a later error or a stop() from the listener
            // cannot report a second outcome.
            ended = true;
            listener.onEnded(this);
        }
    }

    @Override
    public void S(com.google.android.exoplayer2.PlaybackException error) {
        android.util.Log.w("FlashQueueOverlay", "Overlay error: " + error.e());
        fail();
    }

    // internals

    private void fail() {
        // At most one of onEnded or onFailed is ever reported, and neither is reported after
        // stop().
        if (ended) return;
        ended = true;
        listener.onFailed(this);
    }
}
