/*
 * Holds the settings for one web slide, copied once from the given Assets and DisplayData when the
 * object is built, along with the javascript, secretTwoFADecrypt and vimeoVideoWeb values that
 * subclasses pass in. Every field is final except background and supportBackground. The methods
 * answer questions from those captured values: what kind of web content the slide is, which link
 * to fetch, how long it runs, and whether its background is transparent. The display URL, shot key
 * and validity checks are handed to DashboardAssets, which reads the raw assets instead of the
 * copied fields.
 */
package com.melrizo.player.view.slide.data;

import android.text.TextUtils;

import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DeviceBackground;
import com.melrizo.player.vo.DisplayData;

import dashboard.DashboardAssets;

public abstract class WebSlideData extends SlideData {
    public final String webLink;
    public final String webType;
    public final String appType;
    public final String embedLink;
    public final boolean requestDesktopSite;
    public final boolean newRequestDesktopSite;
    public final String requireUserTouch;
    public final boolean newWebView;
    public final int refreshInterval;
    public final String javascript;
    public final int javascriptMaxRetries;
    public final boolean transparent;
    public final boolean disable3rdPartyCookies;
    public final boolean signatureRequired;
    public final boolean messagingRequired;
    public final boolean lifecycleRequired;
    public final String secretTwoFADecrypt;
    public final String vimeoVideoWeb;
    public final String scale;
    public final String assetId;

    public boolean supportBackground;
    public DeviceBackground background;
    private final long durationMillis;

    /**
     * Reads background through the inherited displayData field, while supportBackground and scale
     * come from the displayData parameter. The three trailing values come only from the caller,
     * because assets does not supply them.
     */
    protected WebSlideData(DisplayData displayData, Assets assets, String javascriptRun, String secretTwoFADecrypt, String vimeoVideoWeb) {
        super(displayData, assets);

        webLink = assets.webLink;
        embedLink = assets.embedLink;
        appType = assets.getAppType();
        webType = assets.webType;
        requestDesktopSite = assets.requestDesktopSite;
        newRequestDesktopSite = assets.newRequestDesktopSite;
        requireUserTouch = DeviceCapabilities.getRequireUserGesture(assets);
        newWebView = assets.newWebView;
        refreshInterval = assets.refreshInterval;
        background = this.displayData.background;
        supportBackground = displayData.isSupportBackground;
        // The duration is captured once, so later changes to assets do not affect
        // getDurationMillis.
        durationMillis = assets.getMiliDuration();
        this.javascript = javascriptRun;
        this.javascriptMaxRetries = assets.javascriptMaxRetries;
        this.transparent = assets.transparent;
        this.disable3rdPartyCookies = assets.disable3rdPartyCookies;
        this.signatureRequired = assets.signatureRequired;
        this.assetId = assets._id;
        this.messagingRequired = assets.messagingRequired;
        this.lifecycleRequired = assets.lifecycleRequired;
        this.secretTwoFADecrypt = secretTwoFADecrypt;
        this.vimeoVideoWeb = vimeoVideoWeb;
        this.scale = displayData.scale;
    }

    @Override
    protected long getDurationMillis() {
        return durationMillis;
    }

    @Override
    public String getFetchInfo() {
        return webLink;
    }

    public boolean isScreenShare() {
        // Calling equals on the constant's name means a null appType gives false instead of
        // throwing.
        return AppType.SCREEN_SHARE.getName().equals(appType);
    }

    public boolean isCanvas() {
        return AppType.CANVAS.getName().equals(appType);
    }

    public boolean isAdvancedWebsite() {
        // Requires webType to be exactly "website", and appType to be empty or "advancedWebView".
        // For example, "website" with a null appType gives true, while "Website" gives false
        // because the match is case-sensitive.
        return "website".equals(webType) && (TextUtils.isEmpty(appType) || "advancedWebView".equals(appType));
    }

    public boolean isValid() { return DashboardAssets.isValid(assets); }

    /**
     * Unlike the other checks, this one reads assets.webType directly and ignores case, so "Vimeo"
     * and "VIMEO" both match.
     */
    public boolean isVimeo() { return "vimeo".equalsIgnoreCase(assets.webType); }

    @Override
    public String toString() {
        // Leaves out transparent, scale, assetId and the background fields.
        return "WebSlideData{" +
                ", type='" + assets.type + '\'' +
                ", appType='" + appType + '\'' +
                ", webType='" + webType + '\'' +
                ", webLink='" + webLink + '\'' +
                ", embedLink='" + embedLink + '\'' +
                ", requestDesktopSite=" + requestDesktopSite +
                ", newRequestDesktopSite=" + newRequestDesktopSite +
                ", iRequireUserTouch='" + requireUserTouch + '\'' +
                ", newWebView=" + newWebView +
                ", refreshInterval=" + refreshInterval +
                ", javascriptRun='" + javascript + '\'' +
                ", javascriptMaxRetries=" + javascriptMaxRetries +
                ", disable3rdPartyCookies=" + disable3rdPartyCookies +
                ", signatureRequired=" + signatureRequired +
                ", messagingRequired=" + messagingRequired +
                ", lifecycleRequired=" + lifecycleRequired +
                ", secretTwoFADecrypt='" + secretTwoFADecrypt + '\'' +
                ", vimeoVideoWeb='" + vimeoVideoWeb + '\'' +
                '}';
    }

    /**
     * The URL is resolved from the raw assets, not from webLink or embedLink.
     */
    public String getDisplayUrl() { return DashboardAssets.getDisplayUrl(assets); }

    /** The key this dashboard's shots are stored under. */
    public String getShotKey() { return DashboardAssets.getDashboardId(assets); }

    /** The page's refresh interval in ms (refreshInterval is in seconds). */
    public long getUpdateIntervalMs() { return refreshInterval * 1000L; }

    /**
     * True if the asset's own flag is set or the display background reports transparency. A null
     * background counts as not transparent.
     */
    public boolean isBackgroundTransparent() { return transparent || (background != null && background.isTransparent()); }
}
