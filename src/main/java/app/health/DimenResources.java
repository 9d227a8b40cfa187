/*
 * Holds static int ids: two reassignable raw numbers plus the no_signal drawable and string
 * resource ids.
 */
package app.health;

import com.melrizo.player.R;

public abstract class DimenResources {
    /**
     * Not final, so any code can reassign these two values at runtime.
     */
    public static int dimen_a = 2131820546;
    public static int dimen_b = 2131820547;
    public static final int imageRes = R.drawable.no_signal;
    public static final int imageMessage = R.string.no_signal;
}
