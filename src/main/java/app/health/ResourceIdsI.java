/*
 * Holds four literal resource IDs as mutable static ints and three array IDs copied from the
 * generated R class as final fields.
 */
package app.health;

import com.melrizo.player.R;

/** 리소스 ID 상수 */
public abstract class ResourceIdsI {
    public static int resIdI0 = 2130903040;
    public static int resIdI1 = 2130903041;
    public static int resIdI2 = 2130903042;
    public static int resIdI3 = 2130903044;
    public static final int encodingOptions = R.array.encoding_options;
    public static final int lineEndingOptions = R.array.line_ending_options;
    public static final int portOptions = R.array.port_options;
}
