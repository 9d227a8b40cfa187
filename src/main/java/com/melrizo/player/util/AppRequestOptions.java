/*
 * Glide request options whose chainable methods return AppRequestOptions; each override calls the
 * superclass and casts its result. AppRequestManager.setRequestOptions stores this type, copying
 * any other options onto a new instance through apply. The casts depend on the superclass
 * returning this object or a clone of it, which keeps the runtime class.
 */
package com.melrizo.player.util;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        // Copies the settings made on the given options over this one's, and settings it leaves
        // unset stay as they are.
        return (AppRequestOptions) super.apply(o);
    }

    @Override
    public AppRequestOptions centerCrop() {
        // centerCrop always applies the crop. optionalCenterCrop below is ignored, rather than
        // failing, for resource types that have no matching transformation.
        return (AppRequestOptions) super.centerCrop();
    }

    @Override
    public AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    @Override
    public AppRequestOptions downsample(@NonNull DownsampleStrategy a) {
        return (AppRequestOptions) super.downsample(a);
    }

    @Override
    public AppRequestOptions error(int a) {
        // error and placeholder take drawable resource ids, for the failed state and the loading
        // state.
        return (AppRequestOptions) super.error(a);
    }

    @Override
    public AppRequestOptions placeholder(int a) {
        return (AppRequestOptions) super.placeholder(a);
    }

    @Override
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @Override
    public AppRequestOptions override(int width, int height) {
        // Pins the decode size to width by height pixels instead of using the target's size.
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions priority(@NonNull Priority a) {
        return (AppRequestOptions) super.priority(a);
    }

    @Override
    public AppRequestOptions clone() {
        // Returns a separate copy, so later changes to one do not affect the other.
        return (AppRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public <T> AppRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value's type to the option's type at compile time.
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions decode(@NonNull Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions signature(@NonNull Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses which forms of the resource, source or transformed, are written to the disk
        // cache.
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions skipMemoryCache(boolean value) {
        return (AppRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions transform(@NonNull Transformation transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions useAnimationPool(boolean value) {
        return (AppRequestOptions) super.useAnimationPool(value);
    }

}
