/*
 * Shows a locally stored image file as a slide, loading it with Glide and showing an error overlay
 * when the file is missing, storage is low or decoding fails. Glide reports its results back
 * through onResourceReady and onLoadFailed, which clear or fill the overlay. A SignageDevice
 * screen capture runs for screen-capture assets. It starts on resume, stops on pause and stop, and
 * is restarted by a one-shot timer that onStart schedules. onCreate must run before the lifecycle
 * callbacks, because it creates the capture device they use.
 */
package app.slide;

import app.device.SignageDevice;

import app.health.IdResources;
import app.health.LayoutResources;
import app.health.StringResources;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.view.slide.data.ImageSlideData;
import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.ScaleImageType;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own Glide request listener and as the SignageDevice callback, so both load results
 * and delivered assets return to this fragment.
 */
public class ImageSlide extends FileSlideFragment<ImageSlideData> implements SignageDevice.Callback, RequestListener<Drawable> {
    /**
     * One-shot capture restart timer, replaced by each scheduleCaptureRefresh and disposed and
     * nulled by cancelRefreshTimer.
     */
    private Disposable refreshTimer;
    /**
     * Set by showError on first display; until then it is null, so hideErrorOverlay does nothing.
     */
    private View errorOverlay;
    private SignageDevice screenCapture;
    /**
     * Packs the slide data and both indexes into the fragment arguments through
     * SlideFragment.createArguments.
     */
    public static ImageSlide newInstance(ImageSlideData imageSlideData, int xmlPlaylistIndex, int slideIndex) {
        ImageSlide i = new ImageSlide();
        Bundle args = SlideFragment.createArguments(imageSlideData, xmlPlaylistIndex, slideIndex);
        i.setArguments(args);
        return i;
    }

    /**
     * A null or unknown scale name matches no branch and falls back to FIT_CENTER, the same result
     * as Fit.
     */
    private ImageView.ScaleType toScaleType (String scaleType) {
        if (ScaleImageType.Fit.getName().equals(scaleType)) {
            return ImageView.ScaleType.FIT_CENTER; // keep aspect ratio
        }
        if (ScaleImageType.Stretch.getName().equals(scaleType)) {
            return ImageView.ScaleType.FIT_XY; // stretch
        }
        if (ScaleImageType.Zoom.getName().equals(scaleType)) {
            return ImageView.ScaleType.CENTER_CROP; // center-crop (crop)
        }
        if (ScaleImageType.None.getName().equals(scaleType)) {
            return ImageView.ScaleType.CENTER_INSIDE; // original (contained)
        }
        return ImageView.ScaleType.FIT_CENTER; // default
    }

    private void loadImage(final ImageView imageView) {
        // A detached fragment or one without a view skips the load, including the error path that
        // calls getString.
        if (!isAdded() ||  getView() == null) {
            return;
        }

        // A missing file is reported instead of loaded: low storage picks the no_space message
        // without a hint, otherwise file_not_found with its hint.
        if (slideData.file == null || !slideData.file.exists()) {
            boolean lowSpace = slideData.isLowStorage();
            AppLog.error(Tag.PB, LogEvent.ASSET_SKIP, "kind", "image", "id", slideData.assets != null ? slideData.assets._id : null, "reason", lowSpace ? "no_space" : "no_file");
            showError( slideData.getFileName(),
                    getString(lowSpace ? StringResources.no_space : StringResources.file_not_found),
                    !lowSpace ? getString(StringResources.file_not_found_hint) : null);
            return;
        }

        hideErrorOverlay(); // clear any prior error before a local load
        imageView.setScaleType(toScaleType(slideData.scaleType));

        // Glide's disk cache is turned off, so each load decodes the local file again.
        RequestOptions o = new RequestOptions().diskCacheStrategy(
                DiskCacheStrategy.NONE);
        GlideWith.withFragment(this)
                .load(slideData.file)
                .apply(o)
                .listener(this) // this slide listens for the load result
                .into(imageView);
        com.melrizo.player.util.DiskCacheEvictor.touchFile(slideData.file);
    }

    /**
     * Timer callback whose tick value is unused; it restarts capture only while the view exists
     * and the asset is a screen-capture app.
     */
    private void onCaptureRefresh(Long ignored) {
        Assets a = slideData.assets;
        if (getView() != null && AppType.SCREEN_CAPTURE.getName().equals(a.mAppType)) {
            screenCapture.start(a);
        }
    }

