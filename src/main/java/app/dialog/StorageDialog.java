/*
 * Shows storage locations with used and available space, reloaded every five seconds, and shows
 * whether the device has external storage enabled and its path. Between onStart and onStop it
 * holds two subscriptions. One is a polling interval that builds StorageItem rows and delivers
 * them to StorageAdapter on the main scheduler. The other is a device stream that updates the
 * external-storage views. A cache change from SlideCacheManager restarts polling, and onStop
 * disposes both subscriptions.
 */
package app.dialog;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.health.IdResources;
import app.health.LayoutResources;
import app.playback2.SlideCacheManager;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.StorageStat;

import app.databinding.StorageBinding;

import scheduler.SchedulerProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StorageDialog extends BaseDialog implements SlideCacheManager.CacheListener {
    private final SchedulerProvider schedulers;
    private final SlideCacheManager storageManager;
    private StorageAdapter adapter;
    /**
     * The polling subscription; each restart disposes the previous one so only one interval runs
     * at a time.
     */
    private Disposable refreshSubscription;
    /**
     * The device-stream subscription; it is set in onStart and disposed and cleared in onStop.
     */
    private Disposable deviceSubscription;

    public StorageDialog(Context context) {
        super(context);
        this.schedulers = App.getInstance().clock;
        this.storageManager = App.getInstance().settingsRepository;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_storage;
    }

    @Override
    public void onCacheChanged() {
        // Restarting the poll reloads at once, because the interval's first tick comes at 0 s.
        this.startPolling();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setLayout((int) (DeviceUtils.getScreenWidth() * 0.8), (int) (DeviceUtils.getScreenHeight() * 0.8));
        final String feature = App.getInstance().featureFlags.getRotation();
        RotationUtils.applyRotation(((StorageBinding) this.binding).content, feature);
        this.setupList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.storageManager.addListener(this);
        this.subscribeDevice();
        // Polling starts after the cache listener is registered, so a cache change during start-up
        // still leads to a reload.
        this.startPolling();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.storageManager.removeListener(this);
        if (this.deviceSubscription != null) {
            this.deviceSubscription.dispose();
            this.deviceSubscription = null;
        }
        this.stopPolling();
    }

    private void setupList() {
        this.adapter = new StorageAdapter();
        ((StorageBinding) this.binding).storageList.setAdapter(this.adapter);
        ((StorageBinding) this.binding).closeButton.setOnClickListener(this::onCloseClick);
        ((StorageBinding) this.binding).closeButton.requestFocus();
    }

    /**
     * The tick count is ignored; every tick builds a fresh list.
     */
    private SingleSource loadStorage(final Long n) {
        return this.loadStorageSource();
    }

    private Single loadStorageSource() {
        // fromCallable defers the directory scan until the Single is subscribed, so each tick runs
        // a new scan instead of reusing a result.
        return Single.fromCallable(() -> this.buildStorageItems());
    }

    private List buildStorageItems() {
        final ArrayList<StorageItem> list = new ArrayList<StorageItem>();
        final List allStorageDirs = this.storageManager.getAllStorageDirs();
        for (int size = allStorageDirs.size(), i = 0; i < size; ++i) {
            final File file = (File) allStorageDirs.get(i);
            // Every directory except the last is flagged external. For example, with three
            // directories, indexes 0 and 1 are external and index 2 is internal.
            final boolean b = i < size - 1;
            final String storageLabel = StorageUtil.getStorageLabel(file.getAbsolutePath());
            final StorageStat storageStat = StorageUtil.getStat(file);

            long used = 0L;
            long available = 0L;
            // A missing stat keeps the row and shows 0 used and 0 available.
            if (storageStat != null) {
                used = storageStat.used;
                available = storageStat.available;
            }
            list.add(new StorageItem(b, storageLabel, used, available));
        }
        return list;
    }

    private void showStorage(final List list) {
        adapter.setItems(list);
    }

    private void onCloseClick(final View view) {
        this.dismiss();
    }

    private void subscribeDevice() {
        if (this.deviceSubscription != null) {
            this.deviceSubscription.dispose();
        }
        // Device updates are observed on the main scheduler because updateExternalStorage writes
        // to views.
        this.deviceSubscription = App.getInstance().sessionStore.observeDevice().observeOn(schedulers.main()).subscribe(device -> this.updateExternalStorage((Device) device));
    }

    private void startPolling() {
        if (this.refreshSubscription != null) {
            this.refreshSubscription.dispose();
        }
        // Emits at 0 s and then every 5 s, loads rows through flatMapSingle, and observes the
        // results on the main scheduler before they reach the adapter.
        this.refreshSubscription = Observable.interval(0L, 5L, TimeUnit.SECONDS).flatMapSingle(this::loadStorage).subscribeOn(schedulers.io()).observeOn(schedulers.main()).subscribe(list -> this.showStorage((List) list));
    }

    private void stopPolling() {
        if (this.refreshSubscription != null) {
            this.refreshSubscription.dispose();
            this.refreshSubscription = null;
        }
    }

    private void updateExternalStorage(final Device device) {
        ((StorageBinding) this.binding).externalStorageCheck.setChecked(device.externalStorage);
        int visibility = 0;
        // The path row is shown only when external storage is on and a non-empty path is set.
        // Otherwise it is GONE (8), and the old path text is left in place.
        final boolean b = device.externalStorage && !TextUtils.isEmpty((CharSequence) device.feature.externalStoragePath);
        if (!b) {
            visibility = 8;
        }
        ((StorageBinding) this.binding).externalPathLayout.setVisibility(visibility);
        if (b) {
            ((StorageBinding) this.binding).externalPathText.setText((CharSequence) device.feature.externalStoragePath);
        }
    }

    /**
     * Keeps its own copy of the rows; setItems replaces the whole list and then notifies the
     * ListView.
     */
    private class StorageAdapter extends BaseAdapter {
        private final List items;

        private StorageAdapter() {
            this.items = new ArrayList();
        }

        public void setItems(final List list) {
            this.items.clear();
            this.items.addAll(list);
            this.notifyDataSetChanged();
        }

        @Override
        public StorageItem getItem(final int n) {
            return (StorageItem) this.items.get(n);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(final int n) {
            // The position doubles as the id, because rows are replaced wholesale and have no
            // stable key.
            return n;
        }

        @Override
        public View getView(final int n, View view, final ViewGroup viewGroup) {
            // Recycled row views are reused, and inflation happens only when the ListView has none
            // to pass in.
            if (view == null) {
                view = StorageDialog.this.getLayoutInflater().inflate(LayoutResources.item_storage, viewGroup, false);
            }
            final StorageItem item = this.getItem(n);
            ((TextView) view.findViewById(IdResources.storage_type)).setText(item.external ? "External" : "Internal");

            final String label = item.label;
            ((TextView) view.findViewById(IdResources.storage_label)).setText((CharSequence) (label != null ? label : ""));

            ((TextView) view.findViewById(IdResources.storage_used)).setText(StorageUtil.formatBytes(item.used));
            ((TextView) view.findViewById(IdResources.storage_available)).setText(StorageUtil.formatBytes(item.available));
            return view;
        }
    }

    /**
     * One immutable row per storage directory, holding the external flag, the label and the byte
     * counts.
     */
    private static class StorageItem {
        final boolean external;
        final String label;
        final long used;
        final long available;

        private StorageItem(final boolean external, final String label, final long used, final long available) {
            this.external = external;
            this.label = label;
            this.used = used;
            this.available = available;
        }
    }
}
