/*
 * Makes Glide hand out AppRequestBuilder. as() creates one for any resource class, and the
 * asBitmap, asDrawable and load wrappers cast what the superclass returns, relying on it building
 * requests through as(). Default options are stored as AppRequestOptions.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Other option types are copied onto a fresh AppRequestOptions through apply, so the
        // stored defaults always have that type. An AppRequestOptions is stored as given.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    @NonNull
    @Override
    public AppRequestBuilder as(@NonNull Class resourceClass) {
        return new AppRequestBuilder(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    @CheckResult
    public AppRequestBuilder asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    public AppRequestBuilder loadDrawable(@Nullable Drawable drawable) {
        return (AppRequestBuilder) super.load(drawable);
    }

    public AppRequestBuilder loadFile(@Nullable File file) {
        return (AppRequestBuilder) super.load(file);
    }

    public AppRequestBuilder loadResourceId(@DrawableRes @RawRes Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    public AppRequestBuilder loadAny(@Nullable Object object) {
        // Each load wrapper calls the matching superclass load overload; loadAny takes the Object
        // overload for any other model.
        return (AppRequestBuilder) super.load(object);
    }
}
