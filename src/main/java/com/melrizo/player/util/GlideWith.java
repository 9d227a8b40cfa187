package com.melrizo.player.util;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Glide entry points typed as AppRequestManager. Each cast requires Glide to create
 * AppRequestManager instances, otherwise it throws ClassCastException.
 */
public abstract class GlideWith {
    public static AppRequestManager withContext(@NonNull Context ctx) {
        return (AppRequestManager) Glide.with(ctx);
    }

    public static AppRequestManager withView(@NonNull View v) {
        return (AppRequestManager) Glide.with(v);
    }

    public static AppRequestManager withFragment(@NonNull Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager withFragmentActivity(@NonNull FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
