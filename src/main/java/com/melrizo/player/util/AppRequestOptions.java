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

/**
 * The overrides only narrow return types so chained calls keep AppRequestOptions. Each cast
 * requires the superclass to return an instance of this class.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        // Copies another options object's settings into this type. AppRequestManager uses this to
        // convert plain RequestOptions.
        return (AppRequestOptions) super.apply(o);
    }

    @Override
    public AppRequestOptions e() {
        return (AppRequestOptions) super.e();
    }

    @Override
    public AppRequestOptions l() {
        return (AppRequestOptions) super.l();
    }

    @Override
    public AppRequestOptions downsample(@NonNull DownsampleStrategy a) {
        return (AppRequestOptions) super.downsample(a);
    }

    @Override
    public AppRequestOptions n(int a) {
        return (AppRequestOptions) super.n(a);
    }

    @Override
    public AppRequestOptions o(int a) {
        return (AppRequestOptions) super.o(a);
    }

    @Override
    public AppRequestOptions U() {
        return (AppRequestOptions) super.U();
    }

    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @Override
    public AppRequestOptions Y() {
        return (AppRequestOptions) super.Y();
    }

    @Override
    public AppRequestOptions Z() {
        return (AppRequestOptions) super.Z();
    }

    @Override
    public AppRequestOptions override(int width, int height) {
        // Chaining relies on the superclass returning this instance or a copy of the same class,
        // never a plain RequestOptions.
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions priority(@NonNull Priority a) {
        return (AppRequestOptions) super.priority(a);
    }

    @Override
    public AppRequestOptions clone() {
        // The cast relies on clone keeping the runtime class.
        return (AppRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public <T> AppRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // The generic parameter keeps option and value types paired. The result should be used,
        // not ignored.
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
        // The casts hold only while every options object this manager sees was created as
        // AppRequestOptions.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions m0(boolean value) {
        return (AppRequestOptions) super.m0(value);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions n0(@NonNull Transformation transformation) {
        return (AppRequestOptions) super.n0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public AppRequestOptions r0(boolean value) {
        return (AppRequestOptions) super.r0(value);
    }

}
