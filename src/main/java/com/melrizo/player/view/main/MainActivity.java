/*
 * Main screen of the player. It owns one content slot, the fragment container tagged
 * "MainPlayerTag", which the view model fills through MainView callbacks such as showPlayerData,
 * showSavePower, finishActivity and showDefault; each of these calls resetSession first. A side
 * drawer menu turns preference values on and off or opens dialogs, and a lockdown flag locks that
 * drawer and sends swipes and navigation keys to a password check instead. onCreate wires the
 * kiosk controller, listeners and views. onStart sets `started` and arms the recovery heartbeat,
 * the restart schedule and the video reload timer, and onStop tears them down. Many external
 * callbacks do nothing while `started` is false.
 */
package com.melrizo.player.view.main;

import kiosk.KioskController;

import app.main.di.DaggerMainComponent;
import app.main.di.MainComponent;
import app.main.di.MainView;
import app.main.di.MainViewModelModule;
import app.main.di.SlideMenuAdapter;
import app.main.di.TimeOverlayFragment;
import app.main.di.VideoPlayerController;

import app.health.BoolResources;
import app.health.ResourceIdsL;
import app.health.IdResources;
import app.health.KeepTopMonitor;
import app.health.LayoutResources;
import app.health.StringResources;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import device.DeviceMetrics;

import app.databinding.ActivityMainBinding;
import databinding.BedPlayer;

import app.dialog.AutoUpdateDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ConnectionDialog;
import app.dialog.ConnectionDialog2;
import app.dialog.DailyTimeDialog;
import app.dialog.DurationDialog;
import app.dialog.EveryHourDialog;
import app.dialog.IntervalDialog;
import app.dialog.MessageDialog;
import app.dialog.ModeDialog;
import app.dialog.OptionDialog;
import app.dialog.RotationDialog;
import app.dialog.SerialDialog;
import app.dialog.StorageDialog;
import app.dialog.TextInputDialog2;
import app.dialog.TutorialDialog;
import app.dialog.VideoSettingsDialog;

import fragments.FragmentUtils;

import app.settings.AppPreferences;

import repository.Repository;
import repository.ServerInfo;

import scheduler.SchedulerProvider;

import app.splitscreen.di.SplitScreenFragment;

import state.UpdateState;

import status.ConnectivityInfo;

