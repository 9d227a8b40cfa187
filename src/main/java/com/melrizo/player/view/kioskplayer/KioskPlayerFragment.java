/*
 * A kiosk screen that shows one KioskPlayer's content in a child container and drives a navigation
 * bar. The bar either steps through a session of players through MainActivity's kioskController or
 * moves through the history of a child WebView. The injected fields must be set before onCreate,
 * which passes them to the view-model factory. Once the view is bound, content from the view model
 * is placed in a DisplayFragment or WebFragment. When the parent KioskFragment reports this player
 * as visible, it also starts the parent's duration timer. Touches and several nav clicks ping the
 * parent's throttledSchedule with the current player.
 */
package com.melrizo.player.view.kioskplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.health.LayoutResources;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.base.StatefulFragment;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;

import app.databinding.FragmentKioskPlayerBinding;

import scheduler.SchedulerProvider;

import kiosk.KioskFragment;
import kiosk.KioskPlayerViewModelFactory;
import kiosk.PlayerListener;
import kiosk.WebFragment;

import repository.AutoUpdateRepository;

import fragments.FragmentUtils;

public class KioskPlayerFragment extends StatefulFragment<FragmentKioskPlayerBinding, KioskPlayerViewModel, PlayerListener>
        implements KioskNavLayout.CenterClickListener, KioskNavLayout.NavActionListener {

    /**
     * Written by KioskPlayerFragmentInjector, which is why these fields are package-private. They
     * are read only in onCreate to build the view-model factory.
     */
    Context context;
    SchedulerProvider appDeps;
    AutoUpdateRepository deviceSource;
    RequestProxy requestProxy;
    CacheDatabase cacheDatabase;

    private KioskPlayerViewModel viewModel;
    /**
     * A null session makes findSessionPlayer return null, which disables forward for Melrizo-app
     * players.
     */
    public KioskSession session;

    private void bindNavLayout(KioskPlayer player) {
        KioskNavLayout nav = binding.navLayout;
        // "none".equals also copes with a null iconPos, which counts as visible.
        if ("none".equals(player.iconPos)) {
            nav.setVisibility(View.GONE);
        } else {
            nav.setVisibility(View.VISIBLE);
            nav.bind(KioskNavLayout.NavConfig.fromPlayer(player), binding.navContainer);
            updateNavButtons();
        }
    }

    private void updateNavButtons() {
        // Button state always comes from the view model's player, not from the player passed to
        // bindNavLayout.
        KioskPlayer nextPlayer = viewModel.player;
        // When navigation is hidden, the previous enabled state is left unchanged.
        if (!nextPlayer.isShowNavigation()) return;
        boolean backEnabled;
        boolean forwardEnabled;
        // For a Melrizo app, back is always enabled because it goes through launchPlayer, and
        // forward is enabled only if the controller resolves a forward player in the session.
        if (nextPlayer.isMelrizoApp()) {
            backEnabled = true;
            forwardEnabled = findSessionPlayer() != null;
        } else {
            // Web players mirror the child WebView's history. With no WebView-bearing child, both
            // buttons are disabled.
            WebView webView = findWebView();
            backEnabled = false;
            forwardEnabled = false;
            if (webView != null) {
                backEnabled = webView.canGoBack();
                forwardEnabled = webView.canGoForward();
            }
        }
        binding.navLayout.setNavEnabled(backEnabled, forwardEnabled);
    }

    public static KioskPlayerFragment newInstance(KioskPlayer player) {
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putSerializable("KIOSK_PLAYER_KEY", player);

        KioskPlayerFragment fragment = new KioskPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private KioskPlayer findSessionPlayer() {
        // A null resolved id gives null without asking the session.
        if (!(host instanceof MainActivity) || session == null) return null;
        String resolvedId = ((MainActivity) host).kioskController.getForwardPlayerId(session.sid);
        return resolvedId != null ? session.getKioskPlayerById(resolvedId) : null;
    }

    private WebView findWebView() {
        // Only DisplayFragment and WebFragment expose a WebView. Any other child, or an empty
        // container, gives null.
        Fragment child = getChildFragmentManager().findFragmentById(binding.fragmentContainer.getId());
        if (child instanceof DisplayFragment) {
            return ((DisplayFragment) child).getWebView();
        }
        if (child instanceof WebFragment) {
            return ((WebFragment) child).getWebView();
        }
        return null;
    }

    private void handleContent(KioskPlayerViewModel.ContentTarget target) {
        // Three cases: if the player is visible in the parent, the content is shown and the timer
        // is scheduled; if it is not visible and the content is web content, it is only shown; if
        // it is not visible and the content is not web content, nothing happens.
        boolean cachedMode = isContentPlayerActive();
        if (!cachedMode && !target.isWebContent()) {
            return;
        }
        showContent(target);
        if (cachedMode) {
            forwardContentToPlayer();
        }
    }

    private boolean isContentPlayerActive() {
        KioskPlayer player = viewModel.player;
        // Returns false when there is no player or the parent is not a KioskFragment.
        if (player != null) {
            Fragment kiosk = getParentFragment();
            if (kiosk instanceof KioskFragment) {
                return ((KioskFragment) kiosk).isPlayerVisible(player);
            }
        }
        return false;
    }

    private void onRetryRequested(Boolean shouldRetry) {
        // Both null and FALSE are ignored, and only TRUE triggers launchPlayer.
        if (shouldRetry != null && shouldRetry) {
            launchPlayer();
        }
    }

    private boolean handleTouch(View v, MotionEvent e) {
        if (viewModel.content.getValue() != null) {
            forwardTouchToPlayer();
            // Content is shown: let the touch reach it
            return false;
        }
        // With no content yet, the touch target consumes the event and the parent is not pinged.
        return true;
    }

    private void forwardTouchToPlayer() {
        Fragment kiosk = getParentFragment();
        if (kiosk instanceof KioskFragment) {
            ((KioskFragment) kiosk).throttledSchedule(viewModel.player);
        }
    }

    private void showContent(KioskPlayerViewModel.ContentTarget target) {
        // displayData takes precedence over url. If both are null, the container is left as it is.
        if (target.displayData != null) {
            FragmentUtils.replaceFragment(getChildFragmentManager(), DisplayFragment.newInstance(target.displayData, false, false), binding.fragmentContainer.getId());
        } else if (target.url != null) {
            FragmentUtils.replaceFragment(getChildFragmentManager(), WebFragment.newInstance(target.url), binding.fragmentContainer.getId());
        }
    }

    private void forwardContentToPlayer() {
        Fragment kiosk = getParentFragment();
        if (kiosk instanceof KioskFragment) {
            ((KioskFragment) kiosk).scheduleDurationTimer(viewModel.player);
        }
    }

    @Override
    public void onRightClick() {
        // The parent is pinged on every right click, even when no forward step happens.
        forwardTouchToPlayer();
        if (getKioskPlayer().isMelrizoApp()) {
            KioskPlayer sessionPlayer = findSessionPlayer();
            // A non-null sessionPlayer already implies that host is a MainActivity, which the cast
            // below relies on.
            if (sessionPlayer != null && session != null) {
                ((MainActivity) host).kioskController.goForward(session.sid, sessionPlayer);
            }
        } else {
            WebView webView = findWebView();
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    /**
     * Home and back clicks are deliberately no-ops here. Back presses go through handleBackPress
     * instead.
     */
    @Override
    public void onHomeClick() { }

    @Override
    public void onBackClick() { }

    @Override
    public void onLeftClick() {
        // A Melrizo app goes back through the controller without pinging the parent, while a web
        // player pings first and then steps back in its history.
        if (getKioskPlayer().isMelrizoApp()) {
            launchPlayer();
        } else {
            forwardTouchToPlayer();
            WebView webView = findWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    @Override
    protected void onViewReady() {
        // The observers are bound to the view lifecycle, so they detach when the view is destroyed
        // and reattach on the next onViewReady.
        viewModel.content.observe(getViewLifecycleOwner(), target -> handleContent((KioskPlayerViewModel.ContentTarget) target));
        viewModel.subscriptionFailed.observe(getViewLifecycleOwner(), shouldRetry -> onRetryRequested((Boolean) shouldRetry));
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.fragmentKioskPlayer;
    }

    @Override
    protected void onViewBound() {
        super.onViewBound();

        // The view model is bound before the nav layout reads viewModel.player. The listeners are
        // attached after bind.
        binding.setViewModel(viewModel);
        binding.touchTarget.setOnTouchListener((v, e) -> KioskPlayerFragment.this.handleTouch(v, e));
        KioskPlayer player = viewModel.player;
        bindNavLayout(player);
        binding.navLayout.setListeners(this, this);
    }

    @Override
    public void onCenterClick() {
        // Center closes to home for a Melrizo app and relaunches the player for other types.
        if (getKioskPlayer().isMelrizoApp()) {
            requestClose();
        } else {
            launchPlayer();
        }
    }

    public void onNavigationChanged() {
        // Only web players refresh here, since their button state depends on WebView history that
        // changes on its own.
        if (!getKioskPlayer().isMelrizoApp()) {
            updateNavButtons();
        }
    }

    public void launchPlayer() {
        // Does nothing when the host is not a MainActivity. The session passed on may be null.
        if (host instanceof MainActivity) {
            KioskPlayer player = viewModel.player;
            ((MainActivity) host).kioskController.goBack(player.sid, player, session);
        }
    }

    @Override
    protected PlayerListener createState() {
        // Each call builds a fresh component around the host application's component.
        return KioskPlayerComponent.builder().setAppComponent(host.getAppInstance().getComponent()).build();
    }

    @Override
    protected void applyState(PlayerListener component) {
        // Injection happens here by way of KioskPlayerComponent.onPlayerReady.
        component.onPlayerReady(this);
    }

    public KioskPlayer getKioskPlayer() {
        return viewModel.player;
    }

    @Override
    protected KioskPlayerViewModel getViewModel() {
        return viewModel;
    }

    public void requestClose() {
        if (host instanceof MainActivity) {
            ((MainActivity) host).kioskController.goHome();
        }
    }

    public void updateNavigation(boolean isRightClick, boolean goBack) {
        // A PlayerFragment child moves by a step and a WebFragment child changes visibility.
        // Either way, or with any other child, the buttons are refreshed afterwards.
        Fragment current = getChildFragmentManager().findFragmentById(binding.fragmentContainer.getId());
        if (current instanceof PlayerFragment) {
            ((PlayerFragment) current).moveByStep(isRightClick, goBack);
        } else if (current instanceof WebFragment) {
            ((WebFragment) current).applyVisibility(isRightClick, goBack);
        }
        updateNavButtons();
    }

    public void setSession(KioskSession session) {
        this.session = session;
        updateNavButtons();
    }

    public void switchPlayer(KioskPlayer player2) {
        Fragment current = getChildFragmentManager().findFragmentById(binding.fragmentContainer.getId());
        // An empty container re-shows the current content and starts the timer. Otherwise the
        // existing child is refreshed with (false, false) and the timer is restarted. Either way
        // the nav is rebound for player2.
        if (current == null) {
            KioskPlayerViewModel.ContentTarget target = viewModel.content.getValue();
            if (target != null) {
                showContent(target);
                forwardContentToPlayer();
            }
        } else {
            updateNavigation(false, false);
            forwardContentToPlayer();
        }
        bindNavLayout(player2);
    }

    public void handleBackPress() {
        KioskPlayerViewModel.ContentTarget target = viewModel.content.getValue();
        if (target != null && target.isWebContent()) {
            // For web content this navigates with isRightClick true and goBack true only when
            // there is no session. For other content the current child fragment is removed.
            updateNavigation(true, session == null);
        } else {
            Fragment current = getChildFragmentManager().findFragmentById(binding.fragmentContainer.getId());
            if (current != null) {
                FragmentUtils.removeFragment(getChildFragmentManager(), current);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass.
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Reads the key written in newInstance, and the cast assumes a KioskPlayer was stored
        // there.
        KioskPlayer player = (KioskPlayer) requireArguments().getSerializable("KIOSK_PLAYER_KEY");
        // ViewModelProviders returns an existing view model for this fragment if there is one, so
        // the factory, and with it the player from the arguments, is used only on first creation.
        viewModel = ViewModelProviders.of(this, new KioskPlayerViewModelFactory(context, appDeps, deviceSource, requestProxy, cacheDatabase, player)).get(KioskPlayerViewModel.class);
    }
}
