/*
 * Places a single logo image in one corner of this frame, using the opacity, width and per-screen
 * corner and margins from a PowerByMelriZo asset. setSignage discards any previous logo and
 * pending download, builds a new ImageView, then fills it. A local path goes straight to Glide, a
 * remote URL is first fetched with RemoteSlideLoader, and an empty URL or a failed fetch shows the
 * default image. Only one download is tracked at a time, and it is disposed on clearLogo and on
 * detach.
 */
package com.melrizo.player.view.main;

import app.download.DownloadResult;
import app.health.ResourceIdsL;
import scheduler.SchedulerProvider;
import app.playback2.RemoteSlideLoader;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.vo.PowerByMelriZo;
import com.melrizo.player.vo.PowerByMelriZoPosType;

import io.reactivex.disposables.Disposable;

public class PowerByMelrizoView extends FrameLayout {
    private ImageView logoView;
    /**
     * The pending remote logo download, or null; disposed before any new logo is set up.
     */
    private Disposable logoSubscription;

    public PowerByMelrizoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disposeLogoLoad();
    }

    public void setSignage(PowerByMelriZo signage, String screenId) {
        // A null signage leaves the current logo in place.
        if (signage == null) return;
        // Disposing the old download first keeps its late result out of the new view.
        clearLogo();
        logoView = createLogoView(screenId, signage);
        applyLogo(signage);
    }

    public void clearLogo() {
        disposeLogoLoad();
        removeAllViews();
        logoView = null;
    }

    @NonNull
    private ImageView createLogoView(String screenId, @NonNull PowerByMelriZo asset) {
        ImageView logoView = new ImageView(getContext());
        logoView.setAdjustViewBounds(true);
        logoView.setAlpha(asset.getOpacity());
        // Width comes from the asset for this screen; height follows the image because
        // adjustViewBounds is on and height wraps.
        int width = asset.getWidth(screenId);
        PowerByMelriZoPosType position = asset.getPosType(screenId);
        LayoutParams lp;
        // Type 1 is top-left, 2 top-right, 3 bottom-left and any other value bottom-right;
        // paddingX and paddingY become margins from the two nearest edges, e.g. type 2 with
        // paddingX 20 and paddingY 10 gives margins (0, 10, 20, 0).
        if (position.type == 1) {
            lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            lp.setMargins(position.paddingX, position.paddingY, 0, 0);
        } else if (position.type == 2) {
            lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            lp.setMargins(0, position.paddingY, position.paddingX, 0);
        } else if (position.type == 3) {
            lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            lp.setMargins(position.paddingX, 0, 0, position.paddingY);
        } else {
            lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            lp.setMargins(0, 0, position.paddingX, position.paddingY);
        }
        addView(logoView, lp);
        return logoView;
    }

    private void applyLogo(@NonNull PowerByMelriZo asset) {
        String powerByUrl = asset.fileURL;
        if (!TextUtils.isEmpty(powerByUrl)) {
            // A local path is handed to Glide as a string; anything else is downloaded first.
            if (DeviceUtils.isLocalFile(powerByUrl)) loadInto(powerByUrl, logoView);
            else loadLogo(powerByUrl);
        } else {
            showDefaultLogo(logoView);
        }
    }

    private void loadLogo(@NonNull String url) {
        // Only one logo load is tracked; an earlier one is disposed before being replaced.
        if (logoSubscription != null) logoSubscription.dispose();
        SchedulerProvider schedulers = App.getInstance().clock;
        logoSubscription = new RemoteSlideLoader(url, null)
            .load()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.main())
            .subscribe(this::onLogoLoaded, this::onLogoError);
    }

    private void disposeLogoLoad() {
        if (logoSubscription != null) {
            logoSubscription.dispose();
            logoSubscription = null;
        }
    }

    private void onLogoLoaded(@NonNull DownloadResult result) {
        if (getContext() == null) return;
        // A result arriving after the logo was replaced, cleared or detached is dropped.
        if (logoView == null || !logoView.isAttachedToWindow()) return;
        loadInto(result.file, logoView);
    }

    private void onLogoError(@NonNull Throwable error) {
        if (getContext() == null) return;
        // Same guard as a success, so a failure never touches a replaced or detached logo.
        if (logoView == null || !logoView.isAttachedToWindow()) return;
        showDefaultLogo(logoView);
    }

    private void showDefaultLogo(@NonNull ImageView logoView) {
        loadInto(null, logoView);
    }

    private void loadInto(@Nullable Object image, @NonNull ImageView view) {
        // A null image becomes the default resource itself, so the default is loaded as the image
        // rather than only as the error fallback.
        if (image == null) image = ResourceIdsL.powerByDefault;
        GlideWith.withView(this)
            .loadAny(image)
            .placeholder(ResourceIdsL.powerByDefault)
            .error(ResourceIdsL.powerByDefault)
            .into(view);
    }
}