import repository.AutoUpdateRepository;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.AutoPairHelper;
import com.melrizo.player.util.ConnectionRetrier;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.util.RestartScheduler;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;
import com.melrizo.player.util.synctime.client.Host;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.base.StatefulPermissionActivity;
import com.melrizo.player.view.display.DisplayFragment;
import com.melrizo.player.view.troubleshooting.wizard.WizardFragment;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.ErrorObject;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;
import com.melrizo.player.vo.LaunchReason;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.PowerByMelriZo;
import com.melrizo.player.vo.Resource;
import com.melrizo.player.vo.UserExitType;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class MainActivity extends StatefulPermissionActivity implements
        MainView, AdapterView.OnItemClickListener,
        ConnectionDialog.ModeListener, ConnectionDialog2.ConnectionListener,
        KioskEventBridge.KioskCallbacks,
        VideoSettingsDialog.VideoSettingsListener, KioskEventBridge.ComWriter,
        ModeDialog.OnModeChangeListener {

    /**
     * These package-private collaborators are filled by component.inject(this) in injectComponent.
     * onCreate and most handlers dereference them without null checks, so the state must be
     * applied before onCreate's own body runs.
     */
    MainViewModel viewModel;
    AppPreferences settings;
    AutoUpdateRepository updater;
    SchedulerProvider scheduler;
    KeepTopMonitor exitHandler;
    Repository displayInfoProvider;

    /**
     * Subscription driving the tutorial countdown. It is disposed when the count reaches zero, on
     * onAccept or onDecline, and in releaseResources.
     */
    private Disposable countdownSubscription;
    /**
     * Created in onCreate if absent and disposed in onDestroy. It holds the subscription to
     * resultSubject made by startStartupFlow.
     */
    private CompositeDisposable disposables;
    private CustomDrawerLayout drawerLayout;
    /**
     * Registered on viewModel.updateMessage in setupViews. It must be the same instance that
     * onDestroy removes, or the callback stays attached to the view model.
     */
    private BedPlayer playerObserver;
    private TimePickerDialog timePickerDialog;
    /**
     * Password gate used while lockdown is on. onAttempt receives the device's lockdown password,
     * and its listener calls resetToDefault. onStop resets it.
     */
    private ConnectionRetrier lockdownController;
    private SlideMenuAdapter adapter;
    private ListView listView;
    /**
     * One-shot video reload timer armed by scheduleTimeout. It is not re-armed after it fires,
     * only by onStart or onDelayedRefresh.
     */
    private Disposable timeoutSubscription;
    /**
     * Repeating recovery probe: the first tick comes after one minute and later ticks every
     * fifteen minutes. It runs only between onStart and onStop.
     */
    private Disposable heartbeatSubscription;

    /**
     * Mirror of the device's lockdown feature. It is written only by applyLockdown, and it gates
     * the drawer, the back key and the Escape key.
     */
    private boolean lockdown;
    /**
     * Message dialog reused by showMessage so repeated messages update one window. showLoading
     * dismisses it and clears the field.
     */
    private MessageDialog currentDialog;
    public KioskController kioskController;
    /**
     * True from onStart until onStop. Timers and kiosk or serial callbacks check it so they do no
     * work on a stopped screen.
     */
    private boolean started;
    /**
     * Taken from SystemClock.uptimeMillis in onCreate, a clock that does not advance in deep
     * sleep. getPlayerSession copies it into each status snapshot.
     */
    private long startUptime;
    /**
     * Set by printWebView and cleared again in onResume, onStart and onStop, so it stays true only
     * while the print UI covers this activity.
     */
    public boolean printing;

    /**
     * Carries the tutorial outcome. TRUE is emitted when the countdown reaches zero or on
     * onDecline, and FALSE on onAccept. handleTutorialResult stores the value as the auto-start
     * preference, casting from the raw type.
     */
    private final PublishSubject resultSubject = PublishSubject.create();
    /**
     * Posts this activity itself as a Runnable. run() calls exitFullscreen one second after the
     * window regains focus.
     */
    private final Handler handler = new Handler();
    /**
     * Restart schedule. It is armed from settings in onStart and after the overlay-permission
     * screen returns, changed by onTimeSet and the alarm switch, and cancelled in onStop.
     */
    private final RestartScheduler timeSettings = new RestartScheduler();
    /**
     * Its kiosk callbacks and serial writer are both pointed at this activity in onCreate, so
     * kiosk events arrive through the KioskCallbacks and ComWriter methods below.
     */
    public final KioskEventBridge receiverRegistry = new KioskEventBridge();

    /**
     * Set when the camera permission request goes out, and cleared by any permission result,
     * whatever its request code.
     */
    private boolean cameraPermissionRequested = false;
    public final VideoPlayerController videoPlayerController = new VideoPlayerController();

    /**
     * Hooks system UI changes so that visible system bars lead to onSystemUiVisibility; onDestroy
     * removes the hook through clearSystemUiListener.
     */
    private void registerSystemUiListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                this::onSystemUiVisibility);
    }

    /**
     * Skips everything when the EMA service is absent. On API 23 and later a missing permission is
     * requested with code 2, and the connect then happens in onRequestPermissionsResult. On older
     * APIs, or when the permission is already granted, it connects at once.
     */
    private void requestEmaPermission() {
        if (!EmaServiceClient.isServiceInstalled(this)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{"com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"}, 2);
                return;
            }
        }
        App.getInstance().emaClient.connect();
    }


    /**
     * Acts only on Android 10 or later without overlay permission. It opens the overlay-permission
     * screen for this package with request code 999, which onActivityResult handles. The
     * resolveActivity check skips devices with no such screen, where startActivityForResult would
     * throw.
     */
    private void requestOverlayPermission() {
        if (!DeviceCapabilities.isAndroid10OrLater()
                || Settings.canDrawOverlays(this)) {
            return;
        }
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 999);
        }
    }


    /**
     * Builds "prefix link suffix" in the link text view, adding a space on each side of the middle
     * part. Only that middle part is underlined and coloured; no click handling is attached here.
     */
    private void showAppLinkText() {
        TextView linkText = findViewById(IdResources.linkText);

        SpannableString prefix = new SpannableString(
                getString(StringResources.linkPrefix) + " ");

        SpannableString linkPart = new SpannableString(
                getString(StringResources.linkLabel));
        linkPart.setSpan(new UnderlineSpan(), 0, linkPart.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkPart.setSpan(
                new ForegroundColorSpan(
                        Color.parseColor("#1a9ce8")),
                0, linkPart.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString suffix = new SpannableString(
                " " + getString(StringResources.linkSuffix));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(prefix);
        builder.append(linkPart);
        builder.append(suffix);

        linkText.setText(builder);
    }


    /**
     * Exit happens from onCancel, which receives the listener's second action, while onConfirm is
     * empty. The labels are passed as cancel text first and confirm text second.
     */
    private void showExitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this,
                getString(StringResources.exitMessage),
                getString(StringResources.cancel),
                getString(StringResources.confirm),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        exitWithReason();
                    }
                });
        dialog.show();
    }

    // Shows the tutorial and counts down once per second; at zero it is treated as accepted.
    private void startCountdown() {
        // Passing settings.getRotation() lets the dialog match the screen rotation applied in
        // setupViews.
        TutorialDialog tutorialDialog = new TutorialDialog(this,
                false, this, settings.getRotation());
        tutorialDialog.show();
        // A one-element array lets both lambdas change the same count. doOnNext decrements before
        // the subscriber runs, so the first tick, after one second, shows 44, and the 45th tick
        // shows 0 and ends the countdown about 45 seconds after it starts.
        final int[] counter = {45};
        // Ticks are produced on the io scheduler but observed on the main thread, so the decrement
        // and the dialog update both run on the UI thread.
        countdownSubscription = Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(given0 -> decrementCounter(counter, given0))
                .subscribe(given0 -> onPublishTick(tutorialDialog, counter, given0));
    }

    /**
     * Handles standalone mode, not lockdown. When standalone is off, a dialog is shown and its
     * onCancel path turns standalone on. When it is already on, it is turned off at once with no
     * dialog.
     */
    private void confirmLockdownToggle() {
        if (!settings.isStandaloneMode()) {
            ConfirmDialog dialog = new ConfirmDialog(this,
                    getString(StringResources.standaloneMessage),
                    getString(StringResources.cancel),
                    getString(StringResources.confirm),
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                            applySettingsAndRefresh(true);
                        }
                    });
            dialog.show();
        } else {
            applySettingsAndRefresh(false);
        }
    }

    /**
     * Disposing any previous subscription keeps a second onStart from stacking two probes. Ticks
     * reach onTimeoutElapsed on the main scheduler.
     */
    private void startHeartbeat() {
        if (heartbeatSubscription != null) {
            heartbeatSubscription.dispose();
        }
        heartbeatSubscription = Observable.interval(
                1L, 15L, TimeUnit.MINUTES)
                .observeOn(scheduler.main())
                .subscribe(given0 -> onTimeoutElapsed(given0));
    }

    /**
     * Clearing the field as well as disposing lets scheduleTimeout and onStop call this repeatedly
     * without acting on a finished timer.
     */
    private void stopTimeoutTimer() {
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
    }

    /**
     * Locks the drawer closed when lockdown is on or lock task mode is active, and closes it if
     * already open; otherwise it unlocks it. Lock task can change outside this code, so it is
     * re-checked on resume, focus, each touch-down and applyLockdown.
     */
    private void updateDrawerLock() {
        if (drawerLayout == null) {
            return;
        }
        if (lockdown || DeviceCapabilities.isLockTaskActive(this)) {
            drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        } else {
            drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Same pattern as stopTimeoutTimer, so startHeartbeat sees a clean field after onStop.
     */
    private void stopHeartbeat() {
        if (heartbeatSubscription != null) {
            heartbeatSubscription.dispose();
            heartbeatSubscription = null;
        }
    }

    /**
     * Visibility listener for reportingService: the overlay's visible flag becomes the player's
     * ducked state. Nothing happens when the slot holds a fragment that is not a PlayerFragment.
     */
    private void notifyPlayerFragment(boolean ducked) {
        Fragment core = getSupportFragmentManager()
                .findFragmentByTag("MainPlayerTag");
        if (core instanceof PlayerFragment) {
            ((PlayerFragment) core).setDucked(ducked);
        }
    }

    /**
     * Counterpart of registerSystemUiListener, called from onDestroy so the decor view no longer
     * refers back to this activity.
     */
    private void clearSystemUiListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Runs only while isFirstTime() is false, and every path that completes the flow sets it to
     * true. Without overlay permission the flag is still set and a message is shown, so the
     * tutorial is not offered again on later launches.
     */
    private void startStartupFlow() {
        if (!settings.isFirstTime()) {
            if (DeviceCapabilities.hasOverlayPermission(this)) {
                startCountdown();
                disposables.add(resultSubject
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(given0 -> handleTutorialResult((Boolean) given0))
                );
            } else {
                settings.setFirstTime(true);
                MessageDialog dialog = new MessageDialog(this,
                        getString(StringResources.overlayPermissionMessage));
                dialog.show();
            }
        }
    }

    /**
     * With lockdown on and a device feature present, it asks for the lockdown password. If the
     * device or its feature is null, it falls through to the else branch and opens the drawer,
     * unless lock task mode is active.
     */
    private void checkLockdownPassword() {
        Device device = viewModel.getDevice();
        if (lockdown && device != null && device.feature != null) {
            lockdownController.onAttempt(device.feature.lockdownPassword);
        } else if (!DeviceCapabilities.isLockTaskActive(this)) {
            openDrawerAndFocus();
        }
    }

    /**
     * Keeps three places in step: the stored preference, the view model and the menu check mark,
     * which is drawn through setRebootChecked.
     */
    private void applySettingsAndRefresh(boolean lockdownState) {
        settings.setStandaloneMode(lockdownState);
        viewModel.setStandaloneMode(lockdownState);
        adapter.setRebootChecked(lockdownState);
    }

    /**
     * When getCameraState() returns 0, the menu flips the AI preview preference, its menu state
     * and the camera enable flag together. In any other state it first obtains the camera
     * permission, with request code 1 matched in onRequestPermissionsResult, and then starts the
     * camera.
     */
    private void toggleCamera() {
        DeviceMetrics dm = viewModel.syncPlayClient;
        if (dm.getCameraState() == 0) {
            boolean newState = !settings.isAiPreview();
            settings.setAiPreview(newState);
            adapter.setFullScreen(newState);
            dm.setCameraEnabled(newState);
        } else if (!DeviceMetrics.hasCameraPermission(this)) {
            cameraPermissionRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            dm.startCamera();
        }
    }

    /**
     * Clears per-content state before the slot is replaced. It leaves fullscreen if active, clears
     * the network client, resets the kiosk controller, removes any "DialogTag" fragment such as
     * the troubleshooting wizard, and clears the logo.
     */
    private void resetSession() {
        if (fullscreen) {
            exitFullscreen();
        }
        App.getInstance().networkClient.clear();
        kioskController.reset();
        FragmentUtils.removeByTag(getSupportFragmentManager(),
                "DialogTag");
        ((ActivityMainBinding) binding).powerByView.clearLogo();
    }

    /**
     * Pre-fills the picker from the first two parts of the stored restart time; Integer.parseInt
     * throws if either part is not numeric. The final false argument gives the 12-hour picker
     * layout.
     */
    private void showTimePicker() {
        String[] restartTimes = timeSettings.getRestartTimeParts();
        int hour = Integer.parseInt(restartTimes[0]);
        int minute = Integer.parseInt(restartTimes[1]);
        timePickerDialog = new TimePickerDialog(this,
                android.R.style.Theme_DeviceDefault_Dialog,
                this::onTimeSet,
                hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * The exit type is recorded on exitHandler before finish, so the menu exit and the message
     * dialog's exit button are both reported as EXIT_PRESSED.
     */
    private void exitWithReason() {
        exitHandler.setUserExitType(UserExitType.EXIT_PRESSED);
        finishActivity2();
    }

    /**
     * Opening the drawer refreshes the name text and moves focus to the list for D-pad use.
     * Closing it clears focus and selection so no item stays highlighted. A swipe on the locked
     * drawer goes to checkLockdownPassword.
     */
    private void setupViews() {
        drawerLayout = ((ActivityMainBinding) binding).drawer;
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                adapter.updateNameText();
                listView.requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                listView.clearFocus();
                listView.setSelection(-1);
            }
        });
        drawerLayout.setOnSwipeWhenLockListener(
                this::checkLockdownPassword);

        listView = ((ActivityMainBinding) binding).menuList;
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header is added as not selectable, which shifts item positions by one. onItemClick
        // switches on the item id rather than the position, so the shift has no effect there.
        ViewGroup header = (ViewGroup) inflater.inflate(LayoutResources.menuHeader,
                listView, false);
        // The version line includes the server name only when server info exists; otherwise the
        // header keeps its layout text.
        ServerInfo serverInfo = displayInfoProvider.getServerInfo();
        if (serverInfo != null) {
            TextView version = header.findViewById(IdResources.versionText);
            version.setText(getString(StringResources.version) + " (" + serverInfo.name + ")");
        }
        // The header is added before setAdapter, the order ListView requires on older platform
        // versions.
        listView.addHeaderView(header, null, false);
        adapter = new SlideMenuAdapter(this, settings, updater,
                viewModel.syncPlayClient, viewModel.powerMonitor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        RotationUtils.applyRotation(((ActivityMainBinding) binding).rotationLayout, settings.getRotation());

        // Binds the root view to the view model, and the observer follows updateMessage changes
        // until onDestroy removes it.
        playerObserver = new BedPlayer(((ActivityMainBinding) binding).getRoot(), viewModel);
        viewModel.updateMessage.addOnPropertyChangedCallback(playerObserver);

        findViewById(IdResources.optionalView)
                .setVisibility(getResources().getBoolean(BoolResources.hideOptionalView)
                        ? View.GONE : View.VISIBLE);

        // Thin Roboto is loaded from assets and applied to the time, status and title labels of
        // the info bar.
        Typeface roboto = Typeface.createFromAsset(getAssets(), "roboto_thin.ttf");
        ((ActivityMainBinding) binding).infoBar.timePanel.label.setTypeface(roboto);
        ((ActivityMainBinding) binding).infoBar.statusPanel.label.setTypeface(roboto);
        ((ActivityMainBinding) binding).infoBar.titlePanel.label.setTypeface(roboto);

        // The error view responds only to a no-network image error, sending the user to Wi-Fi
        // settings; the Wi-Fi button goes there with no condition.
        findViewById(IdResources.errorView)
                .setOnClickListener(this::onSettingsClick);
        findViewById(IdResources.wifiButton)
                .setOnClickListener(this::onWifiClick);

        showAppLinkText();
    }

    /**
     * Cancels any pending reload, then arms one from the reload setting in minutes. A value of 0
     * or less leaves no timer. With 30, for example, onVideoTimer runs once 30 minutes later.
     */
    private void scheduleTimeout() {
        stopTimeoutTimer();
        int minutes = settings.getVideoReload();
        if (minutes > 0) {
            timeoutSubscription = Observable.timer(minutes, TimeUnit.MINUTES)
                    .observeOn(scheduler.main())
                    .subscribe(given0 -> onVideoTimer(given0));
        }
    }

    /**
     * Supplier installed on reportingService in onCreate. It is true only when the current player
     * fragment reports it is at its end, and false for any other slot content.
     */
    private boolean isPlayerActive() {
        Fragment core = getSupportFragmentManager()
                .findFragmentByTag("MainPlayerTag");
        if (core instanceof PlayerFragment) {
            return ((PlayerFragment) core).isAtEnd();
        }
        return false;
    }

    /**
     * Completes the first-run flow. A TRUE result, from the countdown reaching zero or a decline,
     * turns auto-start on, and a FALSE result from accept turns it off.
     */
    private void handleTutorialResult(Boolean confirmed) {
        settings.setFirstTime(true);
        settings.setAutoStart(confirmed);
        adapter.refreshMenu();
    }

    /**
     * Stored without zero padding, so 14:05 becomes "14:5". schedule(true, ...) then arms the
     * restart at that time right away.
     */
    private void onTimeSet(TimePicker timePicker, int hour, int minute) {
        String timeString = hour + ":" + minute;
        settings.setAlarmTime(timeString);
        adapter.updateStatusText();
        timeSettings.schedule(true, timeString);
    }

    /**
     * Uses the ErrorObject currently held by the view model, and opens Wi-Fi settings only for the
     * no-network drawable.
     */
    private void onSettingsClick(View v) {
        MainViewModel svm = getViewModel();
        if (svm != null) {
            ErrorObject error = (ErrorObject) svm.errorObject.get();
            if (error != null && error.isImage()
                    && error.drawable == ResourceIdsL.noNetwork) {
                openWifiSettings();
            }
        }
    }

    private void onWifiClick(View v) {
        openWifiSettings();
    }

    /**
     * A reload that fires after stop or destruction is ignored. Otherwise the slideshow is
     * refreshed only when the current device has video content.
     */
    private void onVideoTimer(Long tick) {
        if (started && !isFinishing() && !isDestroyed()) {
            Resource resource = viewModel.getDevice();
            if (resource != null && resource.isHaveVideo()) {
                viewModel.refreshSlideshow();
            }
        }
    }

    /**
     * Observer of the cache manager's forced flag: it stores the flag on the adapter and redraws
     * the menu rows.
     */
    private void onAdapterRefresh(Boolean forced) {
        if (adapter != null) {
            adapter.setForced(forced);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Listener of lockdownController: lockdown is cleared, stopping lock task where applyLockdown
     * allows it, and the menu is opened with focus.
     */
    private void resetToDefault() {
        applyLockdown(false);
        openDrawerAndFocus();
    }

    /**
     * Receives the text entered in the dialog opened by showError and saves it as the master
     * password.
     */
    private void onSelectedItem(String token) {
        viewModel.saveMasterPassword(token);
    }

    /**
     * Type 0 opens the hourly dialog and type 1 the daily time dialog; any other type is applied
     * directly. All three paths end in onAutoUpdateReady.
     */
    private void handleAutoUpdate(AutoUpdate autoUpdate) {
        if (autoUpdate.type == 0) {
            new EveryHourDialog(this, updater, autoUpdate,
                    value -> onAutoUpdateReady(value)).show();
        } else if (autoUpdate.type == 1) {
            new DailyTimeDialog(this, updater, autoUpdate,
                    value -> onAutoUpdateReady(value)).show();
        } else {
            onAutoUpdateReady(autoUpdate);
        }
    }

    /**
     * Runs 500 ms after a rotation choice, and not once the activity is finishing or destroyed.
     */
    private void refreshContent() {
        if (!isFinishing() && !isDestroyed()) {
            adapter.updateNameText();
            viewModel.ready.set(DeviceUtils.isDeviceReady());
            viewModel.refreshSlideshow();
        }
    }

    /**
     * Runs 500 ms after settings are saved. It also re-arms the reload timer so a changed reload
     * interval takes effect without waiting for the next onStart.
     */
    private void onDelayedRefresh() {
        if (started && !isFinishing() && !isDestroyed()) {
            viewModel.refreshSlideshow();
            scheduleTimeout();
        }
    }

    /**
     * Posted by onNetworkChanged. Unlike onDelayedRefresh it leaves the reload timer alone.
     */
    private void onDelayedCheck() {
        if (started && !isFinishing() && !isDestroyed()) {
            viewModel.refreshSlideshow();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reacts when the fullscreen flag is missing from the visibility bits while the fullscreen
     * field is false, by calling exitFullscreen.
     */
    private void onSystemUiVisibility(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && !fullscreen) {
            exitFullscreen();
        }
    }

    /**
     * The counter was already decremented in doOnNext, so the dialog shows the remaining seconds.
     * At zero it emits TRUE, closes the dialog and stops further ticks.
     */
    private void onPublishTick(TutorialDialog tutorialDialog, int[] counter, Long given0) {
        tutorialDialog.updateCountdown(counter[0]);
        if (counter[0] == 0) {
            resultSubject.onNext(Boolean.TRUE);
            tutorialDialog.dismiss();
            countdownSubscription.dispose();
        }
    }

    /**
     * The tick value is ignored; only the shared counter changes.
     */
    private static void decrementCounter(int[] counter, Long given0) {
        counter[0] = counter[0] - 1;
    }

    /**
     * The probe is skipped while stopped or finishing. FragmentUtils.isSaved tells the view model
     * whether fragment state has already been saved, which matters before a fragment transaction.
     */
    private void onTimeoutElapsed(Long given0) {
        if (started && !isFinishing() && viewModel != null) {
            viewModel.probeRecovery(
                    FragmentUtils.isSaved(getSupportFragmentManager()));
        }
    }

    /**
     * Follows showToast's rotation change after 500 ms; unlike refreshContent it does not touch
     * the menu name text.
     */
    private void refreshLocale() {
        if (!isFinishing() && !isDestroyed()) {
            viewModel.ready.set(DeviceUtils.isDeviceReady());
            viewModel.refreshSlideshow();
        }
    }

    /**
     * Auto-update dialogs may finish after onStop, so results that arrive while stopped are
     * dropped.
     */
    private void onAutoUpdateReady(AutoUpdate autoUpdate) {
        if (!started) {
            return;
        }
        viewModel.setAutoUpdate(autoUpdate);
    }

    /**
     * Focus goes to the menu list so D-pad keys work on the menu at once.
     */
    private void openDrawerAndFocus() {
        drawerLayout.openDrawer(Gravity.START);
        ((ActivityMainBinding) binding).menuList.requestFocus();
    }

    private void openWifiSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }


    /**
     * The job name carries a file timestamp, and default print attributes are used. When no
     * PrintManager is available nothing happens and printing stays false.
     */
    public void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            printing = true;
            String name = "Document_" + DateUtils.formatFileTimestamp(System.currentTimeMillis());
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(name);
            PrintAttributes attributes = new PrintAttributes.Builder().build();
            printManager.print(name, adapter, attributes);
        }
    }

    /**
     * When no address is available, an alert with an OK button is shown. Otherwise the view model
     * loads the master password; showError is the path that opens the text entry whose value is
     * saved through saveMasterPassword.
     */
    public void showAdminDialog() {
        if (!AddressUtils.isAvailable()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(StringResources.notAvailable))
                    .setPositiveButton(getString(StringResources.ok),
                            (dialog, which) -> dismissDialog(dialog, which))
                    .show();
        } else {
            viewModel.loadMasterPassword();
        }
    }

    /**
     * Logs the display as off, then puts a time overlay into the main slot under the same tag, so
     * later lookups by "MainPlayerTag" find it instead of a player.
     */
    @Override
    public void showSavePower(String label, boolean enabled, String detail) {
        AppLog.log(Tag.DISP, LogEvent.DISP_STATE, "to", "off", "src", "savepower");
        resetSession();
        FragmentUtils.replace(getSupportFragmentManager(),
                TimeOverlayFragment.newInstance(label, enabled, detail), "MainPlayerTag",
                ((ActivityMainBinding) binding).fragmentContainer.getId());
    }

    /**
     * When createForData returns null, the session has still been reset, so the old content and
     * logo are gone and the slot is left unchanged.
     */
    @Override
    public void showPlayerData(boolean loop, PlayerData playerData, PowerByMelriZo powerByMelriZo) {
        resetSession();
        PlayerFragment playerFragment = PlayerFragment.createForData(
                playerData, loop, true);
        if (playerFragment != null) {
            FragmentUtils.replace(getSupportFragmentManager(),
                    playerFragment, "MainPlayerTag",
                    ((ActivityMainBinding) binding).fragmentContainer.getId());
            ((ActivityMainBinding) binding).powerByView.setSignage(powerByMelriZo, settings.getRotation());
        }
    }

    @Override
    public void onModeChanged(boolean experimental) {
        viewModel.refreshSlideshow();
    }

    /**
     * The kiosk callbacks in this class ignore events while stopped, so the controller is not
     * driven while the activity is in the background.
     */
    @Override
    public void onPlayerChanged(String contentId, KioskPlayer player) {
        if (!started) {
            return;
        }
        kioskController.notifyPlayerChanged(contentId, player);
    }

    /**
     * Serial output arrives from receiverRegistry and goes through the view model with its port id
     * and baud rate.
     */
    @Override
    public void writeToCom(String line, String comId, String baudRate) {
        if (!started) {
            return;
        }
        viewModel.sendExternalCommand(line, comId, baudRate);
    }

    /**
     * Redraws the menu when the display changes; the value itself is not used.
     */
    public void onDisplayChanged(int value) {
        if (!started) {
            return;
        }
        adapter.refreshMenu();
    }

    /**
     * The 500 ms delay lets the dialog close before the slideshow is rebuilt in onDelayedRefresh.
     */
    @Override
    public void onSettingsSaved() {
        DeviceCapabilities.postToMainDelayed(
                () -> onDelayedRefresh(), 500L);
    }

    /**
     * Accept gives FALSE, so auto-start is stored as off. The countdown is stopped here, but the
     * dialog is left to close itself.
     */
    @Override
    public void onAccept() {
        resultSubject.onNext(Boolean.FALSE);
        countdownSubscription.dispose();
    }

    /**
     * Always logs and updates the drawer lock. Lock task starts or stops only on devices not
     * managed by Esper and only when the lockTaskEnabled resource is true.
     */
    public void applyLockdown(boolean enabled) {
        lockdown = enabled;
        boolean isEsper = settings.isEsper();
        AppLog.log(Tag.BOOT, LogEvent.SYS_CAP,
                "lockdown", enabled ? "1" : "0",
                "esper", isEsper ? "1" : "0");
        if (!isEsper) {
            if (getResources().getBoolean(BoolResources.lockTaskEnabled)) {
                if (lockdown) {
                    DeviceCapabilities.startLockTaskIfPermitted(this);
                } else {
                    DeviceCapabilities.stopLockTaskIfActive(this);
                }
            }
        }
        updateDrawerLock();
    }

    /**
     * Lockdown is applied only when it differs from the current flag, which avoids starting lock
     * task again on every device update.
     */
    @Override
    public void showDevice(Device device) {
        boolean isLockdown = device.feature != null && device.feature.lockdown;
        if (isLockdown != lockdown) {
            applyLockdown(isLockdown);
        }
        adapter.bindDevice(device);
    }

    /**
     * Decline gives TRUE, the same outcome as letting the countdown run out.
     */
    @Override
    public void onDecline() {
        resultSubject.onNext(Boolean.TRUE);
        countdownSubscription.dispose();
    }

    /**
     * The menu's display option is stored as the view model's volume level.
     */
    public void setDisplayOption(int value) {
        viewModel.setVolumeLevel(value);
    }

    @Override
    public void onSessionStarted(KioskPlayer player, KioskSession kioskSession) {
        if (!started) {
            return;
        }
        kioskController.onSessionStarted(player, kioskSession);
    }

    /**
     * Logs an empty assignment and clears the session without putting anything new into the slot.
     */
    @Override
    public void showDefault() {
        AppLog.log(Tag.ASSIGN, LogEvent.SCREEN_ASSIGN,
                "kind", "none", "items", "0");
        resetSession();
    }

    /**
     * Acts only while the overlay is visible. It keeps the overlay visible only when the player
     * fragment is at its end, and hides it otherwise.
     */
    public void syncPlayerState() {
        if (viewModel.reportingService.isVisible()) {
            Fragment core = getSupportFragmentManager()
                    .findFragmentByTag("MainPlayerTag");
            if (core instanceof PlayerFragment) {
                boolean isEnded = ((PlayerFragment) core).isAtEnd();
                viewModel.reportingService.setVisible(isEnded);
            }
        }
    }

    /**
     * The module receives this activity, so the graph can hand it to code that needs the MainView;
     * applyState later injects the fields from this component.
     */
    @Override
    protected MainComponent createState() {
        return DaggerMainComponent.builder()
                .mainViewModelModule(new MainViewModelModule(this))
                .appComponent(App.getApp(this).getComponent())
                .build();
    }

    /**
     * A dialog already showing is updated in place rather than a second one stacked on it. A new
     * dialog's button calls exitWithReason.
     */
    @Override
    public void showMessage(String message, boolean newMessage) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.update(message,
                    getString(StringResources.exit), newMessage);
        } else {
            currentDialog = new MessageDialog(this, message,
                    getString(StringResources.exit), newMessage);
            currentDialog.setListener(() -> exitWithReason());
            currentDialog.show();
        }
    }

    public void finishActivity2() {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.activityMain;
    }

    /**
     * Exposes the view model's heartbeat gate to callers holding this activity.
     */
    public UpdateState getUpdateState() {
        return viewModel.heartbeatGate;
    }

    /**
     * The snapshot's uptime is overwritten with the value recorded in onCreate. A null snapshot is
     * returned as null.
     */
    public ConnectivityInfo getPlayerSession() {
        ConnectivityInfo status = viewModel.getStatusSnapshot();
        if (status != null) {
            status.uptime = startUptime;
        }
        return status;
    }

    @Override
    protected MainViewModel getViewModel() {
        return viewModel;
    }

    /**
     * True while the reporting overlay is visible. Otherwise it asks the fragment in the
     * container, found by id, whether it is in kiosk mode; any other fragment gives false.
     */
    public boolean isOverlayShown() {
        if (viewModel.reportingService.isVisible()) {
            return true;
        }
        Fragment core = getSupportFragmentManager()
                .findFragmentById(((ActivityMainBinding) binding).fragmentContainer.getId());
        if (core instanceof PlayerFragment) {
            return ((PlayerFragment) core).isKiosk();
        }
        return false;
    }

    @Override
    public void showTitle(String title) {
        ((ActivityMainBinding) binding).infoBar.titlePanel.label.setText(title);
    }

    /**
     * The url argument is not used: the message goes to showMessage, and forceUpdate becomes its
     * newMessage flag.
     */
    @Override
    public void showUpdateDialog(String url, boolean forceUpdate, String message) {
        showMessage(message, forceUpdate);
    }

    /**
     * The url is shown as the text of a plain message dialog.
     */
    @Override
    public void showUrl(String url) {
        MessageDialog messageDialog = new MessageDialog(this, url);
        messageDialog.show();
    }

    /**
     * Resets the player fragment in place rather than replacing the slot; any other fragment type
     * is left as it is.
     */
    @Override
    public void showSplash() {
        Fragment core = getSupportFragmentManager()
                .findFragmentById(((ActivityMainBinding) binding).fragmentContainer.getId());
        if (core instanceof PlayerFragment) {
            ((PlayerFragment) core).reset();
        }
    }

    /**
     * The rotation is passed so the input dialog matches the rotated screen.
     */
    @Override
    public void showError(String message) {
        new TextInputDialog2(this, settings.getRotation(), message,
                value -> onSelectedItem(value)).show();
    }

    /**
     * Reports the reporting service's paused state as global mute.
     */
    public boolean isGlobalMute() {
        return viewModel.reportingService.isPaused();
    }

    /**
     * Up, down and select are consumed only while the drawer is closed, to open it or ask for the
     * password. Menu toggles the drawer. Escape in lockdown asks for the password but is not
     * consumed. Any key-down not consumed yet is then offered to the player fragment.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Navigation keys open the drawer (or ask for the lockdown password) while it is closed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    checkLockdownPassword();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    checkLockdownPassword();
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ESCAPE && lockdown) {
                Device device = viewModel.getDevice();
                if (device != null && device.feature != null) {
                    lockdownController.onAttempt(device.feature.lockdownPassword);
                }
            }
            if (handleFragmentKey(event.getKeyCode()))
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Re-checks the drawer lock on every touch-down so lock task changes made elsewhere apply
     * before the gesture reaches the drawer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            updateDrawerLock();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void showOverlayText(String state) {
        ((ActivityMainBinding) binding).infoBar.overlayText.show(state);
    }

    /**
     * Called with the object made by createState; the cast assumes the base class passes that
     * object back unchanged.
     */
    @Override
    protected void applyState(Object state) {
        injectComponent((MainComponent) state);
    }

    /**
     * Does nothing before injection and setupViews. Otherwise it redraws the menu and passes the
     * chosen mode as the sync offset.
     */
    @Override
    public void onModeSelected(int mode) {
        if (viewModel == null || adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        viewModel.setSyncOffset(mode);
    }

    /**
     * Only display and split-screen fragments receive the config; any other content ignores it.
     */
    @Override
    public void applyConfig(AppConfig config) {
        Fragment core = getSupportFragmentManager()
                .findFragmentById(((ActivityMainBinding) binding).fragmentContainer.getId());
        if (core instanceof DisplayFragment) {
            ((DisplayFragment) core).applyConfig(config);
        } else if (core instanceof SplitScreenFragment) {
            ((SplitScreenFragment) core).applyConfig(config);
        }
    }

    /**
     * The token is applied as a rotation name, and content is refreshed 500 ms later through
     * refreshLocale.
     */
    @Override
    public void showToast(String token) {
        RotationUtils.applyRotation(((ActivityMainBinding) binding).rotationLayout, token);
        DeviceCapabilities.postToMainDelayed(
                () -> refreshLocale(), 500L);
    }

    /**
     * Does not finish the activity. It logs the account-hold state and puts AccountHoldFragment
     * into the main slot.
     */
    @Override
    public void finishActivity() {
        AppLog.log(Tag.MDM, LogEvent.PAIR_STATE, Level.WARN, "to", "account_hold");
        resetSession();
        FragmentUtils.replace(getSupportFragmentManager(),
                new AccountHoldFragment(), "MainPlayerTag",
                ((ActivityMainBinding) binding).fragmentContainer.getId());
    }

    /**
     * The connectivity flag is not used: any change triggers a refresh 500 ms later, provided the
     * activity is still started.
     */
    public void onNetworkChanged(boolean isConnected) {
        DeviceCapabilities.postToMainDelayed(
                () -> onDelayedCheck(), 500L);
    }

    /**
     * Request code 999 is the overlay-permission screen. On return the menu is redrawn and the
     * restart schedule re-armed, but only once the adapter exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999) {
            if (adapter != null) {
                adapter.refreshMenu();
                timeSettings.scheduleFromSettings();
            }
        }
    }

    /**
     * Back first closes the drawer. In lockdown it is swallowed. Otherwise the exit type is
     * recorded as BACK_PRESSED before the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!lockdown) {
            AppLog.log(Tag.PROC, LogEvent.EXIT_REQ, Level.NOTICE, "cause", "back_pressed");
            exitHandler.setUserExitType(UserExitType.BACK_PRESSED);
            super.onBackPressed();
        }
    }

    /**
     * The configuration is handled here without recreating the activity, so readiness is
     * re-evaluated and the slideshow rebuilt by hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.ready.set(DeviceUtils.isDeviceReady());
        viewModel.refreshSlideshow();
    }

    /**
     * Order matters: viewModel must already be injected when the body starts, and setupViews
     * creates the adapter, drawer and list that most later handlers use without null checks.
     * lockdownController is created last, so swipe and key paths that reach it rely on no input
     * arriving during onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra may be absent, in which case null is passed on.
        String launchReason = getIntent().getStringExtra("launch_reason");
        viewModel.setLaunchReason(launchReason);
        AutoPairHelper.applyAutoPair();
        kioskController = new KioskController(
                viewModel.reportingService,
                getSupportFragmentManager(),
                ((ActivityMainBinding) binding).fragmentContainer);
        // Links the reporting overlay to the player: visibility changes duck the player, and
        // isPlayerActive reports whether playback is at its end.
        viewModel.reportingService.setVisibilityListener(visible -> notifyPlayerFragment(visible));
        viewModel.reportingService.setActiveSupplier(() -> isPlayerActive());
        receiverRegistry.setKioskCallbacks(this);
        receiverRegistry.setComWriter(this);
        // Both permission requests may leave the activity or show system UI; their results come
        // back through onActivityResult and onRequestPermissionsResult.
        requestOverlayPermission();
        requestEmaPermission();
        startUptime = SystemClock.uptimeMillis();
        ((ActivityMainBinding) binding).setViewModel(viewModel);
        ((ActivityMainBinding) binding).setHost(this);
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        setupViews();
        // When the startup-flow resource is off, the first-run flag is still marked complete, so a
        // later build with the flow enabled does not show it.
        if (getResources().getBoolean(BoolResources.startupFlowEnabled)) {
            startStartupFlow();
        } else {
            if (!settings.isFirstTime()) {
                settings.setFirstTime(true);
            }
        }
        exitFullscreen();
        registerSystemUiListener();
        // An intent with the "KEEP_ON_TOP" action shows a long toast so the relaunch is visible to
        // the user.
        if ("KEEP_ON_TOP".equals(getIntent().getAction())) {
            Toast.makeText(this, StringResources.keepOnTopMessage, Toast.LENGTH_LONG).show();
        }
        // Lifecycle-bound observer, so it stops when the activity is destroyed without any manual
        // removal.
        viewModel.cacheManager.getForcedLiveData().observe(this, given0 -> onAdapterRefresh((Boolean) given0));
        lockdownController = new ConnectionRetrier(this, scheduler, settings);
        lockdownController.setListener(() -> resetToDefault());
        viewModel.syncPlayClient.attach(this, ((ActivityMainBinding) binding).overlayContainer, this);
    }

    /**
     * Dismisses the dialogs and the countdown this activity created, so none outlive it.
     */
    private void releaseResources() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (countdownSubscription != null) {
            countdownSubscription.dispose();
        }
    }

    /**
     * Undoes onCreate's wiring: the property callback, the UI listener, dialogs, the kiosk
     * controller, the camera client, Rx subscriptions and the network client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.updateMessage.removeOnPropertyChangedCallback(playerObserver);
        clearSystemUiListener();
        releaseResources();
        kioskController.reset();
        viewModel.syncPlayClient.release();
        if (disposables != null) {
            disposables.dispose();
        }
        App.getInstance().networkClient.clear();
    }

    /**
     * Dispatch is by item id. Switch items flip the stored preference and the row's switch
     * together, and other items open dialogs or call the view model. The drawer is closed after
     * every click, including ids that match no branch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id == IdResources.menuExit) {
            showExitDialog();
        } else if (id == IdResources.menuAdmin) {
            showAdminDialog();
        } else if (id == IdResources.menuAutoStart) {
            SwitchCompat switchCompat = view.findViewById(IdResources.itemSwitch);
            boolean newValue = !settings.isAutoStart();
            switchCompat.setChecked(newValue);
            settings.setAutoStart(newValue);
        } else if (id == IdResources.menuKeepOnTop) {
            boolean newValue = !settings.isKeepOnTop();
            settings.setKeepOnTop(newValue);
            adapter.setSleepMode(newValue);
        } else if (id == IdResources.menuDuration) {
            DurationDialog durationDialog = new DurationDialog(this);
            durationDialog.show();
        } else if (id == IdResources.menuKeepAwake) {
            SwitchCompat switchCompat = view.findViewById(IdResources.itemSwitch);
            boolean newValue = !settings.isKeepAwake();
            switchCompat.setChecked(newValue);
            settings.setKeepAwake(newValue);
        } else if (id == IdResources.menuRotation) {
            RotationDialog rotationDialog = new RotationDialog(this, settings, this);
            rotationDialog.show();
        } else if (id == IdResources.menuRefreshDevice) {
            if (!AddressUtils.isAvailable()) {
                MessageDialog messageDialog = new MessageDialog(this,
                        getString(StringResources.notAvailable));
                messageDialog.show();
            } else {
                ConfirmDialog dialog = new ConfirmDialog(this,
                        getString(StringResources.refreshDeviceMessage),
                        getString(StringResources.no),
                        getString(StringResources.ok),
                        new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void onCancel() {
                                viewModel.refreshDevice();
                            }
                        });
                dialog.show();
            }
        } else if (id == IdResources.menuAlarm) {
            SwitchCompat switchCompat = view.findViewById(IdResources.itemSwitch);
            boolean newValue = !settings.isAlarm();
            switchCompat.setChecked(newValue);
            settings.setAlarm(newValue);
            // Turning the alarm on opens the picker unless one is already showing, and the restart
            // is armed in onTimeSet. Turning it off cancels the schedule at once.
            if (newValue) {
                if (timePickerDialog == null || !timePickerDialog.isShowing()) {
                    showTimePicker();
                }
            } else {
                timeSettings.schedule(false, null);
            }
        } else if (id == IdResources.menuTroubleshoot) {
            // The wizard opens only for a known device id and when no "DialogTag" fragment exists,
            // which prevents stacking it on repeated clicks.
            String deviceUid = viewModel.currentUuid();
            if (!TextUtils.isEmpty(deviceUid)
                    && getSupportFragmentManager().findFragmentByTag("DialogTag") == null) {
                WizardFragment wizardFragment = WizardFragment.newInstance(deviceUid);
                wizardFragment.show(getSupportFragmentManager(), "DialogTag");
            }
        } else if (id == IdResources.menuRequireGesture) {
            boolean newValue = !settings.isRequireGesture();
            settings.setRequireGesture(newValue);
        } else if (id == IdResources.menuSimulateTouch) {
            boolean newValue = !settings.isSimulateTouch();
            settings.setSimulateTouch(newValue);
        } else if (id == IdResources.menuWebEmbedLink) {
            boolean newValue = !settings.isWebEmbedLink();
            settings.setWebEmbedLink(newValue);
        } else if (id == IdResources.menuInterval) {
            IntervalDialog intervalDialog = new IntervalDialog(this,
                    settings.getRotation(),
                    viewModel.getHeartbeatMs(),
                    viewModel.getPollIntervalMs(),
                    new IntervalDialog.OnIntervalListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onConfirmed(int interval, int timeout) {
                            viewModel.setDisplaySize(interval, timeout);
                        }
                    });
            intervalDialog.show();
        } else if (id == IdResources.menuAutoUpdate) {
            AutoUpdateDialog autoUpdateDialog = new AutoUpdateDialog(this, updater,
                    value -> handleAutoUpdate(value));
            autoUpdateDialog.show();
        } else if (id == IdResources.menuCheckUpdate) {
            viewModel.checkForUpdate();
        } else if (id == IdResources.menuDebugMode) {
            // After storing debug mode, runDelayedIfActive receives the DEBUG launch reason and a
            // 500 ms delay.
            boolean newValue = !settings.isDebugMode();
            settings.setDebugMode(newValue);
            adapter.setAutoUpdateChecked(newValue);
            DeviceCapabilities.runDelayedIfActive(this,
                    500L, LaunchReason.DEBUG.getValue());
        } else if (id == IdResources.menuConnection) {
            boolean adminMode;
            Device device = viewModel.getDevice();
            adminMode = device != null && device.isAdminMode();
            new ConnectionDialog(this, this, settings, adminMode).show();
        } else if (id == IdResources.menuAutoRecover) {
            boolean autoRecover = !settings.isAutoRecover();
            settings.setAutoRecover(autoRecover);
            adapter.setProofOfPlayChecked(autoRecover);
            exitHandler.setRecoveryEnabled(autoRecover);
        } else if (id == IdResources.menuTestCrash) {
            App.getInstance().testCrash();
        } else if (id == IdResources.menuTimezone) {
            viewModel.loadDisplayTimezone();
        } else if (id == IdResources.menuOfflineIndicator) {
            // Here the menu check mark and the view model are updated, and the preference is not
            // written directly.
            boolean useOffline = !settings.isOfflineIndicator();
            adapter.setLockChecked(useOffline);
            viewModel.setOfflineIndicator(useOffline);
        } else if (id == IdResources.menuShowDownloading) {
            boolean showDownloading = !settings.isShowDownloading();
            adapter.setSyncChecked(showDownloading);
            viewModel.setDownloadingStatusVisible(showDownloading);
        } else if (id == IdResources.menuConnectionSettings) {
            new ConnectionDialog2(this, this, settings).show();
        } else if (id == IdResources.menuSerial) {
            new SerialDialog(this, viewModel.cecHub, viewModel.externalSync).show();
        } else if (id == IdResources.menuStorage) {
            new StorageDialog(this).show();
        } else if (id == IdResources.menuCamera) {
            toggleCamera();
        } else if (id == IdResources.menuVideoSettings) {
            new VideoSettingsDialog(this, this).show();
        } else if (id == IdResources.menuStandalone) {
            confirmLockdownToggle();
        } else if (id == IdResources.menuMode) {
            new ModeDialog(this, this, settings).show();
        } else if (id == IdResources.menuOption) {
            new OptionDialog(this, viewModel.powerMonitor, settings).show();
        }
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Releases everything held by the network client after passing the event to the framework.
     */
    @Override
    public void onLowMemory() {
        AppLog.log(Tag.RES, LogEvent.MEM_BAND, Level.WARN, "to", "critical", "src", "onLowMemory");
        super.onLowMemory();
        App.getInstance().networkClient.releaseAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Code 1 is the camera request, and the camera starts only if permission was granted and the
     * activity is still started. Code 2 is the EMA request, where the result is logged and a grant
     * connects the client.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strings,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(i, strings, grantResults);
        cameraPermissionRequested = false;
        if (started && i == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewModel.syncPlayClient.startCamera();
        }
        if (i == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "ema", "state", "permitted");
                App.getInstance().emaClient.connect();
            } else {
                AppLog.log(Tag.MDM, LogEvent.FEAT_STATE, Level.WARN, "feat", "ema", "state", "blocked", "reason", "permission_denied");
            }
        }
    }

    /**
     * The slideshow is refreshed after restore only when fragment state had been marked saved, so
     * content is rebuilt from the view model.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (viewModel != null
                && FragmentUtils.isSaved(getSupportFragmentManager())) {
            viewModel.refreshSlideshow();
        }
    }

    /**
     * Returning from the print UI or from elsewhere clears printing and re-checks the drawer lock.
     */
    @Override
    protected void onResume() {
        super.onResume();
        printing = false;
        updateDrawerLock();
    }

    /**
     * The fragment manager is marked saved before super saves state, so probes and restores can
     * tell that transactions are now risky.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        FragmentUtils.markSaved(getSupportFragmentManager());
        super.onSaveInstanceState(outState);
        if (viewModel != null) {
            viewModel.saveState(outState);
        }
    }

    /**
     * A fresh start with an empty fragment manager triggers a first content load; otherwise the
     * existing slot content is kept.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        printing = false;
        startHeartbeat();
        timeSettings.scheduleFromSettings();
        scheduleTimeout();
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            viewModel.refreshSlideshow();
        }
    }

    /**
     * Clears everything onStart armed, plus any pending fullscreen Runnable, and resets the
     * lockdown password gate.
     */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        printing = false;
        handler.removeCallbacks(this);
        lockdownController.reset();
        timeSettings.cancel();
        stopHeartbeat();
        stopTimeoutTimer();
    }

    /**
     * Trims only for the RUNNING_* levels, reported while the app is still in the foreground;
     * background levels such as UI_HIDDEN are ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            App.getInstance().networkClient.trim();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitHandler.setUserExitType(UserExitType.LEAVE_HINT);
    }

    /**
     * Removing first keeps repeated focus gains from queuing more than one run. Losing focus
     * cancels the pending run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000L);
            updateDrawerLock();
        } else {
            handler.removeCallbacks(this);
        }
    }

    /**
     * Online state is shown through the sync check mark, which is the same row that
     * menuShowDownloading updates.
     */
    @Override
    public void setOnline(boolean online) {
        adapter.setSyncChecked(online);
    }

    @Override
    public void reloadPlayer() {
        if (viewModel != null) {
            viewModel.refreshSlideshow();
        }
    }

    /**
     * Runnable body posted by onWindowFocusChanged through handler.
     */
    @Override
    public void run() {
        exitFullscreen();
    }

    @Override
    public void onSessionUpdated(KioskSession kioskSession) {
        if (!started) {
            return;
        }
        kioskController.onSessionUpdated(kioskSession);
    }

    /**
     * Only clears the message dialog; no loading indicator is shown here.
     */
    @Override
    public void showLoading() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * The chosen sync host goes to the view model when one exists; otherwise it is dropped.
     */
    @Override
    public void onHostChosen(Host host) {
        MainViewModel svm = viewModel;
        if (svm != null) {
            svm.setSyncHost(host);
        }
    }

    /**
     * Keys reach the player's selectIndex only while the drawer is closed, so D-pad input drives
     * the menu while it is open.
     */
    public boolean handleFragmentKey(int keyCode) {
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            Fragment core = getSupportFragmentManager()
                    .findFragmentById(((ActivityMainBinding) binding).fragmentContainer.getId());
            if (core instanceof PlayerFragment) {
                return ((PlayerFragment) core).selectIndex(keyCode);
            }
        }
        return false;
    }

    /**
     * Fullscreen mode is shown through the lock check mark, the same row menuOfflineIndicator
     * updates.
     */
    @Override
    public void setFullScreenMode(boolean enabled) {
        adapter.setLockChecked(enabled);
    }

    protected void injectComponent(MainComponent component) {
        component.inject(this);
    }

    /**
     * The orientation is stored, the rotation applied to the layout at once, and content refreshed
     * 500 ms later through refreshContent.
     */
    @Override
    public void onRotationSelected(String name) {
        viewModel.updateOrientation(name);
        RotationUtils.applyRotation(((ActivityMainBinding) binding).rotationLayout, name);
        DeviceCapabilities.postToMainDelayed(
                () -> refreshContent(), 500L);
    }

    /**
     * Playback start hides the info bar's overlay text that showOverlayText displayed.
     */
    @Override
    public void startPlayback() {
        ((ActivityMainBinding) binding).infoBar.overlayText.hide();
    }
}
