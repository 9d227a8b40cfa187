/*
 * Web slide fragment that gives WebSlideView its layout id, a newly built BaseWebView and extra
 * WebView settings. The settings turn geolocation off, allow mixed content, and enable both first-
 * and third-party cookies.
 */
package app.slide;

import android.webkit.WebView;

import app.health.LayoutResources;

import android.os.Bundle;
import android.view.View;

import com.melrizo.player.view.base.BaseWebView;
import com.melrizo.player.view.slide.data.AdvancedWebSlideData;

public class AdvancedWebSlideFragment extends WebSlideView<AdvancedWebSlideData, BaseWebView> {

    /**
     * The data, position and total go into the fragment arguments through createArguments, so they
     * are restored when the system recreates the fragment.
     */
    public static AdvancedWebSlideFragment newInstance(AdvancedWebSlideData data, int position, int total) {
        final AdvancedWebSlideFragment fragment = new AdvancedWebSlideFragment();
        fragment.setArguments(createArguments(data, position, total));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.webSlide;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected BaseWebView createWebView(View view) {
        return new BaseWebView(getContext());
    }

    @Override
    protected void styleWebView(WebView webView) {
        // The cast expects the WebView handed in to be the BaseWebView that createWebView built.
        BaseWebView wv = (BaseWebView) webView;
        // Base styling runs first, so the four settings below win over anything it sets.
        super.styleWebView(wv);
        wv.setGeolocationEnabled(false);
        wv.setMixedContentAllowed(true);
        wv.setCookiesEnabled(true);
        wv.setThirdPartyCookiesEnabled(true);
    }
}
