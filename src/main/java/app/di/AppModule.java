/*
 * Holds the construction recipes for the application's shared objects; each takes its dependencies
 * as parameters and returns a new instance. The factory classes call these methods with inputs
 * from other providers and reject null results, so methods reached through them must return
 * non-null. The App given to the constructor is the root: provideContext returns it, and most
 * recipes take that Context back. provideDeviceController chooses an implementation at runtime
 * from a boolean resource and reflection, and provideSessionManager chooses from
 * EmaServiceClient.isServiceInstalled.
 */
package app.di;

import android.content.Context;

import androidx.room.Room;

import app.health.BoolResources;
import app.health.HealthReporter;
import app.health.KeepTopMonitor;
import app.main.di.AnalyticsSink;
import app.mdm.AmazonSignageController;
import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;
import app.mdm.ScreenshotUploader;
import app.mdm.UnsupportedDeviceAdapter;
import app.playback2.SlideCacheManager;
import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.DefaultStatusProvider;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import java.lang.reflect.Constructor;

import dagger.Lazy;

import scheduler.DefaultSchedulerProvider;
import scheduler.SchedulerProvider;

import playback.PlaybackTracker;

import com.google.gson.Gson;

import repository.AutoUpdateRepository;
import repository.DefaultAutoUpdateRepository;

import commands.CommandHandler;

public class AppModule {
    /**
     * The application instance, which provideContext also returns as the Context.
     */
    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    Context provideContext() {
        return app;
    }

    public AppPreferences provideStorage(Context context) {
        return new AppPreferences(context);
    }

    public ApiKeys provideDeviceUtils() {
        return new ApiKeys();
    }

    PlaybackTracker provideAnalytics(){
        return new PlaybackTracker();
    }

    HealthReporter provideLocalStore(Context context){
        return new HealthReporter(context);
    }

    KeepTopMonitor provideSyncManager(Context context, AppPreferences storage, SchedulerProvider dispatchers){
        // The cast holds when the Context comes from provideContext, which returns the App; any
        // other Context would throw ClassCastException here.
        return new KeepTopMonitor((App) context, storage, dispatchers);
    }
    //具体实现 本地数据库
    CacheDatabase provideCacheDatabase(Context context){
        // Each call builds a new Room database object over the file named cache-database. Callers
        // that need one shared instance have to reuse the result instead of calling this again.
        return Room.databaseBuilder(context, CacheDatabase.class, "cache-database").build();
    }
    FileStorage provideDisplayUtils(){
        return new FileStorage();
    }
    AutoUpdateRepository provideApiClient(AppPreferences storage, Gson httpClient,
                                          SchedulerProvider dispatchers, SlideCacheManager jsonParser){
        return new DefaultAutoUpdateRepository(storage, httpClient, dispatchers, jsonParser);
    }

    SlideCacheManager provideJsonParser(){
        return new SlideCacheManager();
    }

    EmaServiceClient provideEmaClient(Context context, SchedulerProvider dispatchers){
        return new EmaServiceClient(context, dispatchers);
    }

    //初始化设备控制器:开关打开时反射加载 EsperController，失败或未开启则用默认实现
    StatusProvider provideDeviceController(Context context, AppPreferences storage) {
        // Reads the flag through the Context's Resources; a missing resource id throws
        // Resources.NotFoundException, which is not caught.
        boolean isAmazon = context.getResources().getBoolean(BoolResources.esperEnabled);
        if (isAmazon) {
            try {
                Class<?> clazz = Class.forName("com.melrizo.player.util.EsperController");
                Constructor<?> ctor = clazz.getConstructor(Context.class, AppPreferences.class);
                // The class needs a public constructor taking (Context, AppPreferences). Any
                // Exception lands in the empty catch and falls through to the default, including
                // ClassNotFoundException, NoSuchMethodException, a constructor failure or a failed
                // cast. Errors still propagate.
                return (StatusProvider) ctor.newInstance(context, storage);
            } catch (Exception ignore) {
            }
        }
        return new DefaultStatusProvider();
    }

    MdmCommandHandler provideWorkScheduler(DeviceControl sessionManager,
                                      Lazy taskFactory){
        return new MdmCommandHandler(sessionManager, taskFactory);
    }

    DeviceControl provideSessionManager(Context context,
                                             EmaServiceClient emaClient, SchedulerProvider dispatchers){
        // The UnsupportedDeviceAdapter branch takes only the Context; emaClient and dispatchers
        // are passed to the other controller.
        if (!EmaServiceClient.isServiceInstalled(context)) {
            return new UnsupportedDeviceAdapter(context);
        }
        return new AmazonSignageController(context, emaClient, dispatchers);
    }

    SchedulerProvider provideDispatchers(){
        return new DefaultSchedulerProvider();
    }

    ScreenshotUploader provideEventBus(){
        return new ScreenshotUploader();
    }

    CommandHandler provideFileDownloader(Context context, SchedulerProvider dispatchers,
                                         AppPreferences storage){
        return new CommandHandler(context, dispatchers, storage);
    }

    AnalyticsSink provideNetworkMonitor(Context context){
        return new AnalyticsSink(context);
    }

}
