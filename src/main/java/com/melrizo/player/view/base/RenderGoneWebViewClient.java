/*
 * Handles a killed WebView renderer by logging the cause, counting the kill in the app config and
 * notifying the subclass.
 */
package com.melrizo.player.view.base;

import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;

public abstract class RenderGoneWebViewClient extends WebViewClient {
    public abstract void onWebProcessGone();

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // didCrash exists only from API 26, so older versions always log crash; on newer ones a
        // non-crash is logged as lmk.
        if (Build.VERSION.SDK_INT < 26 || detail.didCrash()) {
            AppLog.log(Tag.WEB, LogEvent.WEB_GONE, "reason", "crash");
        } else {
            AppLog.log(Tag.WEB, LogEvent.WEB_GONE, "reason", "lmk");
        }
        App.getInstance().appConfig.incWebViewKilled();
        onWebProcessGone();
        // Returning true keeps the app process alive after the renderer is lost.
        return true;
    }
}
