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

/**
 * Raw RequestBuilder, so the resource type is not checked at compile time. Every override narrows
 * the return type so chains stay typed as AppRequestBuilder.
 */
public class AppRequestBuilder extends RequestBuilder implements Cloneable {

    /**
     * Package-private; instances come from AppRequestManager.as.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public AppRequestBuilder apply(@NonNull BaseRequestOptions<?> requestOptions) {
        return (AppRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public AppRequestBuilder diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestBuilder decode(@NonNull Class<?> clazz) {
        return (AppRequestBuilder) super.decode(clazz);
    }

    public AppRequestBuilder copy() {
        // Public name for g(). The cast requires g() to return an instance of this class.
        return (AppRequestBuilder) super.g();
    }

    @Override
    public AppRequestBuilder clone() {
        // The cast relies on clone keeping the runtime class, so a copy is still an
        // AppRequestBuilder.
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder n(int value) {
        return (AppRequestBuilder) super.n(value);
    }

    @Override
    public AppRequestBuilder o(int value) {
        return (AppRequestBuilder) super.o(value);
    }

    @Override
    public AppRequestBuilder downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder) super.downsample(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder s0(@NonNull RequestListener listener) {
        return (AppRequestBuilder) super.s0(listener);
    }

    @Override
    public AppRequestBuilder G0(@NonNull RequestListener listener) {
        return (AppRequestBuilder) super.G0(listener);
    }

    /**
     * The load overloads keep the builder type, so options can still be chained after the model is
     * set.
     */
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
        // Takes any model not matched by the typed overloads.
        return (AppRequestBuilder) super.load(o);
    }

    @Override
    public AppRequestBuilder U() {
        return (AppRequestBuilder) super.U();
    }

    @Override
    public AppRequestBuilder V() {
        return (AppRequestBuilder) super.V();
    }

    @Override
    public AppRequestBuilder Y() {
        return (AppRequestBuilder) super.Y();
    }

    @Override
    public AppRequestBuilder Z() {
        return (AppRequestBuilder) super.Z();
    }

    @Override
    public AppRequestBuilder override(int width, int height) {
        return (AppRequestBuilder) super.override(width, height);
    }

    @Override
    public AppRequestBuilder priority(@NonNull Priority priority) {
        return (AppRequestBuilder) super.priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <T> AppRequestBuilder set(@NonNull Option<T> option, @NonNull T value) {
        // The generic parameter keeps option and value types paired. The result should be used,
        // not ignored.
        return (AppRequestBuilder) super.set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder signature(@NonNull Key key) {
        // Like the other overrides, this requires the superclass to return this builder or a copy
        // of the same class.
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
    public AppRequestBuilder m0(boolean value) {
        return (AppRequestBuilder) super.m0(value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder n0(@NonNull Transformation transformation) {
        return (AppRequestBuilder) super.n0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestBuilder r0(boolean value) {
        return (AppRequestBuilder) super.r0(value);
    }
}
