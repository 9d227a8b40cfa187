/*
 * Sets Glide's log level to 6 on the builder when Glide applies this module's options.
 */
package com.melrizo.player.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setLogLevel(6);
    }
}
