/*
 * Contract between the main screen's view model and its activity: one call each for showing
 * device, configuration, player data, connection state, messages, dialogs and loading states, and
 * for ending the activity.
 */
package app.main.di;

import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.PowerByMelriZo;

import app.dialog.RotationDialog;
import app.dialog.TutorialDialog;

/**
 * Extending Runnable and both dialog listener interfaces means the one object that implements this
 * view can also be scheduled as a task and receive rotation and tutorial dialog callbacks.
 */
public interface MainView extends BaseView, Runnable, RotationDialog.RotationListener, TutorialDialog.TutorialListener {

    void finishActivity();

    void showTitle(String title);

    void showDevice(Device device);

    void applyConfig(AppConfig config);

    void showUrl(String url);

    void setOnline(boolean isOnline);

    void showMessage(String message, boolean important);

    void showPlayerData(boolean splashShowing, PlayerData playerData, PowerByMelriZo powerBy);

    void startPlayback();

    void reloadPlayer();

    void showSplash();

    void showToast(String message);

    void showError(String message);

    void showLoading();

    void showDefault();

    void showOverlayText(String text);

    void showSavePower(String label, boolean enabled, String detail);

    void setFullScreenMode(boolean setFullScreen);

    void showUpdateDialog(String url, boolean forceUpdate, String message);
}
