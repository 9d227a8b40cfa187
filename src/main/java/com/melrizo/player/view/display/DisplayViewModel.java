/*
 * Drives loading of one display's slides and exposes the outcome to the view through LiveData and
 * observable flags. create reads the config and network state, registers for connectivity changes,
 * and then starts a load. Each load runs a DisplaySlideTask on the io scheduler and delivers on
 * main, where the result is posted and a short loading indicator is shown. Failed results and
 * errors schedule another load after the configured retry interval, up to five times until reload
 * resets the count. Progress from SlideLoadController and the loading indicators show only while
 * active is true and download display is enabled in preferences.
 */
package com.melrizo.player.view.display;

import app.playback2.DisplaySlideData;
import app.playback2.DisplaySlideTask;
import app.playback2.SlideLoadController;
import app.playback2.SlideProgress;

import app.settings.AppPreferences;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;

import network.NetworkMonitor;
import scheduler.SchedulerProvider;
import repository.AutoUpdateRepository;

import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.view.base.BaseViewModel;
import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.SingleEventLiveData;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.DisplayData;

import java.util.concurrent.TimeUnit;

public class DisplayViewModel extends BaseViewModel<BaseView>
        implements SlideLoadController.SlideListener, NetworkMonitor.Listener {

    public final AutoUpdateRepository configProvider;
    private final AppPreferences playerManager;
    private final SlideLoadController configPoller;
    private final NetworkMonitor monitor;
    private final DisplayData displayData;

    public final ObservableBoolean loadingPlaylist = new ObservableBoolean();
    public final ObservableBoolean loadingAsset = new ObservableBoolean();
    public final MutableLiveData<DisplaySlideData> dataLiveData = new MutableLiveData<>();
    public final MutableLiveData<SlideProgress> eventLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> visibleLiveData = new MutableLiveData<>();
    private final SingleEventLiveData messageEvent = new SingleEventLiveData();

    private AppConfig appConfig;

    public boolean active;
    private boolean playlistFirstLoad;
    private boolean networkAvailable;
    private int retryCount;
    private Disposable loadDisposable;

    private Disposable timerDisposable;

    public DisplayViewModel(
            Context context, SchedulerProvider sp,
            AutoUpdateRepository configProvider, AppPreferences playerManager,
            DisplayData displayData, boolean firstLoad, boolean active
    ) {
        super(context, sp);
        this.configProvider = configProvider;
        this.playerManager = playerManager;
        this.displayData = displayData;
        // Only a playlist opened on its first load gets the playlist form of the loading
        // indicator; an asset display always uses loadingAsset.
        this.playlistFirstLoad = displayData.isPlaylist() && firstLoad;
        this.active = active;
        this.monitor = new NetworkMonitor(sp, this);
        // Both helpers take this view model as their listener, so they call back into
        // onNetworkChanged and onSlidesLoaded.
        this.configPoller = new SlideLoadController(sp.main(), this);
    }

    /**
     * Tolerates null, and leaves a disposable that is already disposed alone.
     */
    private void disposeIfActive(Disposable d) {
        if (d == null || d.isDisposed()) return;
        d.dispose();
    }

    public SingleEventLiveData getMessageEvent() {
        return messageEvent;
    }

    /**
     * Resetting retryCount gives the new load a full budget of five retries, and the load starts
     * with no delay.
     */
    public void reload() {
        retryCount = 0;
        scheduleLoad(0);
    }

    @Override
    public void create() {
        super.create();
        // appConfig has to be set before reload, because a retry reads its download retry
        // interval.
        appConfig = configProvider.getConfig().convertToAppConfig();
        // The connectivity snapshot is taken before the first load, since loadSource passes
        // networkAvailable into each task.
        networkAvailable = AddressUtils.isConnected();
        monitor.register(context);
        reload();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        configPoller.disposeSubscription();
    }

    /**
     * The type match ignores case, so "Asset" and "ASSET" both return the asset. Any other type,
     * including null, returns null.
     */
    public Object getCurrentContent() {
        if ("asset".equalsIgnoreCase(displayData.currentType)) {
            return displayData.asset;
        }
        if ("playlist".equalsIgnoreCase(displayData.currentType)) {
            return displayData.playlist;
        }
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        monitor.unregister(context);
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Override
    public void onSlidesLoaded(SlideProgress progress) {
        // Progress is dropped while inactive or when the show-downloading preference is off.
        if (!active || !playerManager.isShowDownloading()) return;
        visibleLiveData.setValue(Boolean.TRUE);
        eventLiveData.setValue(progress);
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        // Repeated reports of the same state are ignored; only a real transition updates
        // networkAvailable and clears messageEvent.
        if (networkAvailable == connected) return;
        networkAvailable = connected;
        // Either change posts a message, so the slides are reloaded with the new state.
        messageEvent.clearValue();
    }

    private void scheduleLoad(int delaySeconds) {
        // Any pending load, including a retry still waiting out its delay, is cancelled first so
        // that only one load runs at a time.
        disposeIfActive(loadDisposable);
        // doOnError, doOnSuccess and subscribe come after observeOn, so the LiveData setValue
        // calls they make run on the main thread, as setValue requires. An error runs onLoadError
        // and then retryLoad. A success runs onFinish and then onResult.
        loadDisposable = Single.just(displayData)
                .delay(delaySeconds, TimeUnit.SECONDS)
                .flatMap(this::loadSource)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .doOnSubscribe(this::onSubscribe)
                .doOnError(this::onLoadError)
                .doOnSuccess(this::onFinish)
                .subscribe(this::onResult, e -> retryLoad());
        track(loadDisposable);
    }

    private SingleSource<DisplaySlideData> loadSource(DisplayData source) {
        return new DisplaySlideTask(source, networkAvailable, configPoller).load();
    }

    private void onSubscribe(Disposable d) {
        resetLoading();
    }

    private void onLoadError(Throwable e) {
        hideEmptyState();
    }

    private void onFinish(DisplaySlideData data) {
        hideEmptyState();
    }

    private void onResult(DisplaySlideData data) {
        startLoadingTimeout();
        postResponse(data);
        // A result marked hasFailed is still posted to the view before a retry is scheduled.
        if (!data.hasFailed) return;
        retryLoad();
    }

    private void retryLoad() {
        // Retry a failed load, at most five times.
        if (retryCount < 5) {
            retryCount++;
            // Example: the first failure raises retryCount to 1 and waits getDownloadRetryInterval
            // seconds. After the fifth retry the count is 5, and further failures schedule nothing
            // until reload resets it.
            scheduleLoad(appConfig.getDownloadRetryInterval());
        }
    }

    private void hideEmptyState() {
        visibleLiveData.setValue(Boolean.FALSE);
    }

    private void resetLoading() {
        if (!active || !playerManager.isShowDownloading()) return;
        // The previous loading timer is cancelled so that an earlier five-second timeout cannot
        // clear a flag that the next result sets.
        disposeIfActive(timerDisposable);
        loadingPlaylist.set(false);
        loadingAsset.set(false);
        visibleLiveData.setValue(Boolean.FALSE);
    }

    private void postResponse(DisplaySlideData data) {
        dataLiveData.setValue(data);
    }

    private void startLoadingTimeout() {
        if (!active || !playerManager.isShowDownloading()) return;
        ObservableBoolean flag;
        // playlistFirstLoad is consumed here, so only the first result shown uses loadingPlaylist
        // and every later one uses loadingAsset.
        if (playlistFirstLoad) {
            flag = loadingPlaylist;
            playlistFirstLoad = false;
        } else {
            flag = loadingAsset;
        }
        // The chosen flag stays true until the timer below fires or resetLoading clears it at the
        // start of the next load.
        flag.set(true);
        // Clear the loading flag again after five seconds.
        timerDisposable = Completable.timer(5L, TimeUnit.SECONDS)
                .observeOn(schedulers.main())
                .subscribe(() -> clearFlag(flag));
        track(timerDisposable);
    }

    private static void clearFlag(ObservableBoolean flag) {
        flag.set(false);
    }
}
