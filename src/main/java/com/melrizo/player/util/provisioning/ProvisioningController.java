package com.melrizo.player.util.provisioning;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.util.SystemCommands;
import com.melrizo.player.vo.ProvisioningCfg;

import java.io.File;
import java.util.List;

import app.settings.AppPreferences;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import repository.AutoUpdateRepository;
import scheduler.SchedulerProvider;

/**
 * Provisioning of a standalone tablet from a provisioning.json on attached storage: the time zone
 * is set and the configuration is sent to the server for this device, once per configuration
 * version (its id and lastUpdatedDate). A paired device is left alone when the configuration says
 * "doNothing". The listener hears when such a configuration appears or goes away.
 */
public class ProvisioningController {

    public interface Listener {
        void onReadyChanged(boolean isReady);
    }

    private static final String FILE_NAME = "provisioning.json";

    private final Context context;
    private final SchedulerProvider schedulers;
    private final AppPreferences preferences;
    private final AutoUpdateRepository repository;
    private final RequestProxy api;
    private final Listener listener;
    private String deviceId;
    private boolean paired;
    private boolean ready;
    private Disposable running;

    public ProvisioningController(Context context, SchedulerProvider schedulers, AppPreferences preferences,
                                  AutoUpdateRepository repository, RequestProxy api, Listener listener) {
        this.context = context;
        this.schedulers = schedulers;
        this.preferences = preferences;
        this.repository = repository;
        this.api = api;
        this.listener = listener;
    }

    public void provision(String id, boolean isPaired) {
        deviceId = id;
        paired = isPaired;
        refresh();
    }

    /** Looks for the configuration again and applies it when it is new. */
    public void refresh() {
        if (deviceId == null) return;
        stopProvisioning();
        running = Single.fromCallable(this::findConfig)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(this::onConfig, e -> setReady(false));
    }

    public void stopProvisioning() {
        if (running != null) {
            running.dispose();
            running = null;
        }
    }

    /** The first provisioning.json at the top of a storage volume, or an empty config. */
    private ProvisioningCfg findConfig() {
        List<File> roots = StorageUtil.getStorageDirs(context, false);
        for (File root : roots) {
            File file = new File(StorageUtil.resolveDir(root), FILE_NAME);
            if (!file.isFile()) continue;
            ProvisioningCfg cfg;
            try {
                cfg = new Gson().fromJson(StorageUtil.readText(file), ProvisioningCfg.class);
            } catch (JsonParseException e) {
                continue;
            }
            if (cfg != null) return cfg;
        }
        return new ProvisioningCfg();
    }

    private void onConfig(ProvisioningCfg cfg) {
        boolean found = !TextUtils.isEmpty(cfg.id);
        if (found) apply(cfg);
        setReady(found);
    }

    private void apply(ProvisioningCfg cfg) {
        String version = cfg.id + "|" + cfg.lastUpdatedDate;
        if (version.equals(preferences.getProvisioningProcessing())) return;
        if (paired && ProvisioningCfg.doNothing.equals(cfg.actionIfPaired)) return;
        if (!TextUtils.isEmpty(cfg.tz)) SystemCommands.setTimeZone2(context, cfg.tz);
        running = api.requestProvisioning(deviceId, cfg.getDataToUpdate())
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(r -> preferences.setProvisioningProcessing(version), e -> { });
    }

    private void setReady(boolean isReady) {
        if (ready == isReady) return;
        ready = isReady;
        listener.onReadyChanged(isReady);
    }
}
