package com.melrizo.player;

import app.command.CommandHandler;
import app.data.Repository;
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
import app.module.AppModule;
import app.playback.PlaybackTracker;
import app.playback2.SlideCacheManager;
import app.player.PlayerRepository;
import app.schedulers.SchedulerProvider;
import app.settings.AppPreferences;
import app.settings.AppSettings;
import app.socket.Logger;
import app.socket.ServerSelector;
import app.update.AutoUpdateRepository;

import Y5.r_2;
import b6.b_2;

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
import com.melrizo.player.util.DeviceUtils2;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;

import e0.a_2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

public class App extends a_2 implements androidx.work.a_2.c_2 {
	static {
		// Loaded when the class is initialised, so the native methods below can be resolved before
		// any instance exists.
		System.loadLibrary("melrizo");
	}

	private static App instance;
	public static volatile Handler mainHandler;
	private AppComponent component;

	public FileStorage fileStorage;
	public SchedulerProvider schedulerProvider;
	public AppPreferences repository;
	public AppSettings settings;
	public AnalyticsSink analyticsSink;
	public ApiKeys apiKeys;
	public Repository repositoryImpl;
	public PlayerRepository playerRepository;
	public StatusProvider logger;
	public PlaybackTracker bus;
	public SlideCacheManager slideCacheManager;
	public CommandHandler commandHandler;
	public RequestProxy requestProxy;
	public RestDataDomain restDataDomain;
	public KeepTopMonitor monitor;
	public HealthReporter healthReporter;
	public EmaServiceClient emaServiceClient;
	public Logger worker;
	public AutoUpdateRepository repositoryKey;
	public ServerSelector serverSelector;
	public MdmCommandHandler mdmCommandHandler;

	private b_2 disposable;
	private DeviceConnector logManager;
	private FileSink fileSink;
	private DeviceCapabilities capabilities;

	private void initAppComponents() {
		// instance is set before the component is built, so getInstance already returns this app
		// while injection runs.
		instance = this;
		mainHandler = new Handler(instance.getMainLooper());
		// Logging starts before the component is built so that it is running when the injected
		// objects are created. Any failure inside is swallowed, so fileSink and logManager may
		// stay null and getLogExporter may return null.
		initLogging();
		component = DaggerAppComponent.builder()
				.appModule(new AppModule(this))
				.build();
		component.injectApp(this);
		// monitor, worker and mdmCommandHandler are null until injectApp has run, so these calls
		// must stay after it.
		monitor.start();
		worker.attach(mdmCommandHandler);

		if (repository.isDebugMode()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public static synchronized App getInstance() {
		return instance;
	}

	public static App getApp(Activity activity) {
		// The cast holds only when the activity belongs to this application.
		return  (App) activity.getApplication();
	}


	/**
	 * Initializes file logging before the app component is built.
	 * Skipped in the ytdlp process; any failure is ignored.
	 */
	private void initLogging() {
		try {
			if (isYtdlpProcess()) return;
			LogConfig config = LogConfig.forDir(getFilesDir());
			LogFormat format = LogFormat.DEFAULT;
			FileSink fileSink = new FileSink(config, format, "", "5.19.61");

			fileSink.start();
			AppLog.init(config, fileSink);
			fileSink.attach(this);
			fileSink.setSampleProvider(this:: getLogContext);
			this.fileSink = fileSink;
			AppLog.setTag("MELRIZO-DEBUG");
			capabilities = new DeviceCapabilities(this);
			capabilities.init();
			this.logManager = new DeviceConnector(this.fileSink, format, this.getExternalFilesDir(null), this.getPackageName());
			OptLogExportProvider.registerHandler(this.logManager);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Static and free of fields, so onCreate can call it before anything is set up.
	 */
	private static boolean isYtdlpProcess() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
			String cmd = reader.readLine();
			// cmdline holds the arguments separated and ended by NUL characters, so NULs are
			// removed before the suffix test; "pkg:ytdlp\0" becomes "pkg:ytdlp" and matches. Any
			// read error counts as not the ytdlp process.
			return cmd != null && cmd.trim().replace("\0", "").endsWith(":ytdlp");
		} catch (Throwable ignored) {
			return false;
		}
	}

	private void showLogMessage(String message, Long duration) {
		if (monitor.isActivityStopped()) {
			DeviceUtils.showMessage(this, message);
		}
	}

	private MemoryWindow.Sample getLogContext() {
		return com.melrizo.optlog.MemorySampler.capture(this);
	}

	private void initCrashTools() {
		s6.a_2.A(throwable -> {
			throwable.printStackTrace();
		});

		logger.refresh();
		emaServiceClient.connect();

		com.instacart.library.truetime.e_2
				.c()
				.j(false)
				.k(this);
	}

	@Override
	public androidx.work.a_2 a() {
		return new androidx.work.a_2.a_3()
				.u(5)
				.a();
	}

	/**
	 * Shows a message after the given delay, or at once when the delay is not positive.
	 * A message still waiting to be shown is cancelled.
	 * @param seconds Delay in seconds before the message is shown.
	 * @param message The message to be shown.
	 */
	public void scheduleLogMessage(int seconds, String message) {
		if (disposable != null) {
			disposable.g();
		}
		// A delay of zero or less shows the message at once. On both paths the message appears
		// only while monitor reports the activity as stopped.
		if (seconds > 0) {
			disposable = r_2.O(seconds, TimeUnit.SECONDS)
					.A(schedulerProvider.ui())
					.H(x -> showLogMessage(message, x));
		} else {
			if (monitor.isActivityStopped()) {
				DeviceUtils.showMessage(this, message);
			}
		}
	}

	public AppComponent getComponent() {
		return component;
	}

	public long getServerTime() {
		return this.commandHandler.getServerTime();
	}

	public DeviceConnector getLogExporter() {
		return this.logManager;
	}

	/**
	 * Returns the same activity-stopped state that gates showing messages.
	 */
	public boolean isLoggingEnabled() {
		return monitor.isActivityStopped();
	}

	@Override
	public void onCreate() {
		// In the ytdlp process onCreate only sets instance and returns, so nothing is injected;
		// every injected field stays null there and methods that use them, such as getServerTime
		// or isLoggingEnabled, throw NullPointerException if called.
		if (isYtdlpProcess()) {
			super.onCreate();
			instance = this;
			return;
		}

		com.google.firebase.f_2.q(this);
		super.onCreate();

		DeviceUtils.init();
		if (getResources().getBoolean(BoolResources.grantPermissionsEnabled)) {
			DeviceUtils2.grantPermissions(this);
		}

		initAppComponents();
		// initCrashTools uses logger and emaServiceClient, which initAppComponents injects, so the
		// order of these two calls cannot be swapped.
		initCrashTools();

		if (getResources().getBoolean(BoolResources.autoUpdateEnabled)) {
			UpdateAppWorker.applyUpdate(this, repositoryKey.getUpdateConfig());
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		if (disposable != null) {
			disposable.g();
			// Cleared so that a later scheduleLogMessage skips the call on this object.
			disposable = null;
		}

		monitor.stop();
	}

	@Override
	public void onTrimMemory(int v) {
		super.onTrimMemory(v);
		// fileSink is null in the ytdlp process or when initLogging failed.
		if (fileSink != null) {
			fileSink.trim();
		}
	}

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
