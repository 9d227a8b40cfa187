/*
 * Keeps Glide request chains typed as AppRequestBuilder: each override calls the RequestBuilder
 * method and casts its result back to this class. The casts hold as long as the superclass returns
 * this builder or a clone of it, since cloning keeps the runtime class. The constructor is
 * package-private, and AppRequestManager.as is where builders are created. The raw types leave
 * resource-type checks to runtime.
 */
package com.melrizo.player.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class AppRequestBuilder extends RequestBuilder implements Cloneable {

    AppRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public AppRequestBuilder apply(@NonNull BaseRequestOptions requestOptions) {
        // Options applied here are merged over any that were set earlier in the chain.
        return (AppRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public AppRequestBuilder diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestBuilder decode(@NonNull Class clazz) {
        return (AppRequestBuilder) super.decode(clazz);
    }

    public AppRequestBuilder copy() {
        // A copy of this builder, like clone().
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder clone() {
        // A clone is a separate AppRequestBuilder, because Object.clone keeps the runtime class.
        // One configured builder can therefore serve as a template for several requests.
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder error(int value) {
        // Takes a resource id that is shown when the load fails; placeholder below takes one that
        // is shown while loading.
        return (AppRequestBuilder) super.error(value);
    }

    @Override
    public AppRequestBuilder placeholder(int value) {
        return (AppRequestBuilder) super.placeholder(value);
    }

    @Override
    public AppRequestBuilder downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        // Controls how the decoder scales the source image down toward the target size.
        return (AppRequestBuilder) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder addListener(@NonNull RequestListener listener) {
        // addListener adds to the listeners already set, whereas listener replaces them.
        return (AppRequestBuilder) super.addListener(listener);
    }

    @Override
    public AppRequestBuilder listener(@NonNull RequestListener listener) {
        return (AppRequestBuilder) super.listener(listener);
    }

    @Override
    public AppRequestBuilder load(Drawable drawable) {
        return (AppRequestBuilder) super.load(drawable);
    }

    @Override
    public AppRequestBuilder load(File file) {
        return (AppRequestBuilder) super.load(file);
    }

    @Override
    public AppRequestBuilder load(Integer integer) {
        return (AppRequestBuilder) super.load(integer);
    }

    @Override
    public AppRequestBuilder load(Object o) {
        // The catch-all load: the typed overloads above are chosen at compile time for their
        // argument types, and anything else lands here.
        return (AppRequestBuilder) super.load(o);
    }

    @Override
    public AppRequestBuilder optionalCenterCrop() {
        return (AppRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder optionalCenterInside() {
        return (AppRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder optionalCircleCrop() {
        return (AppRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder optionalFitCenter() {
        return (AppRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public AppRequestBuilder override(int width, int height) {
        // Fixes the target size in pixels instead of taking it from the view.
        return (AppRequestBuilder) super.override(width, height);
    }

    @Override
    public AppRequestBuilder priority(@NonNull Priority priority) {
        // Orders this request against the other requests waiting to load.
        return (AppRequestBuilder) super.priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder set(@NonNull Option option, @NonNull Object value) {
        // The result should be used, not ignored.
        return (AppRequestBuilder) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder signature(@NonNull Key key) {
        // The key becomes part of the cache key, so changing it forces a fresh load of the same
        // source.
        return (AppRequestBuilder) super.signature(key);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder skipMemoryCache(boolean value) {
        // true bypasses the in-memory cache for this request only.
        return (AppRequestBuilder) super.skipMemoryCache(value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder transform(@NonNull Transformation transformation) {
        return (AppRequestBuilder) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder useAnimationPool(boolean value) {
        return (AppRequestBuilder) super.useAnimationPool(value);
    }
}
