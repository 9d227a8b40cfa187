/*
 * Runs a chain of connectivity checks one after another and exposes each result as an observable
 * status for data binding, alongside diagnostics refreshed on a timer. Each step subscribes on a
 * background scheduler and publishes its result on the main scheduler; only then does the next
 * step start. Each step's subscription is stored in connectionCheck, so stop can dispose whichever
 * step is active. The order is internet, server socket, REST, signed URL, the MDM socket when
 * enabled, then a test download. Every result handler checks running first, so results arriving
 * after stop change nothing.
 */
package app.connectivity;

import app.download.DeviceDownloadFile;
import io.reactivex.schedulers.Schedulers;
import app.download.DownloadResult;
import app.health.BoolResources;
import app.settings.AppPreferences;
import app.socket.ServerSelector;

import io.reactivex.SingleEmitter;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import android.content.Context;
import android.provider.Settings;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.Disposable;

import com.melrizo.player.App;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.MacAddressUtil;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.vo.ApiSecure;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.WSServer;

import scheduler.SchedulerProvider;
import status.ConnectivityInfo;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectivityViewModel extends ViewModel {

    /**
     * Ten seconds, used as the HTTP connect timeout, the socket timeout and the overall timeout of
     * each socket check.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Relative path of the test file, used by the download check and by every signed URL variant.
     */
    private static final String TEST_FILE_PATH = "ops/testing-download.jpg";

    // Observable state for each check step (0 idle, 1 checking, 2 passed, 3 failed)
    public final ObservableBoolean running = new ObservableBoolean();
    /**
     * Set true two seconds after a run whose server-side checks all failed; cleared by
     * cancelRetry.
     */
    public final ObservableBoolean retryReady = new ObservableBoolean(false);
    public final ObservableInt internetStatus = new ObservableInt();
    public final ObservableInt websocketStatus = new ObservableInt();
    public final ObservableInt restStatus = new ObservableInt();
    public final ObservableInt signedUrlStatus = new ObservableInt();
    public final ObservableInt mdmStatus = new ObservableInt();
    /**
     * Set to 3 by maybeRetry when a retry is scheduled and reset to 0 by cancelRetry; nothing in
     * this class counts it down.
     */
    public final ObservableInt retryCountdown = new ObservableInt();
    /**
     * Read once from resources; decides whether the MDM step runs and whether mdmStatus counts
     * toward the retry condition.
     */
    public final ObservableBoolean mdmEnabled;
    public final ObservableBoolean isMultiWindow;
    /**
     * True only when the resources mark the device as neither TV nor tablet.
     */
    public final ObservableBoolean isPhone;
    public final ObservableInt downloadStatus = new ObservableInt();
    // Diagnostics and download results
    public final ObservableField<TransferResult> downloadResult = new ObservableField<>();
    public final ObservableField<DiagnosticsInfo> diagnosticsInfo = new ObservableField<>();
    /**
     * Volatile because buildDiagnostics reads it on a computation thread while setViewRef writes
     * it on the main thread. It is weak so this view model does not keep a destroyed fragment
     * reachable.
     */
    private volatile WeakReference<ConnectivityView> viewRef;
    private final SchedulerProvider schedulers;
    // Data providers (populated in constructor from App singleton)
    private final AppPreferences appComponent;
    private final ApiKeys settingsProvider;
    private final RestDataDomain restDataDomain;
    private final ServerSelector serverProvider;
    // Context and state
    private final String uuid;
    private final Context context;
    // Active subscriptions
    private Disposable connectionCheck;
    private Disposable speedMonitor;
    // Start time of the test download, used by the progress listener
    private long startTime;
    // Enables retry after a short delay when the checks failed
    private Disposable retryTimer;
    /**
     * Every dependency comes from the App singleton, so the factory only has to pass the UUID.
     */
    public ConnectivityViewModel(String uuid) {
        this.uuid = uuid;
        this.context = App.getInstance().getApplicationContext();
        this.mdmEnabled = new ObservableBoolean(
                context.getResources().getBoolean(BoolResources.mdmEnabled));
        this.settingsProvider = App.getInstance().dataSource;
        this.restDataDomain = App.getInstance().restDataDomain;
        this.schedulers = App.getInstance().clock;
        this.appComponent = App.getInstance().featureFlags;
        this.serverProvider = App.getInstance().analyticsTracker;
        this.isMultiWindow = new ObservableBoolean(DeviceUtils.isMultiWindow());
        this.isPhone = new ObservableBoolean(
                !context.getResources().getBoolean(BoolResources.isTv)
                        && !context.getResources().getBoolean(BoolResources.isTablet));
    }

    // -----------------------------------------------------------------------
    // Shared helpers
    // -----------------------------------------------------------------------

    private String getDeviceName() {
        try {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception ignored) {
            // Any failure reading the setting yields null rather than breaking a diagnostics tick.
            return null;
        }
    }

    /**
     * Runs at the start of each run, on stop and before maybeRetry schedules anything, so at most
     * one retry timer exists.
     */
    private void cancelRetry() {
        if (retryTimer != null) {
            retryTimer.dispose();
            retryTimer = null;
        }
        retryReady.set(false);
        retryCountdown.set(0);
    }

    /**
     * Any device the REST call returns counts as a pass; its content is not inspected.
     */
    private static Boolean alwaysTrue(DeviceRestV5 d) {return Boolean.TRUE;}

    // Downloads the test file; on failure records an error message unless one was already reported
    private void performDownloadCheck(SingleEmitter emitter) {
        // The builder gets the emitter and a progress listener that writes start time, progress
        // and error messages back into this view model. df.run returns the final result directly.
        DeviceDownloadFile df = new DeviceDownloadFile.DeviceDownloadFileBuilder(TEST_FILE_PATH, emitter)
                .setOverwrite(true)
                .setSkipSpaceCheck(true)
                .setListener(new DownloadProgressListener(this))
                .build();

        DownloadResult result = df.run();
        if (result.hasFailed() && !emitter.isDisposed()) {
            TransferResult err = downloadResult.get();
            // A message already set by the listener's onError is kept. Only when none was recorded
            // does the status pick a generic message; for example, status 5 with no prior error
            // gives "No network".
            if (err == null || err.error == null) {
                String msg;
                switch (result.status) {
                    case 4:  msg = "Out of storage space"; break;
                    case 5:  msg = "No network"; break;
                    default: msg = "Download failed (no detail captured)"; break;
                }
                downloadResult.set(new TransferResult(msg));
            }
        }

        if (!emitter.isDisposed()) {
            // Only status 2 passes. Any other status emits false, whether or not hasFailed
            // reported it.
            emitter.onSuccess(result.status == 2);
        }
    }

    // Tries three URL variants of the test file in turn until one downloads
    private void performSignedCheck(SingleEmitter emitter) throws InvalidKeyException, NoSuchAlgorithmException {
        // The variants differ only in the two boolean flags. The next variant is tried only if the
        // previous one failed and the emitter is still live. An exception while building a URL
        // leaves Single.create as an error, which onSignedResult records as failed.
        String url = SignatureUtil.buildSignedUrl(null, null, TEST_FILE_PATH, false, false);
        boolean success = downloadWithOkHttp(url, emitter);

        if (!success && !emitter.isDisposed()) {
            url = SignatureUtil.buildSignedUrl(null, null, TEST_FILE_PATH, true, false);
            success = downloadWithOkHttp(url, emitter);
        }

        if (!success && !emitter.isDisposed()) {
            url = SignatureUtil.buildSignedUrl(null, null, TEST_FILE_PATH, false, true);
            success = downloadWithOkHttp(url, emitter);
        }

        if (!emitter.isDisposed()) {
            emitter.onSuccess(success);
        }
    }

    /**
     * Any exception, such as a connect timeout or a malformed URL, becomes false, so this Single
     * never errors. Only HTTP 200 passes; other 2xx codes fail.
     */
    private void checkHttpUrl(final String targetUrl, SingleEmitter emitter) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.connect();
            int code = conn.getResponseCode();
            if (!emitter.isDisposed()) emitter.onSuccess(code == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            if (!emitter.isDisposed()) emitter.onSuccess(false);
        } finally {
            // Disconnect runs on every path once a connection object exists, including after an
            // exception.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds a fresh client for each attempt and blocks on execute. Any 2xx response passes; any
     * exception, including cancellation, returns false.
     */
    private boolean downloadWithOkHttp(String url, SingleEmitter emitter) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            final Call call = client.newCall(request);
            // Cancels the network call when the emitter is disposed
            emitter.setCancellable(call::cancel);

            // try-with-resources closes the response even though its body is never read.
            try (Response response = call.execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server is chosen at subscription time, and the socket authenticates with the signed REST
     * parameters.
     */
    private SocketRequest createWsRequestFromServer() {
        WSServer server = serverProvider.selectServer();
        return new SocketRequest(server.url, server.wsPath, buildRestParams());
    }

    private static void onSocketConnect(SingleEmitter emitter, Socket socket, Object[] args) {
        // The result is delivered first, then the test socket is closed, since only the connection
        // attempt matters.
        if (!emitter.isDisposed()) emitter.onSuccess(true);
        socket.disconnect();
    }

    private static void onSocketConnectError(SingleEmitter emitter, Socket socket, Object[] args) {
        if (!emitter.isDisposed()) emitter.onSuccess(false);
        socket.disconnect();
    }

    /**
     * Holds what openSocket needs: the socket URL, its path and the map sent as the socket's auth
     * payload.
     */
    private static class SocketRequest {
        private final String url;
        private final String path;
        private final Map headers;

        private SocketRequest(String url, String path, Map headers) {
            this.url = url;
            this.path = path;
            this.headers = headers;
        }
    }

    // -----------------------------------------------------------------------
    // View reference
    // -----------------------------------------------------------------------

    public void setViewRef(ConnectivityView view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * Returns null before setViewRef and after the fragment has been collected; callers handle
     * both.
     */
    private ConnectivityView getView() {
        WeakReference<ConnectivityView> ref = viewRef;
        return ref == null ? null : ref.get();
    }

    // -----------------------------------------------------------------------
    // Public lifecycle
    // -----------------------------------------------------------------------

    public void start() {
        // Calling start again does not duplicate work: startChecks returns while a run is active,
        // and startSpeedMonitor disposes its previous subscription.
        startChecks();
        startSpeedMonitor();
    }

    public void stop() {
        stopRun();
        stopSpeedMonitor();
    }

    // -----------------------------------------------------------------------
    // Internal check chain
    // -----------------------------------------------------------------------

    private void startChecks() {
        // A start during an active run is ignored, so running must be cleared by stop or
        // finishChecks before a fresh run can begin.
        if (running.get()) return;
        running.set(true);
        // Statuses are reset before the first step, so the view never shows results from an
        // earlier run.
        resetState();
        runInternetCheck();
    }

    private void resetState() {
        internetStatus.set(0);
        websocketStatus.set(0);
        restStatus.set(0);
        signedUrlStatus.set(0);
        mdmStatus.set(0);
        downloadStatus.set(0);
        startTime = 0;
        downloadResult.set(null);
        cancelRetry();
    }

    // Refreshes the diagnostics every 5 seconds
    private void startSpeedMonitor() {
        if (speedMonitor != null) speedMonitor.dispose();
        // The interval has zero initial delay, so the first diagnostics appear at once. Building
        // runs on the computation scheduler and the result is set on the main scheduler.
        speedMonitor = Observable.interval(0, 5, TimeUnit.SECONDS)
                .map(tick -> buildDiagnostics((Long) tick))
                .subscribeOn(Schedulers.computation())
                .observeOn(schedulers.main())
                .subscribe(info -> diagnosticsInfo.set((DiagnosticsInfo) info));
    }

    private DiagnosticsInfo buildDiagnostics(Long tick) {
        DiagnosticsInfo info = new DiagnosticsInfo();
        ConnectivityView view = getView();
        if (view != null) {
            ConnectivityInfo nav = view.getNavigator();
            if (nav != null) {
                // Session details are collected only when a view is attached and provides a
                // navigator; device addresses and name are added on every tick.
                info.collectFrom(context, appComponent, nav);
            }
        }
        info.setDeviceInfo(
                MacAddressUtil.getMacAddress(context),
                MacAddressUtil.getIpAddress(context),
                getDeviceName());
        return info;
    }

    private void stopRun() {
        // Clearing running first makes the handlers ignore any result already on its way to the
        // main thread.
        running.set(false);
        if (connectionCheck != null) {
            connectionCheck.dispose();
            connectionCheck = null;
        }
        cancelRetry();
    }

    private void stopSpeedMonitor() {
        if (speedMonitor != null) {
            speedMonitor.dispose();
            speedMonitor = null;
        }
    }

    private void runInternetCheck() {
        // The first URL check emits false rather than erroring, so checkInternet always receives a
        // value. True passes straight through, while false triggers the fallback URL, whose result
        // decides. For example, if the first URL times out and the fallback answers 200, the
        // status becomes 2.
        connectionCheck = buildUrlCheck("https://www.google.com")
                .flatMap(prev -> checkInternet((Boolean) prev))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markInternetChecking((Disposable) d))
                .subscribe((passed, t) -> updateInternetResult((Boolean) passed, (Throwable) t));
    }

    private void updateInternetResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        // When the chain errors, passed is null and t holds the error, so the status becomes 3.
        // The next step runs whether this one passed or failed; the later handlers follow the same
        // pattern.
        internetStatus.set((passed != null && passed) ? 2 : 3);
        runServerCheck();
    }

    private void markInternetChecking(Disposable d) {
        internetStatus.set(1);
    }

    private void runServerCheck() {
        // onErrorResumeNext gives the socket check one more attempt when the first errors or times
        // out. An error from the second attempt reaches updateServerResult with a null result and
        // marks failure.
        connectionCheck = buildServerCheck()
                .onErrorResumeNext(e -> fallbackOnError((Throwable) e))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markServerChecking((Disposable) d))
                .subscribe((passed, t) -> updateServerResult((Boolean) passed, (Throwable) t));
    }

    private void updateServerResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        websocketStatus.set((passed != null && passed) ? 2 : 3);
        runRestCheck();
    }

    private void markServerChecking(Disposable d) {
        websocketStatus.set(1);
    }

    private void runRestCheck() {
        // buildRestCheck turns errors into false, so this step reports through passed rather than
        // t.
        connectionCheck = buildRestCheck()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markRestChecking((Disposable) d))
                .subscribe((passed, t) -> onRestResult((Boolean) passed, (Throwable) t));
    }

    private void onRestResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        restStatus.set((passed != null && passed) ? 2 : 3);
        runSignedCheck();
    }

    private void markRestChecking(Disposable d) {
        restStatus.set(1);
    }

    private void runSignedCheck() {
        connectionCheck = buildSignedCheck()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markSignedChecking((Disposable) d))
                .subscribe((passed, t) -> onSignedResult((Boolean) passed, (Throwable) t));
    }

    private void onSignedResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        signedUrlStatus.set((passed != null && passed) ? 2 : 3);
        // The MDM step runs only when enabled; otherwise mdmStatus stays 0 and the chain goes
        // straight to the download.
        if (mdmEnabled.get()) {
            runMdmWsCheck();
        } else {
            runHttpCheck();
        }
    }

    private void markSignedChecking(Disposable d) {
        signedUrlStatus.set(1);
    }

    private void runMdmWsCheck() {
        // Only a false result from the first endpoint falls through to the second. An error or
        // timeout on the first goes straight to updateMdmResult and marks failure.
        connectionCheck = buildWsCheck("https://mdm-ws-prod-1.player-vendor.example/")
                .flatMap(prev -> checkMdmServer((Boolean) prev))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markMdmChecking((Disposable) d))
                .subscribe((passed, t) -> updateMdmResult((Boolean) passed, (Throwable) t));
    }

    private void updateMdmResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        mdmStatus.set((passed != null && passed) ? 2 : 3);
        runHttpCheck();
    }

    private void markMdmChecking(Disposable d) {
        mdmStatus.set(1);
    }

    private void runHttpCheck() {
        connectionCheck = buildHttpCheck()
                .subscribeOn(schedulers.computation())
                .observeOn(schedulers.main())
                .doOnSubscribe(d -> markDownloadChecking((Disposable) d))
                .subscribe((passed, t) -> updateDownloadResult((Boolean) passed, (Throwable) t));
    }

    private void updateDownloadResult(Boolean passed, Throwable t) {
        if (!running.get()) return;
        downloadStatus.set((passed != null && passed) ? 2 : 3);
        // The download is the last step, so its result ends the run.
        finishChecks();
    }

    private void markDownloadChecking(Disposable d) {
        downloadStatus.set(1);
    }

    private Single buildHttpCheck() {
        return Single.create(emitter -> performDownloadCheck(emitter));
    }

    private Single buildRestCheck() {
        // fetchDevice is called with the UUID and the current time in ISO form; any error becomes
        // false.
        return restDataDomain.fetchDevice(uuid, DateUtils.nowIso(), null)
                .map(device -> alwaysTrue((DeviceRestV5) device))
                .onErrorReturnItem(false);
    }

    private Single buildSignedCheck() {
        return Single.create(emitter -> performSignedCheck(emitter));
    }

    private Single buildWsCheck(String baseUrl) {
        // fromCallable builds the request, including its signed parameters, only at subscription.
        // The timeout covers both request building and the whole connection attempt.
        return Single.fromCallable(() -> createWebSocketRequest(baseUrl))
                .flatMap(req -> buildSocketCheck((SocketRequest) req))
                .timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private Single buildUrlCheck(String url) {
        return Single.create(emitter -> checkHttpUrl(url, emitter));
    }

    private Single buildSocketCheck(SocketRequest req) {
        return Single.create(emitter -> openSocket(req, emitter));
    }

    // Emits true on the first successful socket connection, false on a connection error
    private void openSocket(SocketRequest req, SingleEmitter emitter) {
        Socket socket = null;
        try {
            // Reconnection is off, so each socket makes a single attempt, and only the websocket
            // transport is allowed.
            IO.Options opts = IO.Options.builder()
                    .setPath(req.path)
                    .setTransports(new String[]{"websocket"})
                    .setAuth(req.headers)
                    .setReconnection(false)
                    .setTimeout(TIMEOUT_MS)
                    .build();
            socket = IO.socket(req.url, opts);
            final Socket s = socket;
            // Both handlers check isDisposed, so an event that arrives after the timeout has
            // disposed the Single emits nothing but still disconnects the socket.
            socket.on("connect", a -> onSocketConnect(emitter, s, a));
            socket.on("connect_error", a -> onSocketConnectError(emitter, s, a));
            socket.connect();
        } catch (Exception e) {
            // Errors while creating or starting the socket report false instead of erroring.
            if (!emitter.isDisposed()) emitter.onSuccess(false);
        }
    }

    private SingleSource checkInternet(Boolean prev) {
        // prev is never null here, since the URL check only emits true or false.
        if (prev) return Single.just(true);
        return buildUrlCheck("https://www.player-vendor.example");
    }

    private SocketRequest createWebSocketRequest(String baseUrl) {
        return new SocketRequest(baseUrl, "/ws", buildMdmParams());
    }

    private SingleSource checkMdmServer(Boolean prev) {
        if (prev) return Single.just(true);
        return buildWsCheck("https://mdm-ws-prod-2.player-vendor.example/");
    }

    /**
     * Ignores the error and builds a fresh server check, giving exactly one more attempt.
     */
    private SingleSource fallbackOnError(Throwable t) {
        return buildServerCheck();
    }

    private void enableRetry(Long ignored) { retryReady.set(true); }

    // If the server-side checks all failed, flag it and enable retry after 2 seconds
    private void maybeRetry() {
        cancelRetry();
        // Internet and download results are not considered. For example, socket, REST and signed
        // all at 3 with MDM disabled gives true even though mdmStatus is 0. With MDM enabled,
        // mdmStatus must also be 3.
        boolean allFailed =
                websocketStatus.get() == 3
                        && restStatus.get() == 3
                        && signedUrlStatus.get() == 3
                        && (!mdmEnabled.get() || mdmStatus.get() == 3);
        if (allFailed) {
            retryCountdown.set(3);
            // The subscription is kept in retryTimer so cancelRetry can stop it before it fires.
            retryTimer = Single
                    .timer(2L, TimeUnit.SECONDS)
                    .observeOn(schedulers.main())
                    .subscribe(tick -> enableRetry((Long) tick));
        }
    }

    private Single buildServerCheck() {
        // The server is selected again on every subscription, so the extra attempt in
        // runServerCheck makes a fresh selection.
        return Single.fromCallable(this::createWsRequestFromServer)
                .flatMap(req -> buildSocketCheck((SocketRequest) req))
                .timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void finishChecks() {
        // running is cleared before maybeRetry, so a later start can begin a new run.
        running.set(false);
        maybeRetry();
    }

    /**
     * Signs Name and UUID with the MDM key pair. If signing throws, the map keeps only UUID and
     * the socket is tried without a signature.
     */
    private Map buildMdmParams() {
        Map<String, String> params = new HashMap<>();
        params.put("UUID", uuid);
        try {
            Map sortParams = new HashMap<>();
            sortParams.put("Name", "MDM_WS");
            sortParams.put("UUID", uuid);
            ApiSecure sign = SignatureUtil.signParams(
                    settingsProvider.accessKeyIdMdm,
                    settingsProvider.secretKeyMdm,
                    sortParams);
            params.put("Signature", sign.signature);
            params.put("Expires", String.valueOf(sign.expires));
            params.put("AccessKeyId", sign.accessKeyId);
        } catch (Exception ignored) { /* fall through with UUID only */ }
        return params;
    }

    private Map buildRestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("UUID", uuid);
        try {
            Map sortParams = new HashMap<>();
            // The signed name embeds the REST base URL, so the signature depends on apiV5Url as
            // well as the UUID.
            sortParams.put("Name", "REST_API_WS/" + settingsProvider.apiV5Url);
            sortParams.put("UUID", uuid);
            ApiSecure sign = SignatureUtil.signParams(
                    settingsProvider.accessKeyIdApiV5,
                    settingsProvider.secretAccessKeyApiV5,
                    sortParams);
            params.put("Signature", sign.signature);
            params.put("Expires", String.valueOf(sign.expires));
            params.put("AccessKeyId", sign.accessKeyId);
        } catch (Exception ignored) { /* fall through with UUID only */ }
        return params;
    }

    /**
     * Package-private so DownloadProgressListener can store and read the download start time.
     */
    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stopping here disposes the check chain, the retry timer and the diagnostics interval
        // once the view model is cleared.
        stop();
    }
}
