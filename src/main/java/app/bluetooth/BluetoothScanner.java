/*
 * Runs periodic Bluetooth discovery cycles when the device configuration enables the scanner and
 * no paired audio output is active, and collects the devices seen in each cycle. Scan results flow
 * into addSession, which merges them by address and asks the connector to connect new ones;
 * connected sessions come back through recordLastSeen. Each cycle, runScanCycle hands the finished
 * cycle's sessions to the batch sender, starts a fresh map and restarts discovery, and half a
 * period later may reset the adapter. applyDeviceConfig must run first, because it stores the
 * device that onOutputChanged reapplies and it chooses between startScan and stopScan.
 */
package app.bluetooth;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.bluetooth.BluetoothDevice;

import app.backgroundmusic.AudioOutput;
import app.backgroundmusic.AudioOutputManager;
import app.bluetooth2.BluetoothBatchSender;
import scheduler.SchedulerProvider;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import java.util.Objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class BluetoothScanner implements AudioOutputManager.OutputListener {
  /**
   * Sessions seen in the current cycle, keyed by address. runScanCycle passes this map to the
   * reporter and then replaces it rather than clearing it, so the map already handed over is not
   * changed here afterwards.
   */
  public HashMap<String, DeviceSession> activeSessions = new HashMap<>();
  /**
   * Connection records kept across cycles, keyed by address. An entry blocks new connection
   * attempts for that address until evictStale removes it.
   */
  public HashMap<String, DeviceRecord> lastSeenByAddress = new HashMap<>();
  private final AudioOutputManager deviceStore;
  private final CompositeDisposable disposables = new CompositeDisposable();
  private Device device;
  private final SchedulerProvider schedulers;
  private final DeviceConnector connector;
  private final BluetoothBatchSender reporter;
  private final AdapterControl adapterControl;
  /**
   * Start time of the current cycle in epoch milliseconds. It is the report timestamp, the
   * argument to startDiscovery and the reference point for staleness.
   */
  private long lastScanTime;
  private boolean scanning;
  private int scanPeriod;
  private Disposable cycleTimer;

  public BluetoothScanner(SchedulerProvider schedulerProvider, DeviceConnector deviceConnector, BluetoothBatchSender bluetoothBatchSender, AdapterControl adapterControl, AudioOutputManager audioOutputManager) {
    this.schedulers = schedulerProvider;
    this.connector = deviceConnector;
    this.reporter = bluetoothBatchSender;
    this.adapterControl = adapterControl;
    this.deviceStore = audioOutputManager;
  }

  private static void logScanError(Throwable throwable) {
    AppLog.warn(Tag.PERIPH, LogEvent.SUB_DEAD, "sub", "blt_scan", "cause", throwable.getClass().getSimpleName());
  }

  private static boolean nameMatches(AudioOutput audioOutput, BluetoothDevice device) {
    return Objects.equals(device.getName(), audioOutput.getName());
  }

  /**
   * An entry is stale when it was last seen more than staleMs before the current cycle began; with
   * staleMs 600000 and lastSeen 700000 ms before lastScanTime, the entry is stale.
   */
  private boolean isStale(long staleMs, Map.Entry<String, DeviceRecord> entry) {
    return entry.getValue().lastSeen < this.lastScanTime - staleMs;
  }

  /**
   * Runs on the ten-minute interval; the tick value is not used.
   */
  private void evictStale(long staleMs, Long tick) {
    this.lastSeenByAddress.entrySet().removeIf(new StaleEntryFilter(this, staleMs));
  }

  private void scheduleEviction() {
    // Every 10 minutes drops records not refreshed within 600000 ms (10 minutes), measured from
    // lastScanTime rather than the wall clock.
    this.disposables.add(Observable.interval(10L, TimeUnit.MINUTES, this.schedulers.computation()).subscribe(tick -> this.evictStale(600000, tick)));
  }

  private void startScan(int everyMs) {
    // A running scan with a different period is torn down and rebuilt, while the same period
    // leaves it untouched; for example, running at 60 and called with 30 stops and then
    // resubscribes at 30.
    if (this.scanning && everyMs != this.scanPeriod) {
      this.stopScan();
    } else if (this.scanning) {
      return;
    }
    this.scanning = true;
    this.scanPeriod = everyMs;
    AppLog.log(Tag.PERIPH, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "blt_scanner", "state", "on", "everyMs", everyMs);
    this.subscribe();
  }

  public static boolean matchesDevice(AudioOutput audioOutput, BluetoothDevice device) {
    return nameMatches(audioOutput, device);
  }

  public static boolean isEntryStale(BluetoothScanner bluetoothScanner, long staleMs, Map.Entry<String, DeviceRecord> entry) {
    return bluetoothScanner.isStale(staleMs, entry);
  }

  public static boolean isNotLowEnergyDevice(DeviceSession session) {
    return isNotLowEnergy(session);
  }

  /**
   * Synchronized because it runs on the computation scheduler while runScanCycle can swap
   * activeSessions.
   */
  private synchronized void addSession(DeviceSession session) {
    // The first session for an address becomes the tracked one; later sessions for that address
    // only contribute their advertisement data to it.
    DeviceSession existing = this.activeSessions.get(session.getAddress());
    boolean alreadyTracked = true;
    if (existing == null) {
      this.activeSessions.put(session.getAddress(), session);
      alreadyTracked = false;
      existing = session;
    }
    Advertisement advertisement = session.advertisement;
    if (advertisement != null) {
      Advertisement ex_ad = existing.advertisement;
      if (ex_ad == null) {
        existing.advertisement = advertisement;
      } else {
        ex_ad.merge(advertisement);
      }
    }
    // A known connection record is attached to or merged into the tracked session. Its lastSeen is
    // bumped to the cycle start only when it carries non-blank data, which keeps it from eviction.
    DeviceRecord record = this.lastSeenByAddress.get(session.getAddress());
    if (record != null) {
      DeviceRecord ex_rec = existing.connection;
      if (ex_rec == null) {
        existing.connection = record;
      } else {
        ex_rec.merge(record);
      }
      if (record.getData() != null && !record.getData().isBlank())
        existing.connection.lastSeen = this.lastScanTime;
      return;
    }
    // A connection is requested only for scan-originated sessions that are new this cycle, have no
    // record and whose snapshot has no details yet. The containsKey check also catches an address
    // mapped to null.
    if (!session.fromScan) return;
    if (this.lastSeenByAddress.containsKey(session.getAddress())) return;
    if (existing.snapshot().details != null) return;
    if (alreadyTracked) return;
    this.connector.connect(session);
  }

  /**
   * Stores every connected session's record, but only valid ones are added to the current cycle's
   * sessions.
   */
  private void recordLastSeen(DeviceSession session) {
    this.lastSeenByAddress.put(session.getAddress(), session.connection);
    if (!session.connection.valid) return;
    this.activeSessions.put(session.getAddress(), session);
  }

  /**
   * Discovery is stopped first, then the finished cycle is reported with its own start time before
   * a new map and timestamp begin the next cycle.
   */
  private synchronized void runScanCycle(long tick) {
    if (!this.scanning) return;
    try {
      this.adapterControl.stopDiscovery();
      // A timestamp before 2000-01-01 means the clock has not been set yet
      if (this.lastScanTime < 946684800000L) {
        AppLog.warn(Tag.PERIPH, LogEvent.CLOCK_JUMP, "src", "blt_scan", "state", "unset");
      } else if (this.activeSessions != null) {
        AppLog.log(Tag.PERIPH, LogEvent.BR_TX, Level.DEBUG, "ev", "scan_cycle", "n", this.activeSessions.size());
        this.reporter.enqueue(this.lastScanTime, this.activeSessions);
      }
      this.activeSessions = new HashMap<>();
      this.lastScanTime = System.currentTimeMillis();
      this.adapterControl.startDiscovery(this.lastScanTime);
      this.connector.onScanCycle();
      // Any pending reset from the previous cycle is cancelled. The new one fires half a period
      // later, for example 30 s into a 60 s cycle, and restarts discovery only if prepareScan
      // reset the adapter.
      Disposable disposable = this.cycleTimer;
      if (disposable != null) disposable.dispose();
      this.cycleTimer = Observable.just(Boolean.TRUE)
          .delay(this.scanPeriod / 2, TimeUnit.SECONDS, this.schedulers.io())
          .flatMapSingle(this::prepareScan)
          .subscribeOn(this.schedulers.io())
          .subscribe(
            this::onAdapterReset,
            BluetoothScanner::logAdapterResetError,
            this::stopCycleTimer
          );
    } catch (Exception e) {
      // On failure the cycle still advances: the sessions are dropped unreported and discovery
      // restarts with a fresh timestamp.
      AppLog.warn(Tag.PERIPH, LogEvent.BR_TX, "ev", "scan_cycle_failed", "cause", e.getClass().getSimpleName());
      this.activeSessions = new HashMap<>();
      this.lastScanTime = System.currentTimeMillis();
      try {
        this.adapterControl.startDiscovery(this.lastScanTime);
      } catch (Exception e2) {
        AppLog.warn(Tag.PERIPH, LogEvent.BR_TX, "ev", "scan_restart_failed", "cause", e2.getClass().getSimpleName());
      }
    }
  }

  /**
   * True when no session has the Android low-energy type, and also true for an empty collection.
   */
  private boolean allNotLowEnergy(Collection<DeviceSession> sessions) {
    Stream<DeviceSession> stream = sessions.stream();
    NotLowEnergyPredicate predicate = new NotLowEnergyPredicate();

    return stream.allMatch(predicate);
  }

  private void subscribe() {
    // Clearing first drops subscriptions left from an earlier period before the new ones are
    // added.
    if (this.disposables.size() != 0) this.disposables.clear();
    this.reporter.start(this.scanPeriod);
    this.connector.start();
    this.disposables.add(this.connector.connectedSessions().subscribe(this::recordLastSeen));
    this.adapterControl.prepare();
    this.disposables.add(this.adapterControl.scanResults().observeOn(this.schedulers.computation()).subscribe(this::addSession, BluetoothScanner::logScanError));
    this.scheduleEviction();
    // Discovery starts immediately, and the first runScanCycle follows one full period later, for
    // example 300 s for preset 2. On a first start lastScanTime is still 0, so that first cycle
    // logs the unset clock and reports nothing.
    this.adapterControl.startDiscovery(this.lastScanTime);
    this.disposables.add(Observable.interval(this.scanPeriod,TimeUnit.SECONDS,this.schedulers.computation()).subscribe(this::runScanCycle));
  }

  /**
   * scanning is cleared first, so runScanCycle bails out even if a later step throws. Exceptions
   * are swallowed, so the steps after a failing one are skipped.
   */
  private void resetState() {
    try {
      this.scanning = false;
      this.activeSessions = new HashMap<>();
      this.lastSeenByAddress = new HashMap<>();
      this.connector.stop();
      this.reporter.stop();
      this.adapterControl.release();
      this.disposables.clear();
      Disposable disposable = this.cycleTimer;
      if (disposable != null) {
        disposable.dispose();
        this.cycleTimer = null;
      }
    } catch (Exception e2) {

    }
  }

  /**
   * True when the current audio output's name equals the name of any paired device; false when
   * either the output or the paired set is missing.
   */
  private boolean isAudioDeviceConnected() {
    AudioOutput audioOutput = this.deviceStore.getCurrentOutput();
    Set<BluetoothDevice> bluetoothDevices = this.adapterControl.getPairedDevices();
    if (audioOutput == null) return false;
    if (bluetoothDevices == null) return false;
    Stream<BluetoothDevice> stream = bluetoothDevices.stream();
    DeviceNameFilter filter = new DeviceNameFilter(audioOutput);
    return stream.anyMatch(filter);
  }

  /**
   * Resets the adapter only when the cycle is empty or holds only non-low-energy devices. Any
   * low-energy session yields false, and discovery keeps running.
   */
  private SingleSource<Boolean> prepareScan(Boolean paramBoolean) {
    if (!this.activeSessions.isEmpty() && !this.allNotLowEnergy(this.activeSessions.values())) {
      return Single.just(Boolean.FALSE);
    }
    adapterControl.stopDiscovery();
    return this.adapterControl.resetAdapter(this.schedulers);
  }

  /**
   * The restart uses the current cycle's timestamp, not a new one.
   */
  private void onAdapterReset(Boolean ready) {
    if (!ready) return;
    AppLog.info(Tag.PERIPH, LogEvent.BR_TX, "ev", "adapter_reset");
    this.adapterControl.startDiscovery(this.lastScanTime);
  }

  private static void logAdapterResetError(Throwable throwable) {
    AppLog.warn(Tag.PERIPH, LogEvent.BR_TX, "ev", "adapter_reset_failed", "cause", throwable.getClass().getSimpleName());
  }

  private void stopCycleTimer() {
    this.cycleTimer.dispose();
  }

  /**
   * Type 2 is Android's BluetoothDevice.DEVICE_TYPE_LE.
   */
  private static boolean isNotLowEnergy(DeviceSession session) {
    return session.device.getType() != 2;
  }

  /**
   * Logs the stop even when nothing is running.
   */
  public void stopScan() {
    AppLog.log(Tag.PERIPH, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "blt_scanner", "state", "stopped");
    if (!this.scanning) return;
    this.resetState();
  }

  /**
   * Checks run in order: feature disabled, a paired device matching the current audio output,
   * device not paired. Any of these stops scanning.
   */
  public void applyDeviceConfig(Device device) {
    this.device = device;
    this.connector.setDevice(device);
    this.deviceStore.addListener(this);
    FeatureRest feature = device.feature;
    if (feature == null || !feature.bluetoothScanner) {
      AppLog.log(Tag.PERIPH, LogEvent.FEAT_STATE, Level.DEBUG, "feat", "blt_scanner", "state", "off");
      this.stopScan();
    } else if (this.isAudioDeviceConnected()) {
      AppLog.log(Tag.PERIPH, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "blt_scanner", "state", "blocked", "reason", "audio_paired");
      this.stopScan();
    } else if (!device.isPaired()) {
      AppLog.log(Tag.PERIPH, LogEvent.FEAT_STATE, Level.NOTICE, "feat", "blt_scanner", "state", "blocked", "reason", "unpaired");
      this.stopScan();
    } else {
      int scanInterval;
      // Preset 1 gives 30 s, preset 2 gives 300 s, and anything else gives 60 s.
      int bluetoothScannerPreset = device.feature.bluetoothScannerPreset;
      if(bluetoothScannerPreset == 1) {
        scanInterval = 30;
      } else if(bluetoothScannerPreset == 2) {
        scanInterval = 300;
      } else {
        scanInterval = 60;
      }
      this.startScan(scanInterval);
    }
  }

  @Override
  public void onOutputChanged() {
    // Re-evaluates with the stored device, so a change of audio output can block or resume
    // scanning.
    this.applyDeviceConfig(this.device);
  }
}
