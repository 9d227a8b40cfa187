/*
 * Every entry point reduces its argument to a Context and calls the synchronized get. get builds
 * the single AppRequestManager on first use and returns that same instance to every later caller,
 * whatever context they pass. Its lifecycle starts each listener as soon as it is added and never
 * stops one, and its tree node reports no descendants.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * Glide entry points typed as AppRequestManager. Without Glide's generated module, Glide.with
 * gives a plain RequestManager, so one AppRequestManager bound to the application's lifetime
 * serves every caller.
 */
public abstract class GlideWith {
    private static AppRequestManager manager;

    /**
     * Synchronized so that two concurrent first calls cannot build two managers.
     */
    private static synchronized AppRequestManager get(@NonNull Context ctx) {
        if (manager == null) {
            // Only the application context is kept, so the shared manager holds no reference to an
            // activity or view.
            Context app = ctx.getApplicationContext();
            Lifecycle lifecycle = new Lifecycle() {
                @Override
                public void addListener(@NonNull LifecycleListener listener) {
                    listener.onStart();
                }

                @Override
                public void removeListener(@NonNull LifecycleListener listener) {
                }
            };
            RequestManagerTreeNode treeNode = new RequestManagerTreeNode() {
                @NonNull
                @Override
                public Set<RequestManager> getDescendants() {
                    return Collections.emptySet();
                }
            };
            manager = new AppRequestManager(Glide.get(app), lifecycle, treeNode, app);
        }
        return manager;
    }

    public static AppRequestManager withContext(@NonNull Context ctx) {
        return get(ctx);
    }

    public static AppRequestManager withView(@NonNull View v) {
        return get(v.getContext());
    }

    public static AppRequestManager withFragment(@NonNull Fragment fragment) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return get(fragment.requireContext());
    }

    public static AppRequestManager withFragmentActivity(@NonNull FragmentActivity activity) {
        return get(activity);
    }
}
