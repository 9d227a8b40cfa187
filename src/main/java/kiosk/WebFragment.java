/*
 * Shows one URL from the arguments in a WebView built in onViewCreated and released in
 * onDestroyView or when its render process dies. When the experimental web view flag is on, a
 * JavaScript bridge named Android is installed and window.print is redirected to it after each
 * page load, so printing goes to MainActivity. Full-screen custom views from the page are layered
 * over the WebView in a black container, one at a time. A parent KioskPlayerFragment is told of
 * history changes and drives pause, resume and reload through applyVisibility.
 */
package kiosk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import com.melrizo.player.util.DeviceCapabilities;

import app.main.di.AnalyticsSink;

import app.health.LayoutResources;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melrizo.player.App;
import com.melrizo.player.view.base.RenderGoneWebViewClient;
import com.melrizo.player.view.base.BaseWebView;
import com.melrizo.player.view.base.PermissionWebChromeClient;
import com.melrizo.player.view.kioskplayer.KioskPlayerFragment;
import com.melrizo.player.view.main.MainActivity;

import app.databinding.FragmentKioksWebLinkBinding;

public class WebFragment extends Fragment {
  private FragmentKioksWebLinkBinding binding;
  /**
   * Null before setupWebView and after destroyWebView, so getWebView can return null.
   */
  private WebView webView;

  private String url;
  private boolean javascriptEnabled;

  /**
   * These three are set together in onShowCustomView and cleared together in removeCustomView; a
   * non-null customView means one is showing.
   */
  private View customView;
  private FrameLayout customViewContainer;
  private WebChromeClient.CustomViewCallback customViewCallback;

  private void removeCustomView() {
    // Returns at once when nothing is showing, so destroyWebView and applyVisibility can call it
    // whatever the state.
    if (customView == null) return;

    if (customViewContainer != null) {
      customViewContainer.removeView(customView);
      if (binding != null) {
        binding.container.removeView(customViewContainer);
      }
      customViewContainer = null;
    }
    customView = null;
    if (customViewCallback != null) {
      try {
        // The page is told last, after the views are gone. An exception from the callback is
        // ignored and the reference is still cleared.
        customViewCallback.onCustomViewHidden();
      } catch (Exception ignore) {
      }
      customViewCallback = null;
    }
  }

  public static WebFragment newInstance(String url) {
    Bundle args = new Bundle();
    args.putString("LINK_KEY", url);
    WebFragment fragment = new WebFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private void setupWebView() {
    if (getContext() == null) {
      return;
    }
    webView = new BaseWebView(getContext());

    if (javascriptEnabled) {
      // Registered before loadUrl, so the first page can already reach the bridge.
      webView.addJavascriptInterface(new PrintBridge(), "Android");
    }

    webView.setWebViewClient(new RenderGoneWebViewClient() {
      @Override
      public void onWebProcessGone() {
        // Released with audio killed; nothing here builds a new WebView afterwards.
        destroyWebView(true);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Fragment parent = getParentFragment();
        if (parent instanceof KioskPlayerFragment) {
          ((KioskPlayerFragment) parent).onNavigationChanged();
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (webView != null && javascriptEnabled) {
          // Injected again after every page finishes, because each new page has its own
          // window.print.
          injectPrintScript();
        }
      }
    });

    webView.setWebChromeClient(new PermissionWebChromeClient() {

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Requests are handled only under MainActivity; with any other host, or after release,
        // this method does nothing with them.
        if (webView != null) {
          FragmentActivity activity = getActivity();
          if (activity instanceof MainActivity)
            handlePermissionRequest((MainActivity) activity, request);
        }
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
          // Only one custom view at a time. A second request, or one with no binding or context,
          // is refused at once through the callback.
          callback.onCustomViewHidden();
          return;
        }
        if (binding == null || getContext() == null) {
          callback.onCustomViewHidden();
          return;
        }
        customView = view;
        customViewCallback = callback;
        customViewContainer = new FrameLayout(getContext());
        customViewContainer.setBackgroundColor(Color.BLACK);
        customViewContainer.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added after the WebView, so it draws above it in the same container.
        binding.container.addView(customViewContainer, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      }

      @Override
      public void onHideCustomView() {
        removeCustomView();
      }
    });
    binding.container.addView(webView, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    webView.loadUrl(url);
    // Paired with onWebViewDestroyed in destroyWebView.
    App.getInstance().networkClient.onWebViewCreated();
  }

  private void destroyWebView(boolean killAudio) {
    removeCustomView();
    if (webView != null) {
      WebView w = webView;
      // Cleared before release, so callbacks arriving during or after it see null and skip.
      webView = null;
      AnalyticsSink.releaseWebView(w, killAudio);
      App.getInstance().networkClient.onWebViewDestroyed();
    }
  }

  private void injectPrintScript() {
    if (webView != null) {
      // Replaces window.print with a call to the bridge's print method.
      webView.evaluateJavascript("javascript:(function() {window.print = function() { Android.print(); };})()", null);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A normal teardown releases with killAudio false, unlike the render-process case.
    destroyWebView(false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupWebView();
  }

  public WebView getWebView() {
    return webView;
  }

  public void applyVisibility(boolean paused, boolean reload) {
    if (webView != null) {
      // A showing custom view is dropped on pause or reload but kept on a plain resume.
      if (paused || reload) removeCustomView();
      if (paused) {
        webView.onPause();
      } else {
        webView.onResume();
        if (reload) {
          webView.clearHistory();
          // Reload goes back to the argument URL, not the current page.
          webView.loadUrl(url);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    url = requireArguments().getString("LINK_KEY");
    // Read once per creation; it gates both the bridge and the print script injection.
    javascriptEnabled = App.getInstance().featureFlags.isWebviewExperimental();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.binding = DataBindingUtil.inflate(inflater, LayoutResources.fragmentKioksWebLink, container, false);
    binding.setLifecycleOwner(this.getViewLifecycleOwner());
    return binding.getRoot();
  }

  /**
   * JavaScript calls print on a WebView background thread, so print hands printWebView to
   * DeviceCapabilities.postToMain instead of touching views there.
   */
  private class PrintBridge {
    private void printWebView() {
      FragmentActivity activity = getActivity();
      // The host and webView are checked again when this runs, since the WebView may have been
      // released after the post.
      if (activity instanceof MainActivity && webView != null) {
        ((MainActivity) activity).printWebView(webView);
      }
    }

    @JavascriptInterface
    public void print() {
      DeviceCapabilities.postToMain(this::printWebView);
    }
  }

}
