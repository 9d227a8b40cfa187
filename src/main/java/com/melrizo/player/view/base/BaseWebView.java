package com.melrizo.player.view.base;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView the player's web content runs in.
 */
public class BaseWebView extends WebView {
    public BaseWebView(Context context) {
        super(context);
    }
}
