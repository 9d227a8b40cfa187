/*
 * Declares the application's injection entry points and the accessors for objects in the
 * dependency graph. The two inject methods take App and ScreenStateReceiver as the targets to
 * fill. Several getters match AppModule provide methods by name rather than by returned type: for
 * example, getSyncManager pairs with provideSyncManager and so yields a KeepTopMonitor, and
 * getLocalStore yields the HealthReporter from provideLocalStore.
 */
package app.di;

import android.content.Context;

import app.health.HealthReporter;
import app.health.KeepTopMonitor;
import app.mdm.DeviceControl;
import app.settings.AppPreferences;
import app.settings.AppSettings;
import app.socket.Logger;

import com.melrizo.player.App;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.StatusProvider;

import receiver.ScreenStateReceiver;

import scheduler.SchedulerProvider;

import playback.PlaybackTracker;

import repository.AutoUpdateRepository;

import repository.Repository;

import player.PlayerRepository;

/**
 * 全局依赖注入组件
 */
public interface AppComponent {
    //此处 inject 需要注入的类
    void injectApp(App app);
    void injectTarget(ScreenStateReceiver target);

    Context getContext();

    AppPreferences getStorage();

    PlaybackTracker getAnalytics();

    RequestProxy getRequestProxy();

    Logger getAppConfig();

    SchedulerProvider getDispatchers();

    AutoUpdateRepository getApiClient();

    KeepTopMonitor getSyncManager();

    FileStorage getDisplayUtils();

    PlayerRepository getDataSource();

    //获取设备控制器
    StatusProvider getDeviceController();

    CacheDatabase getCacheDatabase();

    Repository getCacheStore();

    AppSettings getPreferences();

    DeviceControl getSessionManager();

    HealthReporter getLocalStore();

}
