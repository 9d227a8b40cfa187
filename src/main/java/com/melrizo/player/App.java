/*
 * Android Application that starts the app in a fixed order when it is created: file logging first,
 * then the dependency graph, which fills the public fields, then monitors and crash hooks, and
 * last an optional auto-update. A process whose command line ends in ":ytdlp" skips all of that
 * and only records the instance. The static instance and main-thread handler expose the
 * application and its main looper to callers. scheduleLogMessage keeps at most one pending delayed
 * message in disposable, and onTerminate disposes it.
 */
package com.melrizo.player;

import commands.CommandHandler;
import repository.Repository;
import app.device.DeviceCapabilities;
import app.di.AppComponent;
import app.di.DaggerAppComponent;
import app.health.BoolResources;
import app.health.HealthReporter;
import app.health.KeepTopMonitor;
import app.logging.DeviceConnector;
import app.logging.LogConfig;
import app.logging.LogFormat;
import app.main.di.AnalyticsSink;
import app.di.AppModule;
import playback.PlaybackTracker;
import app.playback2.SlideCacheManager;
import player.PlayerRepository;
import scheduler.SchedulerProvider;
import app.settings.AppPreferences;
import app.settings.AppSettings;
import app.socket.Logger;
import app.socket.ServerSelector;
import repository.AutoUpdateRepository;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import app.mdm.MdmCommandHandler;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.FileSink;
import com.melrizo.optlog.MemoryWindow;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.data.updater.UpdateAppWorker;
import com.melrizo.player.receiver.OptLogExportProvider;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import android.app.Application;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.instacart.library.truetime.TrueTime;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

/**
 * Implementing Configuration.Provider lets WorkManager take its configuration from
 * getWorkManagerConfiguration.
 */
public class App extends Application implements Configuration.Provider {
	static {
		// This runs when the class loads, before any instance exists, so the native methods at the
		// end are bound before they can be called. If the library cannot be loaded, class
		// initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("melrizo");
	}

	/**
	 * Set in initAppComponents, or directly in onCreate for the ytdlp process. It is null before
	 * onCreate runs.
	 */
	private static App instance;
	/**
	 * volatile, so other threads see the Handler assigned during startup without locking. It is
	 * null until initAppComponents runs.
	 */
	public static volatile Handler mainHandler;
	private AppComponent component;

	/**
	 * The public fields below are assigned by component.injectApp. Each is null before that call,
	 * and stays null in the ytdlp process, which returns before injection.
	 */
	public EmaServiceClient emaClient;
	public ApiKeys dataSource;
	public HealthReporter appConfig;
	public KeepTopMonitor sessionManager;
	public Repository cacheManager;
	public FileStorage preferences;
	public AutoUpdateRepository sessionStore;
	public SlideCacheManager settingsRepository;
	public PlaybackTracker eventBus;
	public StatusProvider storageHelper;
	public AppPreferences featureFlags;
	public MdmCommandHandler timeSource;
	public RequestProxy requestProxy;
	public RestDataDomain restDataDomain;
	public SchedulerProvider clock;
	public ServerSelector analyticsTracker;
	public Logger updateScheduler;
	public CommandHandler serverClock;
	public PlayerRepository playerController;
	public AppSettings deviceInfo;
	public AnalyticsSink networkClient;

	/**
	 * Holds the pending timer from scheduleLogMessage. Each call replaces it, and the next call or
	 * onTerminate disposes it.
	 */
	private Disposable disposable;
	/**
	 * Both fields are set only when initLogging gets far enough. They stay null in the ytdlp
	 * process or when an earlier logging step throws, which is why onTrimMemory checks fileSink
	 * for null.
	 */
	private DeviceConnector logManager;
	private FileSink fileSink;
	private DeviceCapabilities capabilities;

