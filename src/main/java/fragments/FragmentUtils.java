package fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * One-step fragment transactions. Commits allow state loss, since players change content at any
 * time, also after the activity saved its state.
 */
public abstract class FragmentUtils {

    public static void addFragment(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public static void replaceFragment(FragmentManager fm, Fragment fragment, int containerId) {
        fm.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Set by markSaved when the activity saves its state, so the recreated activity knows its
     * content was saved; the next replace clears it.
     */
    private static volatile boolean saved;

    public static void replace(FragmentManager fm, Fragment fragment, String tag, int containerId) {
        fm.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
        saved = false;
    }

    public static void removeByTag(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            removeFragment(fm, fragment);
        }
    }

    public static void markSaved(FragmentManager fm) {
        saved = true;
    }

    public static boolean isSaved(FragmentManager fm) {
        return saved;
    }
}
