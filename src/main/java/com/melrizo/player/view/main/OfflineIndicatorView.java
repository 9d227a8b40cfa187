/*
 * Shows the offline indicator layout, inflated once at construction and placed at its wrapped size
 * inside this frame.
 */
package com.melrizo.player.view.main;

import app.health.LayoutResources;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OfflineIndicatorView extends FrameLayout {
    public OfflineIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so it can be added with explicit wrap-content params.
        android.view.View view = inflater.inflate(LayoutResources.offlineIndicatorView, this, false);
        addView(view, new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