	private void initAppComponents() {
		instance = this;
		// The Handler is bound to the main looper, so work posted to it runs on the UI thread
		// whichever thread posts it.
		mainHandler = new Handler(instance.getMainLooper());
		initLogging();
		// AppModule receives this application, and injectApp then assigns the public fields from
		// the graph.
		component = DaggerAppComponent.builder()
				.appModule(new AppModule(this))
				.build();
		component.injectApp(this);
		// sessionManager, updateScheduler and timeSource are null until injectApp has run, so these
		// calls must stay after it.
		sessionManager.start();
		updateScheduler.addListener(timeSource);

		// featureFlags is injected above, so this check must follow injectApp. When it returns
		// true, WebView contents in this process become inspectable by remote debugging tools.
		if (featureFlags.isDebugMode()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public static synchronized App getInstance() {
		// Returns null until onCreate has assigned instance.
		return instance;
	}

	public static App getApp(Activity activity) {
		// The cast succeeds only when the activity's application object is this class.
		return  (App) activity.getApplication();
	}


	/**
	 * Initializes file logging before the app component is built.
	 * Skipped in the ytdlp process; any failure is ignored.
	 */
	private void initLogging() {
		try {
			// Checked first, so the ytdlp process creates no log sink, capabilities or exporter.
			if (isYtdlpProcess()) return;
			LogConfig config = LogConfig.forDir(getFilesDir());
			LogFormat format = LogFormat.DEFAULT;
			// The sink stays in a local until start, configure and attach have run, and the field
			// is assigned only afterwards. A throw in one of those steps therefore leaves the
			// field null.
			FileSink fileSink = new FileSink(config, format, "", "5.19.61");

			fileSink.start();
			AppLog.configure(config, fileSink);
			fileSink.attach(this);
			// Registers getLogContext as the sink's source of memory samples.
			fileSink.setSampleProvider(this:: getLogContext);
			this.fileSink = fileSink;
			AppLog.setSessionId("MELRIZO-DEBUG");
			// Capabilities are created inside the same try, after the sink field is set. If init
			// throws, fileSink is kept but logManager stays null.
			capabilities = new DeviceCapabilities(this);
			capabilities.init();
			// The exporter writes to the app-specific external files directory and is handed to
			// OptLogExportProvider. getLogExporter returns null if this line is not reached.
			this.logManager = new DeviceConnector(this.fileSink, format, this.getExternalFilesDir(null), this.getPackageName());
			OptLogExportProvider.setHandler(this.logManager);
		} catch (Throwable ignored) {
		}
	}

	private static boolean isYtdlpProcess() {
		// /proc/self/cmdline holds the process name followed by NUL bytes. Android names a private
		// secondary process as the package plus ":" plus a suffix. Example:
		// "com.melrizo.player:ytdlp\0" reads back as "com.melrizo.player:ytdlp", which ends with
		// ":ytdlp".
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
			String cmd = reader.readLine();
			return cmd != null && cmd.trim().replace("\0", "").endsWith(":ytdlp");
		} catch (Throwable ignored) {
			// Any read failure, including a missing file, counts as the main process, so full
			// startup runs.
			return false;
		}
	}

	private void showLogMessage(String message, Long duration) {
		// Called on clock.main() when the timer from scheduleLogMessage fires. The stopped check
		// is made at that moment, not when the message was scheduled.
		if (sessionManager.isActivityStopped()) {
			DeviceUtils.showMessage(this, message);
		}
	}

	private MemoryWindow.Sample getLogContext() {
		// Captures a fresh memory sample each time the file sink asks for one.
		return com.melrizo.optlog.MemorySampler.capture(this);
	}

	private void initCrashTools() {
		// Errors that reach RxJava without an onError handler are printed here instead of going to
		// RxJava's default handler, which rethrows them on the current thread.
		RxJavaPlugins.setErrorHandler(throwable -> {
			throwable.printStackTrace();
		});

		storageHelper.refresh();
		emaClient.connect();

		TrueTime
				.build()
				.withLoggingEnabled(false)
				.withSharedPreferencesCache(this);
	}

	@Override
	public Configuration getWorkManagerConfiguration() {
		// The only setting changed from WorkManager's defaults is the minimum logging level.
		return new Configuration.Builder()
				.setMinimumLoggingLevel(5)
				.build();
	}

	/**
	 * Shows a message after the given delay, or at once when the delay is not positive.
	 * A message still waiting to be shown is cancelled.
	 * @param seconds Delay in seconds before the message is shown.
	 * @param message The message to be shown.
	 */
	public void scheduleLogMessage(int seconds, String message) {
		if (disposable != null) {
			disposable.dispose();
		}
		// A delay of zero or less shows the message at once. On both paths the message appears
		// only while sessionManager reports the activity as stopped.
		if (seconds > 0) {
			// observeOn(clock.main()) moves the timer result to the main scheduler that clock
			// provides. Example: scheduleLogMessage(10, "A"), then scheduleLogMessage(5, "B")
			// three seconds later, disposes A's timer. Only B can show, about eight seconds after
			// the first call.
			disposable = Single.timer(seconds, TimeUnit.SECONDS)
					.observeOn(clock.main())
					.subscribe(x -> showLogMessage(message, x));
		} else {
			if (sessionManager.isActivityStopped()) {
				DeviceUtils.showMessage(this, message);
			}
		}
	}

	public AppComponent getComponent() {
		return component;
	}

	public long getServerTime() {
		// Requires injectApp to have run, since serverClock is null before that and in the ytdlp
		// process.
		return this.serverClock.getServerTime();
	}

	public DeviceConnector getLogExporter() {
		return this.logManager;
	}

	public boolean isLoggingEnabled() {
		return sessionManager.isActivityStopped();
	}

	@Override
	public void onCreate() {
		// The ytdlp process runs only super.onCreate and records instance. No Firebase, logging,
		// injection or crash tools start there, so every injected field stays null in that
		// process.
		if (isYtdlpProcess()) {
			super.onCreate();
			instance = this;
			return;
		}

		FirebaseApp.initializeApp(this);
		super.onCreate();

		DeviceUtils.init();
		// Whether permissions are granted, and whether auto-update runs below, are both decided by
		// boolean resources read from this process's resources.
		if (getResources().getBoolean(BoolResources.grantPermissionsEnabled)) {
			com.melrizo.player.util.DeviceCapabilities.grantPermissions(this);
		}

		initAppComponents();
		// initCrashTools uses storageHelper and emaClient, which initAppComponents injects, so the
		// order of these two calls cannot be swapped.
		initCrashTools();

		if (getResources().getBoolean(BoolResources.autoUpdateEnabled)) {
			// sessionStore is injected, so this call must stay after initAppComponents.
			UpdateAppWorker.applyUpdate(this, sessionStore.getAutoUpdate());
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Cancels a pending delayed message so its timer cannot fire after termination. The field
		// is reset to null so a later call does not dispose the same timer again.
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}

		// Counterpart of sessionManager.start in initAppComponents.
		sessionManager.stop();
	}

	@Override
	public void onTrimMemory(int v) {
		super.onTrimMemory(v);
		// fileSink is null in the ytdlp process or when initLogging failed before assigning it, so
		// trimming is skipped there.
		if (fileSink != null) {
			fileSink.trim();
		}
	}

	/**
	 * These methods are implemented in the library loaded by the static block, which has always
	 * run before an instance can call them.
	 */
	public native String secretKeyX96Prod();
	public native String secretKeyX96();
	public native String accessKeyIdApiV5();
	public native String secretAccessKeyApiV5();
	public native String accessKeyIdWeb();
	public native String secretAccessKeyWeb();
	public native String accessKeyIdPoP();
	public native String secretAccessKeyPoP();
	public native String accessKeyId();
	public native String secretAccessKey();
	public native String accessKeyIdMdm();
	public native String secretAccessKeyMdm();
	public native String provisioningIv();
	public native String provisioningKey();
	public native String aesIv();
	public native String aesSalt();
	public native String appUrlKeyApiV5();
	public native String aericastUrlKeyApiV5();
	public native String testCrash();
	public native String aesPassword();
}
