package kiosk;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.backgroundmusic.BackgroundMusicController;

import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs the kiosk session of the main screen: hosts the session's KioskFragment over the player
 * container, opens the players the kiosk page asks for, and keeps a back and a forward history of
 * the players shown, like a browser. Background music is held while a kiosk player is open.
 */
public class KioskController {
    static final String KIOSK_TAG = "KioskTag";

    private final BackgroundMusicController reportingService;
    private final FragmentManager fragmentManager;
    private final View container;

    private KioskSession session;
    private KioskPlayer current;
    private final Deque<KioskPlayer> backStack = new ArrayDeque<>();
    private final Deque<KioskPlayer> forwardStack = new ArrayDeque<>();

    public KioskController(BackgroundMusicController reportingService, FragmentManager fragmentManager, View container) {
        this.reportingService = reportingService;
        this.fragmentManager = fragmentManager;
        this.container = container;
    }

    private KioskFragment findKioskFragment() {
        Fragment f = fragmentManager.findFragmentByTag(KIOSK_TAG);
        return f instanceof KioskFragment ? (KioskFragment) f : null;
    }

    /**
     * A new session replaces the hosted one; its preload players are built at once.
     */
    public void onSessionStarted(KioskPlayer player, KioskSession kioskSession) {
        if (kioskSession == null) return;
        removeKioskFragment();
        clearHistory();
        session = kioskSession;
        // The player the session came from is where going back from the first opened player ends.
        current = player;
        fragmentManager.beginTransaction()
                .add(container.getId(), KioskFragment.newInstance(kioskSession), KIOSK_TAG)
                .commitNowAllowingStateLoss();
    }

    public void onSessionUpdated(KioskSession kioskSession) {
        if (kioskSession == null) return;
        session = kioskSession;
        KioskFragment fragment = findKioskFragment();
        if (fragment != null && current != null) {
            fragment.refreshPlayer(current, kioskSession);
        }
    }

    /**
     * The kiosk page chose a player of the session: it is opened, and a new branch of the history
     * starts.
     */
    public void notifyPlayerChanged(String sessionId, KioskPlayer player) {
        if (player == null || session == null || sessionId == null || !sessionId.equals(session.sid)) return;
        if (open(player)) {
            forwardStack.clear();
        }
    }

    /**
     * Opens a player and makes it the current one; the one before goes on the back history. An
     * app started from an intent leaves the current player as it is.
     */
    private boolean open(KioskPlayer player) {
        KioskFragment fragment = findKioskFragment();
        if (fragment == null) return false;
        PlayResult result = fragment.openPlayer(player);
        if (result.status != 0) return false;
        // The session's own entry, now bound to the session, is the one the fragment hosts.
        KioskPlayer bound = session.getKioskPlayer(player);
        if (bound != null) {
            player = bound;
        }
        if (current != null && !isSamePlayer(current, player)) {
            if (fragment.isPlayerVisible(current)) {
                fragment.hidePlayer(current);
            }
            backStack.push(current);
        }
        current = player;
        reportingService.setVisible(false);
        return true;
    }

    private static boolean isSamePlayer(KioskPlayer a, KioskPlayer b) {
        String tag = a.getFragmentTag();
        return tag != null && tag.equals(b.getFragmentTag());
    }

    /**
     * The id of the player that going forward would open, when the session is the hosted one.
     */
    public String getForwardPlayerId(String sessionId) {
        if (session == null || sessionId == null || !sessionId.equals(session.sid) || forwardStack.isEmpty()) {
            return null;
        }
        return forwardStack.peek().id;
    }

    public void goForward(String sid, KioskPlayer player) {
        if (session == null || sid == null || !sid.equals(session.sid)) return;
        KioskPlayer next = forwardStack.peek();
        if (open(player) && next != null && isSamePlayer(next, player)) {
            forwardStack.pop();
        }
    }

    /**
     * Leaves the player for the one shown before it; with none before it, the kiosk closes.
     */
    public void goBack(String sid, KioskPlayer player, KioskSession playerSession) {
        KioskFragment fragment = findKioskFragment();
        if (fragment == null || player == null) return;
        if (playerSession != null && session != null && playerSession.sid != null
                && playerSession.sid.equals(session.sid)) {
            session = playerSession;
        }
        fragment.hidePlayer(player);
        forwardStack.push(player);
        KioskPlayer previous = backStack.isEmpty() ? null : backStack.pop();
        current = null;
        if (previous != null && fragment.openPlayer(previous).status == 0) {
            current = previous;
        } else if (previous == null) {
            goHome();
        }
    }

    /**
     * Closes every open player; preloaded ones stay hidden for the next time.
     */
    public void goHome() {
        KioskFragment fragment = findKioskFragment();
        if (fragment != null) {
            fragment.closeStalePlayers();
        }
        backStack.clear();
        current = null;
        reportingService.setVisible(true);
    }

    /**
     * Ends the session and removes the kiosk from the screen.
     */
    public void reset() {
        removeKioskFragment();
        clearHistory();
        session = null;
        current = null;
    }

    private void clearHistory() {
        backStack.clear();
        forwardStack.clear();
    }

    private void removeKioskFragment() {
        KioskFragment fragment = findKioskFragment();
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }
}
