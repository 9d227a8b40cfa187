/*
 * Vimeo video slide: loadUrl resolves the page URL into a direct link on the io scheduler, then
 * plays it on the main thread through setUrlAndPlay. stopPlayback cancels a pending resolution so
 * a late result cannot start playback.
 */
package app.slide;

import app.vimeo.VimeoUrlResolver;

import android.os.Bundle;
import android.text.TextUtils;

import com.melrizo.player.view.slide.data.VimeoSlideData;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

public class VimeoSlideFragment extends VideoSlideFragment2<VimeoSlideData> {
    private Disposable resolveTask;

    public static VimeoSlideFragment newInstance(VimeoSlideData data, int position, int total) {
        final VimeoSlideFragment fragment = new VimeoSlideFragment();
        fragment.setArguments(createArguments(data, position, total));
        return fragment;
    }

    @Override
    protected Long getSavedPosition() {
        // Null when no VideoView exists, otherwise its current playback position.
        return videoView != null ? videoView.getCurrentPosition() : null;
    }

    @Override
    protected void loadUrl(String url, boolean preload) {
        if (!preload) {
            // A new load replaces any pending resolution, so only the latest URL is played.
            if (resolveTask != null) {
                resolveTask.dispose();
            }
            // On failure the stack trace is printed and nothing plays.
            resolveTask = Single.fromCallable(() -> resolveUrl(url))
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .subscribe(
                            this::setUrlAndPlay,
                            ex -> ex.printStackTrace()
                    );
        }
    }

    private static String resolveUrl(String url) {
        String resolved = new VimeoUrlResolver(url).getDirectLink();
        // An empty or null link throws, which routes to the error handler instead of playing an
        // empty URL.
        if (TextUtils.isEmpty(resolved)) {
            throw new NullPointerException();
        }
        return resolved;
    }

    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        // Disposing here means a resolution that finishes after stopping never reaches
        // setUrlAndPlay.
        if (resolveTask != null) {
            resolveTask.dispose();
            resolveTask = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
