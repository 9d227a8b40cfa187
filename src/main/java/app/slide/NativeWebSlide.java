/*
 * Shows web content in a platform WebView slide, built on the WebSlideView base with its own
 * layout. The WebView is constructed in code from the fragment context instead of being looked up
 * in the layout. The base styling is kept and extended so the view accepts third-party cookies and
 * loads mixed content in compatibility mode.
 */
package app.slide;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.health.LayoutResources;

import com.melrizo.player.view.slide.data.NativeWebSlideData;

public class NativeWebSlide extends WebSlideView<NativeWebSlideData, WebView> {
    /**
     * Packs the slide data and both indexes into the fragment arguments.
     */
    public static NativeWebSlide newInstance(NativeWebSlideData slideData, int xmlPlaylistIndex, int slideIndex) {
        NativeWebSlide i = new NativeWebSlide();
        Bundle args = SlideFragment.createArguments(slideData, xmlPlaylistIndex, slideIndex);
        i.setArguments(args);
        return i;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.native_web_slide;
    }

    @Override
    protected WebView createWebView(View view) {
        return new WebView(getContext());
    }

    @Override
    protected void styleWebView(WebView webView) {
        super.styleWebView(webView);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); // allow third-party cookies
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }
}
