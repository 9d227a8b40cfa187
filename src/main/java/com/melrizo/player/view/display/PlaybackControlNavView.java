/*
 * Builds a row of three icon buttons (previous, play/pause and next) on a rounded translucent
 * background and forwards their clicks to a ControlCallback. The buttons do not exist until setup
 * runs. setup styles the row from colour labels and an alpha, then adds the buttons in that order.
 * updateControls then shows previous and next only for playlists and swaps the play/pause icon,
 * and showControls does the same and also makes the row visible.
 */
package com.melrizo.player.view.display;

import app.resources.ResourceIds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;

public class PlaybackControlNavView extends LinearLayout {
    private AppCompatImageView prevButton;
    private AppCompatImageView playPauseButton;
    private AppCompatImageView nextButton;

    public interface ControlCallback {
        void onPrevious();
        void onPlayPause();
        void onNext();
    }

    public PlaybackControlNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A res of 0 leaves the button without an image, which is how the play/pause button starts
     * until updateControls sets one. The icon is tinted with the foreground colour, or with black
     * when the label does not parse.
     */
    private AppCompatImageView createIconButton(String color, int res) {
        AppCompatImageView btn = new AppCompatImageView(getContext());
        int padding = DeviceCapabilities.dpToPx(4);

        btn.setId(View.generateViewId());
        if (res != 0) {
            btn.setImageResource(res);
        }

        btn.setColorFilter(resolveDarkColor(color));
        btn.setPadding(padding, padding, padding, padding);
        btn.setBackgroundResource(ResourceIds.controlButtonBackground);
        return btn;
    }

    /**
     * A negative alpha maps to 0.3 rather than 0, so it still draws a background. Values above 1
     * are capped at 1.
     */
    private float clampAlpha(float alpha) {
        if (alpha < 0f) return 0.3f;
        if (alpha > 1f) return 1f;
        return alpha;
    }

    /**
     * Falls back to #dddddd when DeviceUtils.parseColor returns null for the label.
     */
    private int resolveLightColor(String colorLabel) {
        Integer color = DeviceUtils.parseColor(colorLabel);
        return color != null ? color : Color.parseColor("#dddddd");
    }

    private int resolveDarkColor(String colorLabel) {
        Integer color = DeviceUtils.parseColor(colorLabel);
        return color != null ? color : Color.parseColor("#000000");
    }

    private void applyBackground(String color, float alpha) {
        GradientDrawable background = null;
        alpha = clampAlpha(alpha);

        // An alpha of exactly 0 skips drawing and clears the background through
        // setBackground(null).
        if (alpha > 0) {
            int bgColor = resolveLightColor(color);
            int fill = DeviceUtils.applyAlpha(bgColor, alpha);
            // The border is 0.5 more opaque than the fill, capped at 1: a fill of 0.3 gives a
            // stroke of 0.8, and a fill of 0.7 gives 1.0. The alpha variable is reused to hold the
            // stroke value.
            float strokeAlpha = alpha + 0.5f;
            if (strokeAlpha > 1f) {
                alpha = 1f;
            } else {
                alpha = strokeAlpha;
            }
            int stroke = DeviceUtils.applyAlpha(bgColor, alpha);
            background = new GradientDrawable();
            background.setColor(fill);
            background.setCornerRadius(DeviceCapabilities.dpToPx(10));
            background.setStroke(DeviceCapabilities.dpToPx(1), stroke);
        }
        setBackground(background);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The click lambdas capture listener and call it without a null check, so it must be non-null
     * by the time any button is clicked.
     */
    public void setup(String backgroundColor, float backgroundAlpha, String foregroundColor,
                      ControlCallback listener) {
        int sidePadding = DeviceCapabilities.dpToPx(8);
        setPadding(sidePadding, DeviceCapabilities.dpToPx(4), sidePadding, DeviceCapabilities.dpToPx(4));
        applyBackground(backgroundColor, backgroundAlpha);

        int iconSize = DeviceCapabilities.dpToPx(40);

        prevButton = createIconButton(foregroundColor, ResourceIds.iconPrevious);
        prevButton.setOnClickListener(v -> listener.onPrevious());
        addView(prevButton, new LayoutParams(iconSize, iconSize));

        playPauseButton = createIconButton(foregroundColor, 0);
        playPauseButton.setOnClickListener(v -> listener.onPlayPause());

        // Only the middle button has 6 dp side margins, which space it from its neighbours.
        LayoutParams params = new LayoutParams(iconSize, iconSize);
        params.setMargins(DeviceCapabilities.dpToPx(6), 0, DeviceCapabilities.dpToPx(6), 0);
        addView(playPauseButton, params);

        nextButton = createIconButton(foregroundColor, ResourceIds.iconNext);
        nextButton.setOnClickListener(v -> listener.onNext());
        addView(nextButton, new LayoutParams(iconSize, iconSize));
    }

    public void updateControls(boolean isPlaylist, boolean isPlaying) {
        int visibility = isPlaylist ? View.VISIBLE : View.GONE;

        // The null checks make this a no-op for any button that setup has not yet created.
        if (prevButton != null) {
            prevButton.setVisibility(visibility);
        }
        if (playPauseButton != null) {
            playPauseButton.setImageResource(isPlaying ? ResourceIds.iconPause : ResourceIds.iconPlay);
        }
        if (nextButton != null) {
            nextButton.setVisibility(visibility);
        }
    }

    public void showControls(boolean isPlaylist, boolean isPlaying) {
        updateControls(isPlaylist, isPlaying);
        setVisibility(View.VISIBLE);
    }
}
