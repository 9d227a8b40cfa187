package dashboard;

import android.text.TextUtils;

import com.melrizo.player.vo.AppType;
import com.melrizo.player.vo.Assets;

/**
 * Which web assets are business dashboards (Power BI, Tableau, Google Data Studio), whose
 * rendered frames are kept as shots and shown while the live page loads.
 */
public final class DashboardAssets {
    private DashboardAssets() {}

    public static boolean isDashboard(Assets assets) {
        if (assets == null || !"web".equals(assets.type)) return false;
        String appType = assets.getAppType();
        return AppType.POWERBI.getName().equals(appType)
                || AppType.TABLEAU.getName().equals(appType)
                || AppType.GOOGLE_DATA_STUDIO.getName().equals(appType);
    }

    /** A dashboard with an address to show. */
    public static boolean isValid(Assets assets) {
        return isDashboard(assets) && !TextUtils.isEmpty(getDisplayUrl(assets));
    }

    public static String getDisplayUrl(Assets assets) {
        return assets == null ? null : assets.webLink;
    }

    /** The key its shots are stored under. */
    public static String getDashboardId(Assets assets) {
        return assets == null ? null : assets._id;
    }
}
