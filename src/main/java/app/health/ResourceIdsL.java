/*
 * Holds resource IDs in two styles: thirty-four literal ints that are static but not final, and
 * twenty-six final fields copied from R.drawable. Any code can reassign the literal fields, and
 * their values are fixed in source. The final fields take whatever values R is generated with, so
 * only they follow changes to the resource set.
 */
package app.health;

import com.melrizo.player.R;

/** 리소스 ID 상수 */
public abstract class ResourceIdsL {
    /**
     * The eight lettered fields, resIdLA to resIdLH, ascend and are declared first, yet each holds
     * a larger value than every numbered field below.
     */
    public static int resIdLA = 2131231198;
    public static int resIdLB = 2131231207;
    public static int resIdLC = 2131231208;
    public static int resIdLD = 2131231312;
    public static int resIdLE = 2131231316;
    public static int resIdLF = 2131231320;
    public static int resIdLG = 2131231321;
    public static int resIdLH = 2131231324;
    /**
     * resIdL0 to resIdL25 ascend; the values are contiguous from resIdL5 to resIdL21 and spaced
     * apart elsewhere.
     */
    public static int resIdL0 = 2131230846;
    public static int resIdL1 = 2131230972;
    public static int resIdL2 = 2131230976;
    public static int resIdL3 = 2131230989;
    public static int resIdL4 = 2131230993;
    public static int resIdL5 = 2131231173;
    public static int resIdL6 = 2131231174;
    public static int resIdL7 = 2131231175;
    public static int resIdL8 = 2131231176;
    public static int resIdL9 = 2131231177;
    public static int resIdL10 = 2131231178;
    public static int resIdL11 = 2131231179;
    public static int resIdL12 = 2131231180;
    public static int resIdL13 = 2131231181;
    public static int resIdL14 = 2131231182;
    public static int resIdL15 = 2131231183;
    public static int resIdL16 = 2131231184;
    public static int resIdL17 = 2131231185;
    public static int resIdL18 = 2131231186;
    public static int resIdL19 = 2131231187;
    public static int resIdL20 = 2131231188;
    public static int resIdL21 = 2131231189;
    public static int resIdL22 = 2131231191;
    public static int resIdL23 = 2131231192;
    public static int resIdL24 = 2131231193;
    public static int resIdL25 = 2131231194;
    /**
     * Twelve of these names turn R's snake_case into camelCase, while the fourteen navigation
     * fields keep R's names unchanged, so lookups must use each field name exactly as written
     * here.
     */
    public static final int powerByDefault = R.drawable.power_by_default;
    public static final int nav_button_background = R.drawable.nav_button_background;
    public static final int ic_nav_left = R.drawable.ic_nav_left;
    public static final int ic_nav_left_solid = R.drawable.ic_nav_left_solid;
    public static final int ic_nav_right = R.drawable.ic_nav_right;
    public static final int ic_nav_right_solid = R.drawable.ic_nav_right_solid;
    public static final int ic_nav_center = R.drawable.ic_nav_center;
    public static final int ic_nav_center_solid = R.drawable.ic_nav_center_solid;
    public static final int ic_nav_center_app = R.drawable.ic_nav_center_app;
    public static final int ic_nav_center_app_solid = R.drawable.ic_nav_center_app_solid;
    public static final int ic_nav_center_app_round = R.drawable.ic_nav_center_app_round;
    public static final int ic_nav_back = R.drawable.ic_nav_back;
    public static final int ic_nav_back_solid = R.drawable.ic_nav_back_solid;
    public static final int ic_nav_home = R.drawable.ic_nav_home;
    public static final int ic_nav_home_solid = R.drawable.ic_nav_home_solid;
    public static final int iconBackground = R.drawable.icon_background;
    public static final int firstItemIcon = R.drawable.first_item_icon;
    public static final int secondItemIcon = R.drawable.second_item_icon;
    public static final int autoStartIcon = R.drawable.auto_start_icon;
    public static final int rotationIcon = R.drawable.rotation_icon;
    public static final int pairedOnlyIcon = R.drawable.paired_only_icon;
    public static final int alarmIcon = R.drawable.alarm_icon;
    public static final int debugModeIcon = R.drawable.debug_mode_icon;
    public static final int headerBackground = R.drawable.header_background;
    public static final int noNetwork = R.drawable.no_network;
    public static final int touchIconDefault = R.drawable.touch_icon_default;
}
