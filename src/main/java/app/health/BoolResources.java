package app.health;

import com.melrizo.player.R;

/**
 * Named bool resources: each member is the id aapt gives the bool of that name in res/values.
 * Add one line per name, e.g. {@code public static final int isTv = R.bool.isTv;}.
 */
public abstract class BoolResources {
}
