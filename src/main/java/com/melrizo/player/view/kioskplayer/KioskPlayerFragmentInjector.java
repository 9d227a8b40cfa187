/*
 * Static setters that write each dependency into the matching package-private field of a
 * KioskPlayerFragment. KioskPlayerComponent calls all five in turn, and the fragment hands the
 * fields to its view-model factory in onCreate.
 */
package com.melrizo.player.view.kioskplayer;

import android.content.Context;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

/**
 * Abstract with only static members, so it cannot be instantiated directly.
 */
public abstract class KioskPlayerFragmentInjector {

    public static void injectContext(KioskPlayerFragment instance, Context context) {
        instance.context = context;
    }

    public static void injectAppDeps(KioskPlayerFragment instance, SchedulerProvider settings) {
        // The parameter named settings is stored into the appDeps field.
        instance.appDeps = settings;
    }

    public static void injectDeviceSource(KioskPlayerFragment instance, AutoUpdateRepository deviceSource) {
        instance.deviceSource = deviceSource;
    }

    public static void injectRequestProxy(KioskPlayerFragment instance, RequestProxy requestProxy) {
        instance.requestProxy = requestProxy;
    }

    public static void injectCacheDatabase(KioskPlayerFragment instance, CacheDatabase cacheDatabase) {
        instance.cacheDatabase = cacheDatabase;
    }

}
