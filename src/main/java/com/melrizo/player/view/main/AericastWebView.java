/*
 * Hosts one WebView, built when first needed, that loads a page and lets that page ask the host
 * for a synthetic tap. loadUrl creates the view on first use. After each page finishes, the client
 * injects window.sendMessageToHost, which calls the bridge registered as "Android". The bridge
 * moves the work onto the main thread and, for an ASK_TOUCH command, taps the centre of the view.
 * mWebView is the shared state: destroy or a lost renderer sets it to null, each callback checks
 * it, and the next loadUrl builds a fresh view.
 */
package com.melrizo.player.view.main;

import app.main.di.AnalyticsSink;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.view.base.RenderGoneWebViewClient;

import org.json.JSONObject;

import org.json.JSONException;

public class AericastWebView extends FrameLayout {
    private WebView mWebView;

    public AericastWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void releaseWebView(boolean synchronously) {
        // The field is cleared before the view is handed to AnalyticsSink.destroyWebView, so
        // callbacks that arrive during teardown see null and do nothing.
        if (mWebView != null) {
            WebView webView = mWebView;
            mWebView = null;
            AnalyticsSink.destroyWebView(webView, synchronously);
        }
    }

    private WebView createWebView() {
        WebView webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // 2 is View.OVER_SCROLL_NEVER.
        webView.setOverScrollMode(2);
        webView.setWebViewClient(new ReadyWebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "Android");
        DeviceUtils.setupView(webView, true);
        if (Build.VERSION.SDK_INT >= 26) {
            // Priority 1 is RENDERER_PRIORITY_BOUND, and it is waived while the view is not
            // visible; the call exists only from API 26.
            webView.setRendererPriorityPolicy(1, true);
        }
        return webView;
    }

    private class ReadyWebViewClient extends RenderGoneWebViewClient {
        private ReadyWebViewClient() {
        }

        @Override // com.melrizo.player.view.base.RenderGoneWebViewClient
        public void onWebProcessGone() {
            // A WebView whose renderer has died cannot be reused, so it is dropped at once and the
            // next loadUrl creates a replacement.
            AericastWebView.this.releaseWebView(true);
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView webView, String str) {
            // Each page load wipes page globals, so the bridge function is defined again after
            // every finished page; this is skipped if the view was released in the meantime.
            if (AericastWebView.this.mWebView != null) {
                injectMessageBridge();
            }
        }

        private void injectMessageBridge() {
            AericastWebView.this.mWebView.evaluateJavascript("javascript:(function() {window.sendMessageToHost = function (msg) {\nAndroid.receiveMessage(msg);\n};})()", null);
        }
    }

    private class JsBridge {
        private JsBridge() {
        }

        @JavascriptInterface
        public void receiveMessage(final String msg) {
            // JavascriptInterface methods run on a WebView background thread, so the view is only
            // touched after the message is posted on.
            DeviceCapabilities.postToMain(() -> handleMessage(msg));
        }

        private void handleMessage(String msg) {
            if (AericastWebView.this.mWebView != null) {
                try {
                    JSONObject jsonMap = new JSONObject(msg);
                    String event = jsonMap.optString("event");
                    JSONObject data = jsonMap.optJSONObject("data");
                    // Only a message shaped like
                    // {"event":"sendDataToPlayer","data":{"command":"ASK_TOUCH"}} triggers a tap.
                    // Other messages are ignored, and malformed JSON is only logged.
                    if (data != null && "sendDataToPlayer".equals(event) && "ASK_TOUCH".equals(data.optString("command"))) {
                        sendTapTo(AericastWebView.this.mWebView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendTapTo(View window) {
        window.requestFocus();
        long uptimeMillis = SystemClock.uptimeMillis();
        // The down and up events share one down time, and the up is stamped 100 ms later.
        long upTime = SystemClock.uptimeMillis() + 100;
        // Both events land at the centre of the view, for example 960,540 on a 1920x1080 view;
        // actions 0 and 1 are ACTION_DOWN and ACTION_UP.
        float width = window.getWidth() / 2.0f;
        float height = window.getHeight() / 2.0f;
        MotionEvent downEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, width, height, 0);
        MotionEvent upEvent = MotionEvent.obtain(uptimeMillis, upTime, 1, width, height, 0);
        window.dispatchTouchEvent(downEvent);
        window.dispatchTouchEvent(upEvent);
    }

    public void destroy() {
        releaseWebView(false);
    }

    public void loadUrl(String url) {
        // The view is created and attached only once; later calls reuse it until destroy or
        // renderer loss clears the field.
        if (mWebView == null) {
            mWebView = createWebView();
            addView(mWebView);
        }
        mWebView.loadUrl(url);
    }
}
