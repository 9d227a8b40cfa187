/*
 * Lists the kinds of app, each holding the string used for it in data, read through getName; the
 * strings mix case styles (e.g. "countDown", "simplecalendar"), so a case-sensitive match needs
 * them exactly as written.
 */
package com.melrizo.player.vo;

import java.util.Collections;

import java.util.EnumSet;
import java.util.Set;

public enum AppType {
    WEBSITE("website"),
    GOOGLE_SLIDES("google-slides"),
    TWITTER("twitter"),
    INSTAGRAM("instagram"),
    WEATHER("weather"),
    NEWS("news"),
    RSS("rss"),
    QR("qr"),
    REVIEW("review"),
    /**
     * YELP_REVIEWS and YELP share "yelp"; a lookup scanning values() in order and stopping at the
     * first match returns YELP_REVIEWS, as it is declared first.
     */
    YELP_REVIEWS("yelp"),
    FACEBOOK("facebook"),
    CNN("cnn"),
    ESPN("espn"),
    TECHCRUNCH("techcrunch"),
    NOTICE_BOARD("noticeBoard"),
    SIMPLE_CALENDAR("simplecalendar"),
    COUNT_DOWN("countDown"),
    COUNT_UP("countUp"),
    DATA_SOURCE("datasource"),
    TABLE_TEMPLATE("tableTemplate"),
    SCROLLING_WEB("scrollingWeb"),
    WEB_SCRIPTING("scriptingAbility"),
    ZOOM_MEETING("zoomMeeting"),
    MS_MEETING("MSMeeting"),
    POWERBI("microsoft-bi"),
    TABLEAU("tableau"),
    GOOGLE_DATA_STUDIO("google-data-studio"),
    FACEBOOK_LIVE("facebookStreaming"),
    FACEBOOK_VIDEO("facebookVideo"),
    GOOGLE_TRAFFIC("googleTrafic"),
    TWITCH("twitch"),
    GOOGLE_DOCS("googleDocs"),
    TAGGBOX("taggbox"),
    GOOGLE_SHEETS("googleSheets"),
    FACEBOOK_RECOMMENDATION("facebookRecommendation"),
    YELP("yelp"),
    SCREEN_CAPTURE("screenCaptureApp"),
    VIDEO_STREAMING("videoStreaming"),
    RTSP_STREAM("RTSPStream"),
    SCREEN_SHARE("screenShare"),
    CANVAS("canvas"),
    LOCAL_DRIVE("localDrive");

    /**
     * Only POWERBI is in the set; the unmodifiable wrapper makes add or remove throw
     * UnsupportedOperationException.
     */
    public static final Set<AppType> DASHBOARD_APP_TYPES = Collections.unmodifiableSet(EnumSet.of(
            POWERBI));

    private String mName;

    AppType(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Each constant is a single shared instance, so this changes the name for every user of that
     * constant in the process.
     */
    public void setName(final String name) {
        mName = name;
    }
}
