/*
 * Shows the splash screen: it applies the stored rotation, optionally displays a splash image, and
 * can require an access code before continuing. Control runs from onCreate to either the password
 * dialog or requestStoragePermissions. A correct code or the permission result leads on to
 * startDelayedLaunch, which launches the main screen after a short timer or shows a tutorial
 * dialog with a countdown. Every path that continues ends in finish(). onCreate reads settings
 * right after super.onCreate, so the injection through applyState and injectComponent must already
 * have happened by then. onDestroy disposes of any timer still running so that no launch fires
 * afterwards.
 */
package com.melrizo.player.view.splash;

import app.dialog.TutorialDialog;
import app.splash.SplashListener;
import app.settings.AppPreferences;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melrizo.player.App;
import com.melrizo.player.R;
import com.melrizo.player.util.GlideWith;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.DataActivity;
import com.melrizo.player.view.video.WebVideoPlayerActivity;

import app.databinding.SplashActivityBinding;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends DataActivity implements BaseView, TutorialDialog.TutorialListener {
    private String launchReason;
    private Disposable delayDisposable;
    private Disposable countdownDisposable;
    /**
     * Defaults to two seconds and can be overridden by the intent extra read in onCreate.
     */
    private int delaySeconds = 2;

    String[] passwords;
    /**
     * Because it is static, the count of wrong codes persists across instances within the same
     * process.
     */
    private static int exitAttempts = 0;

    // Set while the storage permission request is in flight.
    private boolean permissionRequestPending = false;

    // The access-code dialog while it is shown.
    private AlertDialog accessDialog;

    /**
     * Filled by SplashActivityFieldInjector through the component's onSplash.
     */
    AppPreferences settings;

    /**
     * Closing the dialog also finishes the activity, so cancelling never reaches the main screen.
     */
    private void onCancelPressed(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    /**
     * Matches the input against each configured password, ignoring case. On a match it closes the
     * dialog, moves on to permissions, and clears the access-code flag so later launches skip the
     * dialog. An empty array never matches.
     */
    private void onPasswordSubmitted(EditText editText, View buttonView) {
        String password = editText.getText().toString();

        // compare input password to local password
        for (String localPassword : this.passwords) {
            if (password.equalsIgnoreCase(localPassword)) {
                if (accessDialog != null) {
                    accessDialog.dismiss();
                    accessDialog = null;
                }
                requestStoragePermissions();
                settings.setAccessCode(false);
                return;
            }
        }
        exitAttempts++;
        // The fourth wrong entry in total (0, 1, 2, 3, then 4) finishes the activity; earlier
        // wrong entries only clear the field.
        if (exitAttempts >= 4) {
            finish();
        } else {
            editText.setText("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }

    @Override
    public Class getViewModelClass() {
        return SplashViewModel.class;
    }

    @Override
    protected void applyState(Object state) {
        injectComponent((SplashListener) state);
    }

    @Override
    protected SplashListener createState() {
        return SplashActivityComponent.builder()
                .withSplashComponentModule(new SplashComponentModule())
                .withModule(App.getApp(this).getComponent())
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to 2 seconds when the extra is absent.
            delaySeconds = intent.getIntExtra("DELAY_TIME_KEY", 2);
            launchReason = intent.getStringExtra("launch_reason");
        }
        String rotation = settings.getRotation();
        RotationUtils.applyRotation(((SplashActivityBinding) binding).vRotatedView, rotation);
        boolean isKiosk = (getResources().getBoolean(R.bool.enable_kiosk))? true : false;
        // Kiosk mode or the no_splash flag hides the image, and the image is then not loaded at
        // all.
        boolean hideSplash = (isKiosk || getResources().getBoolean(R.bool.no_splash))? true : false;
        ((SplashActivityBinding) binding).ivSplash.setVisibility(hideSplash ? View.GONE : View.VISIBLE);

        if (!hideSplash) {
            loadSplashImage(rotation);
        }

        // The access-code gate comes first, so permissions are requested only after a correct
        // code.
        if (settings.isAccessCode()) {
            showPasswordDialog();
        } else {
            requestStoragePermissions();
        }
    }

    private void showPasswordDialog() {
        passwords = this.getResources().getStringArray(R.array.share_passwords);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View passwordSplashDialog = inflater.inflate(R.layout.dialog_password_splash, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(passwordSplashDialog);
        EditText editText = passwordSplashDialog.findViewById(R.id.et_password_input);
        // The positive button gets a null listener here and a real one after show(). This keeps
        // the dialog open on a wrong entry, since an AlertDialog button listener set through the
        // builder dismisses the dialog.
        dialogBuilder.setCancelable(false).setPositiveButton(this.getResources().getString(R.string.ok), null)
                .setNegativeButton(this.getResources().getString(R.string.cancel), (dialog, which) -> {
                    onCancelPressed(dialog, which);
                });
        final AlertDialog passwordDialog = dialogBuilder.create();
        accessDialog = passwordDialog;
        passwordDialog.setCancelable(false);
        passwordDialog.show();
        // getButton returns the button only once the dialog has been shown, which is why this
        // follows show().
        final Button okButton = passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(view -> onPasswordSubmitted(editText, view));
    }

    private void loadSplashImage(String rotation) {
        int splashId = R.drawable.splash;
        // Reverse rotations use a separate drawable.
        if (DeviceUtils.isReverseRotation(rotation)) {
            splashId = R.drawable.splash_reverse;
        } // end if

        ((SplashActivityBinding) binding).ivSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image skips both the disk cache and the memory cache, and onDestroy clears it from
        // the view.
        GlideWith.withFragmentActivity(this)
                .loadResourceId(splashId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(((SplashActivityBinding) binding).ivSplash);
    }

    private void startCountdown() {
        TutorialDialog tutorialDialog = new TutorialDialog(this, true, this, settings.getRotation());
        tutorialDialog.show();

        // A one-element array lets the lambdas change the counter. doOnNext decrements before
        // subscribe reads the value, so the first tick shows 13 and 0 is reached on the fourteenth
        // second.
        int[] countdown = new int[]{14};
        countdownDisposable =  Observable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(aLong -> decrementCounter(countdown, aLong))
                .subscribe(aLong -> {
                    tutorialDialog.updateCountdown(countdown[0]);
                    if (countdown[0] == 0) {
                        tutorialDialog.dismiss();
                        DeviceUtils.launchMain(this, launchReason);
                        finish();
                        // Disposing from inside the subscriber stops any further ticks after the
                        // launch.
                        countdownDisposable.dispose();
                    } // end if
                });
    }

    /**
     * Ignores the tick value; each emission simply subtracts one.
     */
    private static void decrementCounter(int[] countdown, Long aLong) {
        countdown[0] = countdown[0] - 1;
    }

    private void onDelayFinished(Long time) {
        DeviceUtils.launchMain(this, launchReason);
        finish();
    }

    /**
     * Stops the countdown and opens the video player with a fixed video address instead of the
     * main screen.
     */
    @Override
    public void onAccept() {
        countdownDisposable.dispose();
        Intent intent = new Intent(SplashActivity.this, WebVideoPlayerActivity.class);
        intent.putExtra("PATH_VIDEO_KEY", "https://player.vimeo.com/video/230293189?autoplay=1");
        startActivity(intent);
        finish();
    }

    @Override
    public void onDecline() {
        countdownDisposable.dispose();
        DeviceUtils.launchMain(this, launchReason);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((SplashActivityBinding) binding).ivSplash.setImageDrawable(null);

        // Cancels a pending delay timer so that onDelayFinished cannot launch anything after
        // destruction.
        if (delayDisposable != null && !delayDisposable.isDisposed()) {
            delayDisposable.dispose();
        }

        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
    }


    private void requestStoragePermissions() {
        // When the configuration turns storage permissions off, the activity goes straight to the
        // delayed launch.
        if (!getResources().getBoolean(R.bool.storage_permissions)) {
            startDelayedLaunch();
            return;
        }

        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // On API 30 and above, MANAGE_EXTERNAL_STORAGE is also requested unless the app is already
        // the storage manager.
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                permissions.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            } // end if
        } // end if

        if (!permissions.isEmpty()) {
            permissionRequestPending = true;
            String[] array = new String[permissions.size()];
            permissions.toArray(array);
            // Request code 102 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, array, 102);
        } else {
            startDelayedLaunch();
        }
    }

    private void startDelayedLaunch() {
        boolean configKiosk = getResources().getBoolean(R.bool.enable_kiosk);
        boolean configCountdown = getResources().getBoolean(R.bool.enable_countdown);
        // The plain timer is used if dialogs are disabled, it is the first run, kiosk mode is on,
        // or the countdown is off. For example, with dialogs enabled, not the first run, kiosk off
        // and countdown on, the tutorial countdown runs instead.
        if (!getResources().getBoolean(R.bool.enable_dialog) ||
                settings.isFirstTime() || configKiosk || !configCountdown) {
            delayDisposable = Single.timer(delaySeconds, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> onDelayFinished(aLong));
        } else {
            startCountdown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Continues whatever the grant results, so a denied permission does not block the
            // launch.
            case 102:
                permissionRequestPending = false;
                startDelayedLaunch();
                break;
            default:
                break;
        } // end switch
    }

    /**
     * Hands this activity to the component, which sets settings.
     */
    protected void injectComponent(SplashListener component) {
        component.onSplash(this);
    }

}
