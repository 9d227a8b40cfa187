package app.youtube;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's YouTube options: whether YouTube assets may play in the native player (from cached
 * files or resolved streams) and whether videos are kept in the local cache. Both are off unless
 * set in the "youtube" preferences.
 */
public class YoutubeSettings {
    public final boolean nativeEnabled;
    public final boolean cacheEnabled;

    public YoutubeSettings(boolean nativeEnabled, boolean cacheEnabled) {
        this.nativeEnabled = nativeEnabled;
        this.cacheEnabled = cacheEnabled;
    }

    public static YoutubeSettings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("youtube", Context.MODE_PRIVATE);
        return new YoutubeSettings(prefs.getBoolean("native_enabled", false),
                prefs.getBoolean("cache_enabled", false));
    }
}
