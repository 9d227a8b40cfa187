/*
 * Holds integer resource identifiers in static fields: thirty string ids given as literal numbers
 * and seven final fields taken from the player's generated R class for drawables and booleans.
 */
package app.resources;

public abstract class ResourceIds {
    /**
     * These string ids are not final, so code can reassign them at run time and every reader sees
     * the change; being non-final, they are also not compile-time constants and cannot serve as
     * switch case labels.
     */
    public static int stringId01 = 2131886225;
    public static int stringId02 = 2131886226;
    public static int stringId03 = 2131886229;
    public static int stringId04 = 2131886230;
    public static int stringId05 = 2131886231;
    public static int stringId06 = 2131886235;
    public static int stringId07 = 2131886236;
    public static int stringId08 = 2131886237;
    public static int stringId09 = 2131886239;
    public static int stringId10 = 2131886240;
    public static int stringId11 = 2131886241;
    public static int stringId12 = 2131886245;
    public static int stringId13 = 2131886246;
    public static int stringId14 = 2131886247;
    public static int stringId15 = 2131886260;
    public static int stringId16 = 2131886261;
    public static int stringId17 = 2131886262;
    public static int stringId18 = 2131886263;
    public static int stringId19 = 2131886264;
    public static int stringId20 = 2131886265;
    public static int stringId21 = 2131886266;
    public static int stringId22 = 2131886267;
    public static int stringId23 = 2131886268;
    public static int stringId24 = 2131886269;
    public static int stringId25 = 2131886270;
    public static int stringId26 = 2131886273;
    public static int stringId27 = 2131886274, stringId28 = 2131886275, stringId29 = 2131886276, stringId30 = 2131886277;
    /**
     * The remaining fields are final and take their values from the generated R class rather than
     * from literals.
     */
    public static final int controlButtonBackground = com.melrizo.player.R.drawable.control_button_background;
    public static final int iconPrevious = com.melrizo.player.R.drawable.icon_previous;
    public static final int iconNext = com.melrizo.player.R.drawable.icon_next;
    public static final int iconPlay = com.melrizo.player.R.drawable.icon_play;
    public static final int iconPause = com.melrizo.player.R.drawable.icon_pause;
    /**
     * These two are ids of boolean resources, not boolean values; the value itself must be read
     * through the resource system.
     */
    public static final int useAericast = com.melrizo.player.R.bool.use_aericast;
    public static final int forceRestart = com.melrizo.player.R.bool.force_restart;
}