    /**
     * Cancelling first keeps at most one refresh pending; the callback then runs on the main
     * thread after delayMs.
     */
    private void scheduleCaptureRefresh(long delayMs) {
        cancelRefreshTimer();
        refreshTimer =
                        Single.timer(delayMs, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::onCaptureRefresh);
    }

    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.dispose();
            refreshTimer = null;
        }
    }

    /**
     * Shared by onStop and onPause.
     */
    private void pauseCapture() {
        // Kill pending capture refresh task when paused
        cancelRefreshTimer();
        // Stop the screen capture if it is running.
        if (screenCapture.isRunning()) {
            screenCapture.stop();
        }
    }

    @Override
    protected void onViewBound(View view) {}

    @Override
    protected int getLayoutId() {
        return LayoutResources.image_slide;
    }

    /**
     * Reports loaded at once, whether or not Glide has finished decoding.
     */
    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean hasAudio() {
        return false;
    }

    public void hideErrorOverlay() {
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Returning false lets Glide go on to set the drawable into the ImageView itself.
     */
    @Override
    public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        AppLog.log(
                Tag.PB, LogEvent.PB_ITEM, Level.DEBUG, "kind", "image", "ph", "start", "id", slideData.assets != null ? slideData.assets._id : null);
        hideErrorOverlay(); // hide any error shown earlier
        return false;
    }

    /**
     * Builds name, blank line, message, newline, instruction, dropping the null parts; name a.jpg,
     * message M and instruction H give "a.jpg\n\nM\nH", while a null instruction leaves
     * "a.jpg\n\nM".
     */
    public void showError(String name, String errorMsg, String instruction) {
        if (getView() == null) {
            return;
        }

        errorOverlay = getView().findViewById(IdResources.error_overlay);

        TextView errorTextView = getView().findViewById(IdResources.error_text);
        String fullMessage = (name != null ? name + "\n\n" : "") + errorMsg + (instruction != null ? "\n" + instruction : "");
        errorTextView.setText(fullMessage);

        errorOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if (isAdded()) {
            String fileName = slideData.getFileName();
            AppLog.warn(
                    Tag.PB,
                    LogEvent.ASSET_SKIP,
                    "kind",
                    "image",
                    "id",
                    slideData.assets != null ? slideData.assets._id : null,
                    "reason",
                    "decode_failed",
                    "cause",
                    e != null ? GlideException.class.getSimpleName() : "unknown");
            // The title is formatted with the file name, or with an empty string when the name is
            // null.
            showError(getString(StringResources.decode_failed_title, fileName != null ? fileName : ""), getString(StringResources.decode_failed), getString(StringResources.decode_failed_hint));

            if (e != null) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Device callback that stores the delivered asset and file in the slide data and reloads the
     * image from them; it is ignored once the view is gone.
     */
    @Override
    public void onAssetLoaded(Assets assets, File f) {
        if (getView() == null) {
            return;
        }
        slideData.setAsset(assets, f);
        ImageView imageView = getView().findViewById(IdResources.image_view);
        loadImage(imageView);
    }

    /**
     * Loads the image and, when the creation time is positive, schedules a capture refresh after
     * the time elapsed since creation, clamped at zero; created at 10,000 ms with now at 13,000 ms
     * gives a 3,000 ms delay.
     */
    @Override
    public void onStart() {
        super.onStart();
        final View v = getView();
        if (v != null) {
            ImageView imageView = v.findViewById(IdResources.image_view);
            loadImage(imageView);
            long creationTime = slideData.getCreationTime();
            long currentTime = System.currentTimeMillis();
            if (creationTime > 0) {
                long delay = currentTime - creationTime;
                scheduleCaptureRefresh(delay >= 0 ? delay : 0);
            }
        }
    }

    /**
     * onPause and onStop both call pauseCapture; the second call finds the timer already nulled
     * and stops capture only if it is still running.
     */
    @Override
    public void onStop() {
        super.onStop();
        pauseCapture();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCapture();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any pending refresh timer, because resume starts capture directly instead of
        // waiting for it.
        cancelRefreshTimer();
        Assets a = slideData.assets;
        // Starts only if the capture is not already running, so a repeated onResume leaves a running
        // capture alone.
        if (a != null && !screenCapture.isRunning() && AppType.SCREEN_CAPTURE.getName().equals(a.mAppType)) {
            screenCapture.start(a);
        }
        showLowStorageToast();
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Created here. pauseCapture, onResume and onCaptureRefresh use it without a null check.
        screenCapture = new SignageDevice(this);
    }
}
