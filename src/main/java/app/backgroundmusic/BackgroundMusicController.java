package app.backgroundmusic;

import io.reactivex.SingleEmitter;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.playback2.SlideCacheManager;

import app.download.DownloadResult;
import app.download.KeyedDownloadFile;
import app.download.UrlDownloadFile;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceSerial;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.AssetPresenter;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.backgroundmusic.analytics.OptiSoundAnalyticsService;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.OptiSoundQueueResponse;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import io.reactivex.functions.Consumer;

import music.CrossFadeMusicPlayer;

import repository.AutoUpdateRepository;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.TimeZone;

/**
 * Orchestrates background music: a bed player for the bound playlist or
 * schedule plus short overlays (flashes, queue items and campaign messages).
 */
public class BackgroundMusicController extends AssetPresenter {

    /** Campaign playback: fetched campaigns and their overlay dispatch. */
    private final BackgroundMusicCampaign campaignController;

    /**
     * Reports whether a video asset with priority audio is currently playing.
     * When true, background music is silenced.
     */
    public interface PriorityAudioSource {
        boolean isPriorityAudioActive();
    }

    private static final String TAG = "BGMusicCtrl";

    private final Context context;
    private final AutoUpdateRepository deviceStore;
    private final SlideCacheManager fileCache;
    /** Server pop of the last drained queue item; a re-queue of that item waits for it. */
    private Completable queuePopTask = Completable.complete();
    private Executor mainExecutor = DeviceCapabilities::postToMain;
    /** Queue and flash overlay playback; talks back through {@link QueueCallbacks}. */
    private final BackgroundMusicOverlay playbackQueue;

    private StateListener stateListener;

    private PriorityAudioSource priorityChecker;

    // Current state
    private BackgroundMusicDevice currentState;

    /** Bound schedule state, set when the zone follows an OPS schedule. */
    private BackgroundMusicDevice scheduleState;
    /** Fetched schedule items for {@link #scheduleState}. */
    private List<FeatureRest.ScheduleItemEmbed> scheduleItems;
    /** Id of the schedule item whose playlist is currently playing. */
    private String activeScheduleItemId;
    /** Single-shot timers firing FLASH/QUEUE schedule items at their trigger times. */
    private final Map<String, Disposable> armedTimers = new HashMap<>();
    /** Bounded set of fired arm keys so a re-arm can't double-fire the same trigger. */
    private static final int MAX_FIRED_KEYS = 500;
    private final LinkedHashSet<String> firedKeys = new LinkedHashSet<>();
    /** Prepared track list of the current asset. */
    private List<BackgroundMusicAsset.Item> playlistItems;

    private FeatureRest.OptiSoundV2 optiSoundV2;
    /** Campaign currently tracked/fetched, or null when none is active. */
    private String campaignId;
    /** Device {@code v2.lastUpdateDate} last seen for {@link #campaignId}. */
    private String campaignLastUpdate;
    /** In-flight campaign fetch; cancelled when the campaign stops or changes. */
    private Disposable campaignTask;
    /** 30s schedule re-resolve timer. */
    private Disposable scheduleItemsTask;
    /** Tracked subscriptions. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Analytics service for music play tracking */
    private OptiSoundAnalyticsService analyticsService;

    private BackgroundMusicPlayer player;

    private BackgroundMusicAssetData currentBed;
    private Disposable bedLoadTask;
    // Start index handed to the next bed player; -1 for the default.
    private int startOffset = -1;

    // Overlay playback

    private volatile boolean overlayActive = false;
    // Bounded list of queue keys already drained this session.
    private static final int MAX_RECENT_PLAYS = 200;
    private final List<String> recentlyPlayedKeys = new ArrayList<>();
    // Latest known server queue.
    private volatile List<FeatureRest.AssetQueueItemRest> queue = new ArrayList<>();
    private boolean priorityAudioActive;
    // Bed that arrived while an overlay was playing; started when the overlay ends.
    private BackgroundMusicAssetData pendingBed;
    // True between an asset update arriving and its bed being resolved.
    private boolean assetUpdatePending;
    // An updated bed waits for the next track boundary instead of rebuilding immediately.
    private boolean deferredBedUpdate;
    // Asset id the running bed player was started for.
    private String playingAssetId;
    private BackgroundMusicAsset currentAsset;
    // Queue POSTs sent but not yet followed by a queue refresh.
    private int pendingEmissions;
    // Key of the last queue item drained into an overlay.
    private String lastDrainedKey;
    private Disposable queuePollTask;
    private Disposable refreshTask;

    private boolean isCurrentPlayback() {
        // Returns true when no player runs, or when the bound state's assetId still equals the asset id
        // the player was started for.
        final BackgroundMusicDevice state = currentState;
        return player == null || (state != null && TextUtils.equals(state.assetId, playingAssetId));
    }

    static long getItemDuration(final BackgroundMusicAsset.Item item) {
        // The length is truncated to a whole number, so 183.7 becomes 183. A missing or
        // non-positive length gives 0.
        if (item.metadata != null && item.metadata.length > 0) {
            return (long) item.metadata.length;
        }
        return 0;
    }

    private static long truncateToHour(final long millis) {
        // Copies the UTC year, month, day, hour, minute and second into the local zone and drops
        // the milliseconds. Minutes and seconds are kept. In a zone at UTC+2, 10:30:15.500 UTC
        // becomes local 10:30:15, which is 08:30:15 UTC.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        final Calendar result = Calendar.getInstance();
        result.clear();
        result.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return result.getTimeInMillis();
    }

    private static long applyTimeOfDay(final long dateMillis, final long timeMillis) {
        // The time of day comes from dateMillis read in UTC. The calendar day comes from
        // timeMillis in the local zone. With dateMillis at 22:15 UTC, the result is 22:15 local on
        // timeMillis's local day.
        final Calendar dateCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateCal.setTimeInMillis(dateMillis);

        final Calendar result = Calendar.getInstance();
        result.setTimeInMillis(timeMillis);
        result.set(Calendar.HOUR_OF_DAY, dateCal.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, dateCal.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, dateCal.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, dateCal.get(Calendar.MILLISECOND));
        return result.getTimeInMillis();
    }

    /** Format a number with a leading zero for single digits. */
    private static String pad(final int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /** Start date from the rrule's DTSTART, or the given start when it has none. */
    private static long parseDtStart(final String rrule, final long startMillis) {
        if (rrule != null) {
            // Only the first eight digits after DTSTART are read, as YYYYMMDD, and the result is
            // local midnight. The month is shifted to Calendar's zero-based index, so 06 becomes
            // 5. Any time part and TZID are ignored.
            final Matcher m = Pattern.compile("DTSTART[^:]*:(\\d{8})").matcher(rrule);
            if (m.find()) {
                final String date = m.group(1);
                final Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                        Integer.parseInt(date.substring(6, 8)));
                return cal.getTimeInMillis();
            }
        }
        return truncateToHour(startMillis);
    }

    private static boolean isExcludedDate(final String rrule, final long occurrenceMillis) {
        if (rrule == null) return false;
        // Only the first EXDATE property is read. Each entry is compared by its leading YYYYMMDD
        // against the occurrence's local date, so any time on that day excludes the whole day.
        final Matcher m = Pattern.compile("EXDATE[^:]*:([0-9T,Z:+-]+)").matcher(rrule);
        if (!m.find()) return false;

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(occurrenceMillis);
        final String key = cal.get(Calendar.YEAR) + pad(cal.get(Calendar.MONTH) + 1) + pad(cal.get(Calendar.DAY_OF_MONTH));

        for (final String exdate : m.group(1).split(",")) {
            final String e = exdate.trim();
            // Entries shorter than eight characters never match.
            if (e.length() >= 8 && e.substring(0, 8).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a MONTHLY rrule matches the day of the given occurrence. */
    private static boolean matchesMonthlyRule(final String rrule, final long occurrenceMillis, final long startMillis) {
        final String rule = rrule != null ? rrule : "";
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(occurrenceMillis);
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int dow = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0=SU, 1=MO, ..., 6=SA

        final int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Parse INTERVAL (default 1)
        int interval = 1;
        final Matcher intervalMatcher = Pattern.compile("INTERVAL=(\\d+)").matcher(rule);
        if (intervalMatcher.find()) {
            // INTERVAL is at least 1, and a value too large for an int leaves the default 1.
            try { interval = Math.max(1, Integer.parseInt(intervalMatcher.group(1))); } catch (final NumberFormatException ignored) {}
        }

        final Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(parseDtStart(rule, startMillis));
        final int startYear = startCal.get(Calendar.YEAR), startMonth = startCal.get(Calendar.MONTH);
        // The month distance counts from DTSTART, or from the given start when there is none. A
        // DTSTART in one month with INTERVAL=2 matches months 0, 2, 4 and so on after it, and
        // never a month before it.
        final int monthsSinceStart = (year - startYear) * 12 + (month - startMonth);
        if (monthsSinceStart < 0 || (monthsSinceStart % interval) != 0) return false;

        final String[] DOW = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

        // BYMONTHDAY takes precedence over BYDAY when both exist.
        final Matcher bymd = Pattern.compile("BYMONTHDAY=(-?\\d+(?:,-?\\d+)*)").matcher(rule);
        if (bymd.find()) {
            final Matcher bysp = Pattern.compile("BYSETPOS=(-?\\d+)").matcher(rule);
            final Integer setPos = bysp.find() ? Integer.parseInt(bysp.group(1)) : null;
            final List<Integer> days = new ArrayList<>();
            for (final String s : bymd.group(1).split(",")) {
                final int raw = Integer.parseInt(s.trim());
                // Negative days count back from the month's end. In a 30-day month -1 becomes 30
                // and -2 becomes 29. Days outside the month, such as 31 in a 30-day month, are
                // dropped.
                final int d = raw > 0 ? raw : daysInMonth + 1 + raw;
                if (d >= 1 && d <= daysInMonth) days.add(d);
            }
            Collections.sort(days);
            if (setPos != null) {
                // BYSETPOS picks from the sorted day list. 1 is the first day and -1 the last, and
                // a position outside the list matches nothing.
                final int idx = setPos > 0 ? setPos - 1 : days.size() + setPos;
                return idx >= 0 && idx < days.size() && days.get(idx) == day;
            }
            return days.contains(day);
        }

        // BYDAY=TH / BYDAY=-1TU / BYDAY=+2FR / BYDAY=1MO
        final Matcher bydMatch = Pattern.compile("BYDAY=([+\\-0-9A-Z,]+)").matcher(rule);
        if (bydMatch.find()) {
            for (final String part : bydMatch.group(1).split(",")) {
                final Matcher pm = Pattern.compile("^([+-]?\\d*)([A-Z]{2})$").matcher(part.trim());
                if (!pm.find() || !DOW[dow].equals(pm.group(2))) continue;
                final int n = pm.group(1).isEmpty() ? 0 : Integer.parseInt(pm.group(1));
                // A weekday without an ordinal matches every such weekday in the month.
                if (n == 0) return true;
                if (n > 0) {
                    // A positive ordinal counts weeks from the month's start. Days 8 to 14 give
                    // ceil(day/7) = 2, so 2FR matches a Friday in that range.
                    if ((int) Math.ceil(day / 7.0) == n) return true;
                } else {
                    // A negative ordinal counts weeks from the month's end. In a 31-day month, day
                    // 25 gives ceil(7/7) = 1, so -1TU matches a Tuesday on days 25 to 31.
                    if ((int) Math.ceil((daysInMonth - day + 1) / 7.0) == -n) return true;
                }
            }
            return false;
        }

        // MONTHLY with DTSTART only — same day-of-month as the start date.
        return day == startCal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onFlashAsset(final JSONObject custom) {
        handleFlashSignal(custom, /*userInitiated*/ true);
    }

    /**
     * Detect a new {@code flashAsset} on the device's OptiSound state, comparing
     * its {@code assetId_queuedAt} key against the previous state. A flash queued
     * within the last two minutes plays; an older one is remembered and ignored.
     */
    private void onFlashDetected(FeatureRest.OptiSoundV2 previous) {
        if (optiSoundV2 == null || optiSoundV2.flashAsset == null) return;
        // A missing assetId or queuedAt is written as "?", so two flashes lacking the same field
        // share a key.
        final String prevKey = (previous != null && previous.flashAsset != null)
                ? (previous.flashAsset.assetId != null ? previous.flashAsset.assetId : "?")
                + "_" + (previous.flashAsset.queuedAt != null ? previous.flashAsset.queuedAt : "?")
                : null;
        final String curKey = (optiSoundV2.flashAsset.assetId != null ? optiSoundV2.flashAsset.assetId : "?")
                + "_" + (optiSoundV2.flashAsset.queuedAt != null ? optiSoundV2.flashAsset.queuedAt : "?");
        if (curKey.equals(prevKey)) return;
        final String curQueuedAt = optiSoundV2.flashAsset.queuedAt;
        // 120000 ms is two minutes. A flash with a missing or unparseable queuedAt counts as
        // stale.
        final long curQueuedAtMs = curQueuedAt != null ? DateUtils.parseIsoUtc(curQueuedAt) : 0L;
        if (curQueuedAtMs > 0 && System.currentTimeMillis() - curQueuedAtMs <= 120000L) {
            Log.i(TAG, "Flash auto-detect (deviceChange): new flashAsset " + curKey
                    + " (prev=" + prevKey + ") — playing overlay");
            // The empty payload makes handleFlashSignal fall back to the cached flashAsset just
            // stored in optiSoundV2.
            onFlashAsset(new JSONObject());
        } else {
            Log.i(TAG, "Flash auto-detect: flashAsset stale (" + curKey + ", age="
                    + (curQueuedAtMs > 0 ? (System.currentTimeMillis() - curQueuedAtMs) / 1000 + "s" : "unknown")
                    + ") — ignoring boot replay");
            // Recording the stale key makes a later signal for the same flash be ignored as a
            // duplicate.
            lastFlashKey = curKey;
        }
    }

    // Kiosk player state (MainActivity, KioskController).
    private boolean kioskVisible;
    private VisibilityListener visibilityListener;
    private ActiveSupplier activeSupplier;

    /** Dedup guard for flash overlays; one flashAsset per queuedAt. */
    private String lastFlashKey;

    public BackgroundMusicController(final Context context, final AutoUpdateRepository deviceStore) {
        this.context = context;
        this.deviceStore = deviceStore;
        this.fileCache = App.getInstance().settingsRepository;
        this.campaignController = new BackgroundMusicCampaign(
                context,
                schedulers,
                (items, intervalMode, rotate) -> dispatchCampaignOverlays(items, intervalMode, rotate)
        );
        this.playbackQueue = new BackgroundMusicOverlay(new QueueCallbacks(), new MainThreadTimer());
    }

    /** Wire the listener notified when overlay playback starts or stops. */
    public void setListener(final StateListener listener) {
        this.stateListener = listener;
    }

    /** Wire the video-driven priority-audio source that silences background music. */
    public void setPriorityChecker(final PriorityAudioSource checker) {
        this.priorityChecker = checker;
    }


    // PlaybackLauncher Implementation

    static List prepareItems(final boolean isV2, final List playlist) {
        if (playlist == null) return new ArrayList<>();
        // The copy leaves the caller's list untouched. Only v2 lists of four or more items are
        // reordered, keyed by album and artist.
        final List items = new ArrayList<>(playlist);
        if (isV2 && items.size() > 3) SpacedShuffler.shuffleSpaced(items, item -> getAlbum((BackgroundMusicAsset.Item) item), item -> getArtist((BackgroundMusicAsset.Item) item));
        return items;
    }

    @Override
    protected Single fetchAsset(final String assetId) {
        final BackgroundMusicDevice state = currentState;
        if (state != null && state.isV2) {
            final boolean isHoldingPattern = state.allowExplicit;
            final OptiSoundV2Playlist mirror = state.playlist;
            // An embedded playlist with tracks is used without a network call. An empty one falls
            // back to REST.
            if (mirror != null && mirror.assets != null && !mirror.assets.isEmpty()) {
                Log.i(TAG, "fetchAsset: using embedded mirror playlist"
                                + " (id=" + mirror._id
                                + ", tracks=" + mirror.assets.size() + ")");
                return Single.fromCallable(() -> buildPlaylistAsset(mirror, isHoldingPattern, assetId))
                        .flatMap(asset -> deviceStore.saveBackgroundMusicAsset((BackgroundMusicAsset) asset));
            }
            Log.i(TAG, "fetchAsset: embedded playlist missing, falling back to REST for " + assetId);
            return featureApi.fetchOptiSoundPlaylist(assetId)
                    .map(tracks -> toAssetFromResponse(isHoldingPattern, (List) tracks))
                    .map(bg -> withAssetId(assetId, (BackgroundMusicAsset) bg))
                    .flatMap(asset -> deviceStore.saveBackgroundMusicAsset((BackgroundMusicAsset) asset));
        }
        return featureApi.fetchBackgroundMusicAsset(assetId)
                .map(bg -> setAssetIdForFetch(assetId, (BackgroundMusicAsset) bg))
                .flatMap(asset -> deviceStore.saveBackgroundMusicAsset((BackgroundMusicAsset) asset));
    }

    private static BackgroundMusicAsset buildPlaylistAsset(final OptiSoundV2Playlist mirror, final boolean isHoldingPattern, final String assetId) {
        final BackgroundMusicAsset asset = BackgroundMusicMapper.toBackgroundMusic(mirror, isHoldingPattern);
        asset.assetId = assetId;
        return asset;
    }

    private static BackgroundMusicAsset toAssetFromResponse(final boolean isHoldingPattern, final List response) {
        if (response == null || response.isEmpty()) {
            // An empty response fails the single instead of producing an empty bed. Only the first
            // playlist is used.
            throw new RuntimeException("Empty OptiSound v2 playlist response");
        }
        return BackgroundMusicMapper.toBackgroundMusic((OptiSoundV2Playlist) response.get(0), isHoldingPattern);
    }

    private static BackgroundMusicAsset setAssetIdForFetch(final String assetId, final BackgroundMusicAsset bg) {
        bg.assetId = assetId;
        return bg;
    }

    private static BackgroundMusicAsset withAssetId(final String assetId, final BackgroundMusicAsset bg) {
        bg.assetId = assetId;
        return bg;
    }

    @Override
    protected void onAssetReady(final Object raw) {
        onAssetRefreshed((BackgroundMusicAsset) raw);
    }

    /** Reload the bed when the fetched asset differs from the one playing. */
    protected void onAssetRefreshed(final BackgroundMusicAsset asset) {
        // Refreshed assets for anything other than the bound state are ignored.
        if (currentState == null || !currentState.assetId.equals(asset.assetId)) return;
        final boolean assetChanged = currentAsset == null
                || !currentAsset.assetId.equals(asset.assetId)
                || !TextUtils.equals(currentAsset.lastUpdated, asset.lastUpdated);
        // For v2 states a different track count reloads even when the id and lastUpdated are
        // unchanged.
        final boolean trackCountChanged = !assetChanged && currentState.isV2
                && currentAsset != null && asset.songs != null
                && (currentAsset.songs == null ? 0 : currentAsset.songs.size()) != asset.songs.size();
        if (assetChanged || trackCountChanged) {
            currentAsset = asset;
            loadAssetAndPlay(currentState, asset);
        }
    }

    @Override
    protected void stop() {
        super.stop();
        syncServiceState();
    }

    // Schedule

    private void bindSchedule(final BackgroundMusicDevice state) {
        // The schedule counts as the same only when both scheduleId and lastUpdateDate match the last bound state. Only
        // then are cached items reused without a fetch.
        final boolean sameSchedule = scheduleState != null
                && state.scheduleId != null
                && state.scheduleId.equals(scheduleState.scheduleId)
                && TextUtils.equals(state.lastUpdateDate, scheduleState.lastUpdateDate);
        // scheduleState is overwritten before the fetch, so applySchedule can drop a response for
        // a schedule that is no longer bound.
        scheduleState = state;
        Log.i(TAG, "Schedule: bind scheduleId=" + state.scheduleId
                + " sameAsLast=" + sameSchedule);
        if (sameSchedule && scheduleItems != null) {
            // Same schedule, same config — reuse cached items.
            resolveSchedule();
            startScheduleRefresh();
            return;
        }
        if (TextUtils.isEmpty(state.scheduleId)) return;
        final String scheduleId = state.scheduleId;
        subscribe(
                featureApi.fetchOptiSoundSchedule(scheduleId)
                        .subscribeOn(schedulers.io())
                        .observeOn(schedulers.main()),
                items -> applySchedule(scheduleId, (List) items),
                error -> onScheduleFetchFailed(scheduleId, (Throwable) error)
        );
    }

    private void startScheduleRefresh() {
        // Only one 30s timer runs. Rebinding replaces it, and the first tick comes 30s after this
        // call.
        if (scheduleItemsTask != null) scheduleItemsTask.dispose();
        scheduleItemsTask = Observable.interval(30, 30, TimeUnit.SECONDS)
                .observeOn(schedulers.main())
                .subscribe(tick -> onScheduleTick((Long) tick), error -> Log.w(TAG, "Schedule: tick error: " + error));
    }

    private void applySchedule(final String scheduleId, final List items) {
        // A response for a schedule that has since been replaced or cleared is ignored.
        if (scheduleState == null || !scheduleId.equals(scheduleState.scheduleId)) return;
        scheduleItems = items;
        Log.i(TAG, "Schedule: fetched " + (items != null ? items.size() : 0)
                + " items for scheduleId=" + scheduleId);
        // Armed timers are cancelled so that items removed from the schedule do not fire.
        // firedKeys is kept, so re-arming does not replay occurrences that already fired.
        cancelArmedTimers();
        armScheduledOverlays();
        resolveSchedule();
        startScheduleRefresh();
    }

    private void onScheduleFetchFailed(final String scheduleId, final Throwable error) {
        Log.w(TAG, "Schedule: fetch items failed for " + scheduleId + ": " + error);
        // Keep the cached items.
        resolveSchedule();
        startScheduleRefresh();
    }

    /**
     * Derive the active item from {@link #scheduleItems} at "now" and
     * either update the playing item in place (same item and playlist) or
     * load the new playlist. Idempotent — safe to call on every tick.
     */
    private void resolveSchedule() {
        final BackgroundMusicDevice state = scheduleState;
        final List items = scheduleItems;
        if (state == null || items == null) return;
        // Overlay timers are armed independently of the active-item resolution below.
        armScheduledOverlays();
        final long now = System.currentTimeMillis();
        final FeatureRest.ScheduleItemEmbed active = findActiveEmbed(items, now);
        if (active == null) {
            // Playback is stopped and the bound state cleared only when something was playing, so
            // repeated idle ticks do nothing.
            if (activeScheduleItemId != null || currentState != null || isActive()) {
                Log.i(TAG, "Schedule: no active item — stopping playback");
                activeScheduleItemId = null;
                stopBed();
                if (isActive()) {
                    stop();
                }
                currentState = null;
                currentAsset = null;
                currentBed = null;
            }
            return;
        }
        // A playlistId takes precedence over an assetId.
        final String wantedId = !TextUtils.isEmpty(active.playlistId)
                ? active.playlistId
                : active.assetId;
        if (TextUtils.isEmpty(wantedId)) {
            Log.i(TAG, "Schedule: active item " + active._id
                    + " has neither playlistId nor assetId, skipping");
            return;
        }
        // For the same item and playlist, only the position and settings fields are compared and
        // pushed. The bed is not reloaded.
        if (active._id != null && active._id.equals(activeScheduleItemId)
                && currentState != null
                && wantedId.equals(currentState.assetId)) {
            // Same item & playlist — update position/priority settings in place.
            final BackgroundMusicDevice update = withPlaylist(state, wantedId, active.playlist);
            if (analyticsService != null && isCurrentPlayback()) analyticsService.setAccount(update);
            final boolean positionChanged = update.effectiveCrossFadeDuration() != currentState.effectiveCrossFadeDuration();
            final boolean settingsChanged = update.priorityBackgroundMusic != currentState.priorityBackgroundMusic;
            if (positionChanged || settingsChanged) {
                currentState = update;
                if (positionChanged) pushPositionToBed();
                if (settingsChanged) onPriorityAudioChanged();
            }
            return;
        }
        // Different item (or first activation) — load the new playlist.
        Log.i(TAG, "Schedule: switching to item " + active._id
                + " resolvedPlaylistId=" + wantedId
                + " embeddedTracks=" + (active.playlist != null
                ? (active.playlist.assets != null ? active.playlist.assets.size() : 0)
                : 0));
        activeScheduleItemId = active._id;
        loadState(withPlaylist(state, wantedId, active.playlist));
    }

    /** Build the station state for a schedule item's playlist from the schedule state. */
    private static BackgroundMusicDevice withPlaylist(
            final BackgroundMusicDevice state,
            final String playlistId,
            final OptiSoundV2Playlist playlist) {
        // The derived state always sets isV2 to true and the schedule id to null, and copies the
        // remaining fields from the schedule state.
        return new BackgroundMusicDevice(
                state.priorityBackgroundMusic, playlistId, false,
                state.shuffle, state.crossFade, state.crossFadeDuration,
                state.enableStream != null && state.enableStream,
                /* h= */ true, /* v2Type= */ "station",
                null, state.scheduleName,
                /* massiveMusicStationType= */ null,
                /* massiveMusicBatchSize= */ null,
                state.accountId, state.massiveMusicUserId, state.lastUpdateDate,
                state.allowExplicit,
                playlist,
                /* scheduleId= */ null,
                state.zoneId,
                state.locationId);
    }

    /** Subscribe to a single, keeping the subscription tracked until it finishes. */
    private Disposable subscribe(
            final Single source,
            final Consumer onSuccess,
            final Consumer onError) {
        // The ref is added to disposables before the subscription starts, and the callback passed
        // to doFinally removes it again. disposables therefore holds the calls that are still running.
        final SerialDisposable ref = new SerialDisposable();
        disposables.add(ref);
        ref.set(source
                .doFinally(() -> disposeTask(ref))
                .subscribe(onSuccess, onError));
        return ref;
    }

    private void disposeTask(final SerialDisposable ref) {
        disposables.delete(ref);
    }

    /**
     * (Re)arm single-shot timers for FLASH/QUEUE schedule items whose next
     * occurrence falls within the coming day. Idempotent: skips items already
     * armed or already fired.
     */
    private void armScheduledOverlays() {
        final List<FeatureRest.ScheduleItemEmbed> items = scheduleItems;
        // Without items every armed timer is cancelled.
        if (items == null) { cancelArmedTimers(); return; }
        final long now = System.currentTimeMillis();
        Log.i("BGMusicSched", "armScheduledOverlays: items=" + items.size()
                + " now=" + new Date(now));
        for (final FeatureRest.ScheduleItemEmbed item : items) {
            if (item == null || TextUtils.isEmpty(item.playbackMode)) continue;
            final long fire = nextFireTime(item, now);
            Log.i("BGMusicSched", "  arm-eval name=" + item.name
                    + " mode=" + item.playbackMode
                    + " range=" + (item.range != null ? item.range.startDate : "null")
                    + " rrule=" + (item.repeatObject != null ? item.repeatObject.rrule : "null")
                    + " -> fireAt=" + fire + (fire > 0 ? " (" + new Date(fire) + ")" : " (SKIP)"));
            if (fire <= 0) continue;
            // The key combines the item id and the fire time, so each occurrence of a recurring
            // item is armed and fired once.
            final String key = (item._id != null ? item._id : "?") + "_" + fire;
            // An occurrence that is already armed or already fired is skipped, so calling this
            // again on every tick arms nothing twice.
            if (firedKeys.contains(key) || armedTimers.containsKey(key)) continue;
            final String mode = item.playbackMode.toUpperCase(Locale.US);
            AppLog.log(Tag.SCHED, LogEvent.SCHED_TIMER, Level.NOTICE,
                    "ev", "arm", "mode", mode, "item", AppLog.domainHmac("asset", item._id), "fire_at", fire);
            final Disposable timer = Single.timer(
                    Math.max(fire - now, 0L), TimeUnit.MILLISECONDS, schedulers.main())
                    .subscribe(tick -> fireScheduledItemNow(item, mode, key, fire),
                        err -> AppLog.log(Tag.SCHED, LogEvent.SCHED_TIMER,
                                "ev", "missed", "item", AppLog.domainHmac("asset", item._id),
                                "cause", err.getClass().getSimpleName()));
            armedTimers.put(key, timer);
        }
    }

    /** Timer fired: drop bookkeeping, re-arm, then {@link #fireScheduledItem}. */
    private void fireScheduledItemNow(final FeatureRest.ScheduleItemEmbed item, final String modeName, final String key, final long fire) {
        armedTimers.remove(key);
        AppLog.log(Tag.SCHED, LogEvent.SCHED_TIMER, Level.NOTICE,
                "ev", "fire", "item", AppLog.domainHmac("asset", item._id),
                "late_ms", System.currentTimeMillis() - fire, "n_armed", armedTimers.size());
        // The same occurrence can be armed again if a re-arm ran between arming and firing. This
        // check makes only the first timer for a key play.
        if (firedKeys.contains(key)) return; // double-fire guard (e.g. after a tick re-arm)
        // The key is marked before the re-arm runs, so armScheduledOverlays cannot arm this same
        // occurrence again. The re-arm is posted to mainExecutor, so it runs after this fire has
        // finished.
        markFired(key);
        mainExecutor.execute(this::armScheduledOverlays); // re-arm the following occurrence (recurring)
        fireScheduledItem(item, modeName, key, fire);
    }

    private void markFired(final String key) {
        firedKeys.add(key);
        // Bound memory: drop the oldest keys past the cap (LinkedHashSet iterates in insertion order).
        final Iterator<String> it = firedKeys.iterator();
        // Eviction goes in insertion order, so once the cap of 500 is passed the oldest keys go
        // first.
        while (firedKeys.size() > MAX_FIRED_KEYS && it.hasNext()) { it.next(); it.remove(); }
    }

    private void cancelArmedTimers() {
        for (final Disposable t : armedTimers.values()) t.dispose();
        armedTimers.clear();
    }

    /**
     * Fire a scheduled FLASH (interrupt) or QUEUE (append) overlay. A FLASH
     * during a message/video is appended to the queue instead.
     */
    private void fireScheduledItem(final FeatureRest.ScheduleItemEmbed item, final String modeName, final String key, final long fire) {
        final FeatureRest.AssetEmbed asset = item.asset;
        final DateFormat fmt = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // queuedAt is the scheduled fire time, not the current time, formatted in UTC with
        // milliseconds. Every fire of one occurrence therefore gets the same assetId_queuedAt key,
        // which the flash dedup and the server queue rely on.
        final String queuedAt = fmt.format(new Date(fire));
        final JSONObject data = new JSONObject();
        try {
            data.put("assetId", asset != null && asset._id != null ? asset._id : item.assetId);
            data.put("AWSS3ID", asset != null ? asset.AWSS3ID : null);
            data.put("bucket", asset != null ? asset.bucket : null);
            data.put("filename", asset != null && asset.originalFileName != null
                    ? asset.originalFileName : (asset != null ? asset.name : item.name));
            data.put("queuedAt", queuedAt);
            data.put("duration", asset != null && asset.duration != null ? asset.duration : 0.0);
            data.put("fileType", asset != null && asset.fileType != null ? asset.fileType : "audio");
        } catch (final JSONException e) {
            Log.w(TAG, "Scheduled overlay payload build failed: " + e);
            return;
        }
        final DeviceRequest req = deviceStore.getRequest();
        final String uuid = req != null ? req.UUID : null;
        // While a message or video overlay runs, a scheduled FLASH is appended to the queue as a
        // non-priority item. It does not interrupt.
        if ("FLASH".equals(modeName) && playbackQueue.isSuspended()) {
            Log.i(TAG, "Scheduled FLASH during a message/video — appending to the queue: " + data.optString("filename"));
            if (!TextUtils.isEmpty(uuid)) {
                postQueueItem(uuid, "{\"assets\":[" + data + "],\"priority\":false}", "Scheduled FLASH (queued)");
                playbackQueue.markResume();
            }
        } else if ("FLASH".equals(modeName)) {
            Log.i(TAG, "Scheduled FLASH firing " + data.optString("filename"));
            // The local play sets lastFlashKey before the POST. When the zone echoes the flash
            // back with the same assetId and queuedAt, handleFlashSignal drops it as a duplicate.
            playFlashOverlay(data); // local overlay + dedup BEFORE the POST echoes back
            if (!TextUtils.isEmpty(uuid)) {
                final String payload = "{\"assets\":[" + data.toString() + "],\"skipEmission\":true}";
                subscribe(featureApi.selfFlash(uuid, payload).subscribeOn(schedulers.io()),
                        ok -> Log.i(TAG, "Scheduled FLASH recorded on zone"),
                        err -> Log.w(TAG, "selfFlash failed: " + err));
            }
        } else {
            Log.i(TAG, "Scheduled QUEUE firing " + data.optString("filename"));
            if (!TextUtils.isEmpty(uuid)) {
                postQueueItem(uuid, "{\"assets\":[" + data.toString() + "],\"priority\":false}", "Scheduled QUEUE");
            }
        }
    }

    /**
     * Whether a recurring item's occurrence (today's, or yesterday's still
     * running) covers {@code now}, honouring EXDATE and DAILY/WEEKLY/MONTHLY rules.
     */
    static boolean occursAt(final String rrule, final long start, final long end, final long now) {
        // A missing or inverted range counts as always live, so such an item is never filtered out
        // by time.
        if (start <= 0 || end <= 0 || end <= start) return true; // missing/inverted range
        final long duration = end - start;
        // An occurrence that started yesterday may still be running.
        final long today = applyTimeOfDay(start, now);
        final long yest = applyTimeOfDay(start, now - 86_400_000L);
        final boolean todayLive = today <= now && now < today + duration;
        final boolean yestLive = yest <= now && now < yest + duration;
        if (!todayLive && !yestLive) return false; // neither occurrence is live
        final long effective = todayLive ? today : yest;
        // EXDATE is tested against the date of the live occurrence, not against now. A late-night
        // run that started yesterday is excluded by yesterday's date.
        if (isExcludedDate(rrule, effective)) return false;
        String freq = null;
        final Matcher fm = Pattern.compile("FREQ=([A-Z]+)").matcher(rrule != null ? rrule : "");
        if (fm.find()) freq = fm.group(1);
        // An rrule without FREQ, or with a frequency not handled below, is treated as live on
        // every day.
        if (freq == null) return true;
        if ("DAILY".equals(freq)) return true;
        if ("WEEKLY".equals(freq)) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(effective);
            final String[] DOW = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
            final String todayDow = DOW[cal.get(Calendar.DAY_OF_WEEK) - 1];
            // Only a BYDAY made of plain two-letter codes matches this pattern. Otherwise the
            // start's weekday is used, taken in UTC, while the occurrence weekday is local.
            final Matcher bym = Pattern.compile("BYDAY=([A-Z,]+)").matcher(rrule);
            if (bym.find()) return Arrays.asList(bym.group(1).split(",")).contains(todayDow);
            final Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startCal.setTimeInMillis(start);
            return DOW[startCal.get(Calendar.DAY_OF_WEEK) - 1].equals(todayDow);
        }
        if ("MONTHLY".equals(freq)) {
            return matchesMonthlyRule(rrule, effective, start);
        }
        return true;
    }

    /**
     * Next trigger time (millis) of an overlay item within the coming day, or
     * {@code 0} to skip. Plain items fire at their start; DAILY/WEEKLY rrules at
     * the start's time of day on a matching day. Other frequencies are not armed.
     */
    static long nextFireTime(final FeatureRest.ScheduleItemEmbed item, final long now) {
        // A start that does not parse to a positive value means the item is never armed.
        final long start = DateUtils.parseIsoUtc(item.range != null ? item.range.startDate : item.startDate);
        if (start <= 0) return 0;
        final String rrule = (item.repeatObject != null && item.repeatObject.rrule != null) ? item.repeatObject.rrule : "";
        final boolean singleOccurrence = Pattern.compile("COUNT=1(;|\\s|$)").matcher(rrule).find();

        // An explicit single flag, an empty rrule or COUNT=1 all count as one occurrence. It fires
        // only if its start lies in (now, now + 24h].
        if (Boolean.TRUE.equals(item.single) || rrule.isEmpty() || singleOccurrence) {
            // Plain single occurrence: fire at its start if that is within the next day.
            final long fireTime = DateUtils.parseIsoLocal(item.range != null ? item.range.startDate : item.startDate);
            return (fireTime > now && fireTime <= now + 86_400_000L) ? fireTime : 0;
        }

        final Matcher freqM = Pattern.compile("FREQ=([A-Z]+)").matcher(rrule);
        if (!freqM.find()) return 0;
        final String freq = freqM.group(1);
        // Only DAILY and WEEKLY items are armed. A MONTHLY or other overlay item always gets 0 and
        // never fires.
        if (!"DAILY".equals(freq) && !"WEEKLY".equals(freq)) return 0;

        final String[] DOW = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // The loop bound is 8, but it returns 0 as soon as a candidate lies past now + 24h, so in
        // practice only today and tomorrow are tested. An occurrence further away is armed later
        // by a 30s schedule tick, once it comes within a day.
        for (int daysAhead = 0; daysAhead < 8; daysAhead++) {
            final long candidate = applyTimeOfDay(start, now + (long) daysAhead * 86_400_000L);
            // At 23:00 with a 22:00 start time, today's candidate has passed, and tomorrow's 22:00
            // is within 24h and is returned.
            if (candidate <= now) continue;
            if (candidate > now + 86_400_000L) return 0;
            if ("DAILY".equals(freq)) return candidate;
            // WEEKLY: check candidate's DOW against BYDAY (or start-date DOW if no BYDAY)
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(candidate);
            final String candidateDow = DOW[cal.get(Calendar.DAY_OF_WEEK) - 1];
            final Matcher bydM = Pattern.compile("BYDAY=([A-Z,]+)").matcher(rrule);
            final List<String> days;
            if (bydM.find()) {
                days = Arrays.asList(bydM.group(1).split(","));
            } else {
                final Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                startCal.setTimeInMillis(start);
                days = Collections.singletonList(DOW[startCal.get(Calendar.DAY_OF_WEEK) - 1]);
            }
            if (days.contains(candidateDow)) return candidate;
        }
        return 0;
    }

    /**
     * Pick the active item from a schedule list at {@code now}. Items with a
     * {@code playbackMode} are overlays and are skipped. A live fixed-window
     * item wins; otherwise the first live recurring item is returned.
     */
    static FeatureRest.ScheduleItemEmbed findActiveEmbed(
            final List items, final long now) {
        FeatureRest.ScheduleItemEmbed best = null;
        for (final FeatureRest.ScheduleItemEmbed item : (List<FeatureRest.ScheduleItemEmbed>) items) {
            if (item == null) continue;
            // Items with any playbackMode are FLASH or QUEUE overlays. They are armed by
            // armScheduledOverlays and never become the active bed item.
            if (item.playbackMode != null && !item.playbackMode.isEmpty()) continue;
            final long start = DateUtils.parseIsoUtc(item.range != null ? item.range.startDate : item.startDate);
            final long end = DateUtils.parseIsoUtc(item.range != null ? item.range.endDate : item.endDate);
            // A recurring item does not stop the scan. Only the first live one is kept, and a
            // later live fixed-window item still takes precedence.
            if (!Boolean.TRUE.equals(item.single)
                    && item.repeatObject != null
                    && item.repeatObject.rrule != null
                    && !item.repeatObject.rrule.isEmpty()) {
                // Recurring item: the first live occurrence is kept as a fallback.
                if (best == null && occursAt(item.repeatObject.rrule, start, end, now)) best = item;
                continue;
            }
            // Fixed-window item.
            if (start > 0 && end > 0
                    && truncateToHour(start) <= now && now < truncateToHour(end)) {
                return item;
            }
        }
        return best;
    }


    // Overlay playback

    /**
     * Return the first unplayed queue item with a playable URL, without
     * removing it, or {@code null}.
     */
    private BackgroundMusicOverlay.QueuedMessage peekQueueItem() {
        List<FeatureRest.AssetQueueItemRest> snapshot = queue;
        if (snapshot == null || snapshot.isEmpty()) return null;
        if (priorityAudioActive) return null;
        final List<FeatureRest.AssetQueueItemRest> ops = new ArrayList<>(snapshot);
        for (final FeatureRest.AssetQueueItemRest op : ops) {
            if (op == null) continue;
            final String key = (op.assetId != null ? op.assetId : "?")
                    + "_" + (op.queuedAt != null ? op.queuedAt : "?");
            if (recentlyPlayedKeys.contains(key)) continue;
            final String url = resolveOverlayUrl(op.AWSS3ID, op.bucket);
            if (url == null) continue;
            return new BackgroundMusicOverlay.QueuedMessage(key, url, op);
        }
        return null;
    }

    /**
     * Take the head of the queue for playback: items without a playable URL or
     * already played are popped from the server and skipped; the drained item
     * is marked played and popped from the server.
     */
    private BackgroundMusicOverlay.QueuedMessage popQueueItem() {
        final List<FeatureRest.AssetQueueItemRest> snapshot = queue;
        if (snapshot == null || snapshot.isEmpty()) return null;
        if (priorityAudioActive) return null;
        while (!snapshot.isEmpty()) {
            // snapshot is the live queue list, not a copy. Each removal here also shrinks queue,
            // so a later peek or pop sees only what is left.
            final FeatureRest.AssetQueueItemRest op = snapshot.remove(0);
            if (op == null) continue;
            final String url = resolveOverlayUrl(op.AWSS3ID, op.bucket);
            // An item without a playable URL is popped from the server as well, so it is not
            // returned on every poll and does not block the head.
            if (url == null) {
                Log.w(TAG, "Queue: head item " + op.filename + " has no AWSS3ID — popping");
                popServerQueue(op.assetId, op.queuedAt);
                continue;
            }
            final String key = (op.assetId != null ? op.assetId : "?")
                    + "_" + (op.queuedAt != null ? op.queuedAt : "?");
            // An item already marked played that is back in the queue means its earlier server pop
            // did not take effect. It is popped again and skipped instead of being played twice.
            if (recentlyPlayedKeys.contains(key)) {
                Log.i(TAG, "Queue: item already played (" + key + ") — re-popping, its earlier pop never landed");
                popServerQueue(op.assetId, op.queuedAt);
                continue;
            }
            Log.i(TAG, "Queue: draining item assetId=" + op.assetId + " name=" + op.filename
                    + " remaining=" + snapshot.size());
            // The item is marked played before the server pop is requested. A poll that returns it
            // before the pop lands is then skipped by peekQueueItem and re-popped here.
            markPlayed(key);
            lastDrainedKey = key;
            queuePopTask = popServerQueue(op.assetId, op.queuedAt);
            return new BackgroundMusicOverlay.QueuedMessage(key, url, op);
        }
        return null;
    }

    private void requeueItem(final BackgroundMusicOverlay.QueuedMessage itemQm) {
        Object raw = itemQm.extra;
        if (!(raw instanceof FeatureRest.AssetQueueItemRest)) return;
        FeatureRest.AssetQueueItemRest op = (FeatureRest.AssetQueueItemRest) raw;
        // Removing the played mark lets popQueueItem drain this item again instead of re-popping
        // it as a duplicate.
        recentlyPlayedKeys.remove(itemQm.id);
        // The cut item is put back at the head of the local queue, ahead of every known item. This
        // makes it the next one drained.
        List<FeatureRest.AssetQueueItemRest> snapshot = new ArrayList<>();
        snapshot.add(op);
        if (queue != null) snapshot.addAll(queue);
        queue = snapshot;
        DeviceRequest req = deviceStore.getRequest();
        if (req == null || TextUtils.isEmpty(req.UUID)) return;
        JSONObject data = new JSONObject();
        try {
            data.put("assetId", op.assetId);
            data.put("queuedAt", op.queuedAt);
            data.put("filename", op.filename);
            data.put("commonType", op.commonType);
            data.put("duration", op.duration);
            data.put("AWSS3ID", op.AWSS3ID);
            data.put("bucket", op.bucket);
            data.put("fileType", op.fileType);
        } catch (JSONException e) {
            Log.w(TAG, "Re-queue payload build failed: " + e.getClass().getSimpleName());
            return;
        }
        // Only the item drained last has its pop held in queuePopTask. The re-post waits for that
        // pop, which is keyed on the same assetId and queuedAt, so the pop lands before the copy
        // is posted. Any other item re-posts at once.
        Completable afterPop = itemQm.id.equals(lastDrainedKey) ? queuePopTask : Completable.complete();
        Log.i(TAG, "Queue: re-queueing " + op.filename + " cut by a priority video");
        postQueueWithTask(req.UUID,
                "{\"assets\":[" + data + "],\"priority\":true}",
                "Re-queue (video cut)", afterPop);
    }

    private Completable popServerQueue(final String assetId, final String queuedAt) {
        if (TextUtils.isEmpty(assetId) || TextUtils.isEmpty(queuedAt)) return Completable.complete();
        final DeviceRequest req = deviceStore.getRequest();
        if (req == null || TextUtils.isEmpty(req.UUID)) {
            Log.w(TAG, "Queue: server pop skipped — no device UUID");
            return Completable.complete();
        }
        final Single task = featureApi.popOptiSoundQueue(req.UUID, assetId, queuedAt)
                .subscribeOn(schedulers.io())
                .cache();
        subscribe(task,
                response -> logServerPopped(assetId, queuedAt, response),
                error -> logQueuePopFailure(assetId, (Throwable) error));
        return task.ignoreElement().onErrorComplete();
    }

    private void markPlayed(final String key) {
        recentlyPlayedKeys.add(key);
        // Past 200 keys the oldest is dropped, so a very old item could be played again if the
        // server still reports it.
        while (recentlyPlayedKeys.size() > MAX_RECENT_PLAYS) {
            recentlyPlayedKeys.remove(0);
        }
    }

    /** Play a system flash unless a message/video overlay is running; true if it was handled. */
    private boolean playFlashOverlay(final JSONObject data) {
        if (playbackQueue.isSuspended()) {
            return false;
        }
        handleFlashSignal(data, /*userInitiated*/ false);
        return true;
    }

    /**
     * Play a flash overlay. Reads {@code assetId / AWSS3ID / bucket / filename /
     * queuedAt} off the signal payload and falls back to the cached
     * {@code flashAsset} when the payload has no AWSS3ID. Dedupes on
     * {@code assetId_queuedAt} and ignores flashes older than two minutes.
     */
    private void handleFlashSignal(final JSONObject data, final boolean userInitiated) {
        String assetId = data != null ? data.optString("assetId", null) : null;
        String awsId = data != null ? data.optString("AWSS3ID", null) : null;
        String bucket = data != null ? data.optString("bucket", null) : null;
        String filename = data != null ? data.optString("filename", null) : null;
        String queuedAt = data != null ? data.optString("queuedAt", null) : null;
        // A payload without AWSS3ID replaces all five fields with the cached flashAsset, including
        // assetId and queuedAt, so the dedup key comes from the cached flash.
        if (TextUtils.isEmpty(awsId)) {
            if (optiSoundV2 == null || optiSoundV2.flashAsset == null) {
                Log.i(TAG, "Flash: signal received but no flashAsset payload and no cached"
                        + " state — ignoring");
                return;
            }
            final FeatureRest.FlashAssetRest fb = optiSoundV2.flashAsset;
            assetId = fb.assetId;
            awsId = fb.AWSS3ID;
            bucket = fb.bucket;
            filename = fb.filename;
            queuedAt = fb.queuedAt;
        }
        final String dedupKey = (assetId != null ? assetId : "?") + "_"
                + (queuedAt != null ? queuedAt : "?");
        if (dedupKey.equals(lastFlashKey)) {
            Log.i(TAG, "Flash: duplicate signal for " + dedupKey + " — ignoring");
            return;
        }
        // A flash without a parseable queuedAt can't be aged, so it is ignored.
        final long queuedAtMs = queuedAt != null
                ? DateUtils.parseIsoUtc(queuedAt) : 0;
        if (queuedAtMs <= 0) {
            Log.w(TAG, "Flash: un-ageable flash (" + dedupKey + ", missing/unparseable"
                    + " queuedAt) — ignoring; a writer is not stamping queuedAt");
            // Remembering an un-ageable or stale key stops later copies of the same signal from
            // logging again.
            lastFlashKey = dedupKey;
            return;
        }
        if (System.currentTimeMillis() - queuedAtMs > 120000L) {
            Log.i(TAG, "Flash: signal for stale flash (" + dedupKey
                    + ", age=" + (System.currentTimeMillis() - queuedAtMs) / 1000 + "s)"
                    + " — ignoring");
            lastFlashKey = dedupKey;
            return;
        }
        final String url = resolveOverlayUrl(awsId, bucket);
        // A flash with no URL is not remembered, so a later signal for it is evaluated again.
        if (url == null) {
            Log.w(TAG, "Flash: " + filename + " has no AWSS3ID; nothing to play");
            return;
        }
        Log.i(TAG, "Flash: playing overlay assetId=" + assetId
                + " name=" + filename
                + " (source=" + (data != null && data.length() > 0
                        ? "signal-payload" : "cached-state")
                + ", " + (userInitiated ? "user" : "system") + ")");
        // The key is stored before playback starts, so a signal arriving during the overlay is
        // dropped.
        lastFlashKey = dedupKey;
        playbackQueue.startBuffering(url, true,
                filename + (userInitiated ? "" : " (system)"));
    }

    /* package */ String resolveOverlayUrl(final String awsId, final String bucket) {
        if (TextUtils.isEmpty(awsId)) return null;
        try {
            return SignatureUtil.signUrl(awsId, false, false, null);
        } catch (final Exception e) {
            Log.w(TAG, "resolveOverlayUrl failed for " + awsId + ": " + e);
            return null;
        }
    }

    private boolean isBedSwitchable() {
        // A rotator is never switched at a track boundary.
        if (player == null || player instanceof PlaylistRotator) return false;
        final BackgroundMusicDevice state = currentState;
        final BackgroundMusicAsset a = currentAsset;
        BackgroundMusicAssetData bed = currentBed;
        if (bed == null || state == null || a == null || state.assetId == null || !state.assetId.equals(a.assetId))
            return false;
        // A genuine settings change is swapped at the item boundary, even when
        // the bed's track list is unchanged.
        return deferredBedUpdate || ((player instanceof CrossFadeMusicPlayer) != isCrossfadeEligible(bed));
    }

    private void requestBedSwitch() {
        final BackgroundMusicPlayer posted = player;
        mainExecutor.execute(() -> onBedEnded(posted));
    }

    private void onBedEnded(final BackgroundMusicPlayer posted) {
        // Runs later on the main executor. It does nothing if the player has been replaced
        // meanwhile or an overlay now owns playback.
        if (player != posted || playbackQueue.isSuspended()) return;
        if (!isBedSwitchable()) {
            posted.seekTo(0);
            return;
        }
        switchBedAtBoundary(0);
    }

    /**
     * Rebuild the bed at a track boundary, either to apply a deferred
     * update or to switch between crossfade and single-track playback,
     * resuming at the track that was playing.
     */
    private void switchBedAtBoundary(final long seekMs) {
        final BackgroundMusicPlayer bed = player;
        if (bed == null || currentBed == null) return;
        Log.i(TAG, deferredBedUpdate
                ? "Switching to the updated station settings/tracks at the track boundary"
                : "Crossfade " + (getPlaybackPosition() > 0 ? "on" : "off")
                        + " — switching bed player at the track boundary");
        // The playing track is read before the old player is released, because afterwards there is
        // nothing to ask.
        final BackgroundMusicAssetData.AssetItem current = bed.getCurrentAsset();
        final int matchAt = indexOfTrack(currentBed, current);
        // When the playing track is no longer in the list, keep the old bed's
        // index, unless a deferred update is applied.
        startOffset = matchAt >= 0 || deferredBedUpdate ? matchAt : bed.getCurrentWindowIndex();
        deferredBedUpdate = false;
        // The old player is released and player is cleared before startBed. Otherwise startBed's
        // stopBed would call stop() on a player that was already released.
        bed.release();
        player = null;
        startBed(currentBed, seekMs);
    }

    private static int indexOfTrack(final BackgroundMusicAssetData data, final BackgroundMusicAssetData.AssetItem current) {
        if (current == null) return -1;
        // Matches by equality first. If that fails it falls back to trackAssetId. A track with
        // neither match, or with a null trackAssetId, gives -1.
        final int byIdentity = data.items.indexOf(current);
        if (byIdentity < 0 && current.trackAssetId != null) {
            for (int i = 0; i < data.items.size(); i++) {
                if (current.trackAssetId.equals(((BackgroundMusicAssetData.AssetItem) data.items.get(i)).trackAssetId)) return i;
            }
            return -1;
        }
        return byIdentity;
    }

    private boolean isCrossfadeActive() {
        return player instanceof CrossFadeMusicPlayer && ((CrossFadeMusicPlayer) player).isTransitioning();
    }

    private void updateCampaignPlayback() {
        // Campaigns may play only while a bed player exists and no message or video overlay runs.
        campaignController.setPlaying(player != null && !playbackQueue.isSuspended()
        );
    }

    /** Append a track that finished downloading to the playing bed. */
    private void applyBedTrack(final BackgroundMusicAsset a, final long bedId, final BackgroundMusicAssetData.AssetItem track) {
        // The bedId check discards tracks from a load that a newer load has superseded.
        if (currentState == null || !currentState.assetId.equals(a.assetId) || currentBed == null || currentBed.sourceId != bedId)
            return;
        // While a deferred update waits, tracks go only to currentBed. The running player keeps
        // its old list until the boundary switch.
        currentBed.addItem(track);
        if (player != null && !deferredBedUpdate) player.load(track);
    }

    /** Crossfade needs a crossfade duration and at least two tracks. */
    private boolean isCrossfadeEligible(final BackgroundMusicAssetData bed) {
        // getPlaybackPosition must be positive and the bed must have at least two tracks.
        return getPlaybackPosition() > 0
                && bed != null
                && bed.items.size() >= 2;
    }

    /**
     * Resolves the bed's tracks on the calling thread and always ends by handing token.onSuccess a bed
     * built from every collected track, unless the token is cancelled. Items with an empty path
     * are skipped. Download failures fall back to streaming, so a track is dropped only when it
     * has no path.
     */
    private void resolveBedTracks(final List bedPlaylist, final BackgroundMusicDevice state,
            final boolean notifyReady, final long myBedId, final BackgroundMusicAsset a,
            final SingleEmitter token) {
        final List collected = new ArrayList();
        boolean unmeasured = false;
        long totalDurationMs = 0;
        if (!bedPlaylist.isEmpty()) {
        final int size = bedPlaylist.size();
        Boolean tailMissing = null;
        for (int startAt = 0; startAt < size && !token.isDisposed(); startAt++) {
            final BackgroundMusicAsset.Item item = (BackgroundMusicAsset.Item) bedPlaylist.get(startAt);
            final String rawPath = item.path;
            if (TextUtils.isEmpty(rawPath)) continue;
            final String signingKey = item.meta != null ? item.meta.source : null;
            BackgroundMusicAssetData.AssetItem bgm = null;
            long durationMs = 0;
            // Download the track when it has a known length and downloads are allowed.
            if (!state.enableStream && item.metadata != null && item.metadata.length > 0.0) {
                final DownloadResult loaded = fetchAudio(rawPath, token, signingKey);
                if (!unmeasured && loaded.hasFailed()) unmeasured = true;
                if (loaded.file != null) {
                    // With state.syncPlay set, the duration is read from the downloaded file, and an
                    // unreadable file counts as 0. Otherwise the metadata length is used.
                    durationMs = state.syncPlay
                            ? readDurationMs(loaded.file) : getItemDuration(item);
                    bgm = new BackgroundMusicAssetData.FileItem(durationMs, loaded.file);
                }
            }
            // Fall back to streaming the item's URL when there's no local file.
            if (bgm == null) {
                durationMs = getItemDuration(item);
                bgm = DeviceSerial.isNetworkUrl(rawPath)
                        ? new BackgroundMusicAssetData.UrlItem(durationMs, rawPath)
                        : new BackgroundMusicAssetData.SignedUrlItem(durationMs, rawPath, signingKey);
            }
            if (item.meta != null) {
                bgm.artist = item.meta.artist;
                bgm.album = item.meta.album;
                bgm.source = item.meta.source;
                bgm.title = item.meta.title;
                bgm.massiveMusicTrackId = item.meta.massiveMusicTrackId;
                bgm.massiveMusicReleaseId = item.meta.massiveMusicReleaseId;
            }
            bgm.trackAssetId = item.trackAssetId;
            if (TextUtils.isEmpty(bgm.title)) bgm.title = item.filename;
            totalDurationMs += durationMs;
            collected.add(bgm);
            // While later tracks still need downloading, publish the bed once three
            // tracks are ready and append each further track as it arrives.
            final int published = collected.size();
            // Progressive publish happens only for loads started with notifyReady, and only once
            // three tracks are ready. For example, with 20 tracks where tracks 4 to 20 still need
            // downloading, the bed starts after track 3 and each later track is appended as it
            // arrives.
            if (notifyReady && published >= 3 && !token.isDisposed()) {
                if (tailMissing == null) {
                    // The tail is checked once, when the third track is collected. The result then
                    // holds for the rest of this load, even as later downloads fill the cache.
                    tailMissing = hasMissingFile(bedPlaylist, startAt + 1);
                }
                if (tailMissing) {
                    // Exactly at three tracks the first partial bed is published through
                    // applyAssetUpdate. Later tracks go through applyBedTrackAt with this load's
                    // id, so applyBedTrack can drop them once a newer load has replaced the bed.
                    if (published == 3) {
                        final BackgroundMusicAssetData bedRef = new BackgroundMusicAssetData(state,
                                myBedId, collected, totalDurationMs);
                        DeviceCapabilities.postToMain(() -> applyAssetUpdate(a, bedRef));
                    } else if (!state.syncPlay) {
                        final BackgroundMusicAssetData.AssetItem added = bgm;
                        DeviceCapabilities.postToMain(() -> applyBedTrackAt(a, myBedId, added));
                    }
                }
            }
        }
        }
        if (!token.isDisposed()) {
            token.onSuccess(new BackgroundMusicAssetData(state, myBedId, collected, totalDurationMs, unmeasured));
        }
    }

    /** True if any item at or after {@code from} has no local cache file. */
    private boolean hasMissingFile(final List items, final int from) {
        final int size = items.size();
        for (int i = from; i < size; i++) {
            final String path = ((BackgroundMusicAsset.Item) items.get(i)).path;
            if (TextUtils.isEmpty(path)) continue;
            // A path counts as missing when the cache lookup returns null. Empty paths are
            // ignored.
            if (fileCache.findFileInDirs(DiskCacheEvictor.md5Hex(path)) == null) return true;
        }
        return false;
    }

    private void reloadBed() {
        if (currentState == null || currentAsset == null || currentBed == null || playlistItems == null)
            return;
        // A running load is left alone. The reload reuses the bed's id, so tracks appended from it
        // still match.
        if (bedLoadTask != null && !bedLoadTask.isDisposed()) return; // a load is already in flight
        final BackgroundMusicAsset a = currentAsset;
        bedLoadTask = createBedLoad(currentState, a, playlistItems, currentBed.sourceId, false)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(asset -> applyAsset(a, (BackgroundMusicAssetData) asset));
    }

    private Single createBedLoad(
            final BackgroundMusicDevice s,
            final BackgroundMusicAsset a,
            final List bedPlaylist,
            final long myId,
            final boolean progressiveReady) {
        return Single.create(token -> resolveBedTracks(bedPlaylist, s, progressiveReady, myId, a, (SingleEmitter) token));
    }

    /**
     * True when nothing is waiting to interrupt the bed: no deferred update,
     * overlay, priority audio, queued item, pending emission or campaign.
     */
    private boolean isQueueIdle() {
        final List q = queue;
        return !deferredBedUpdate
                && !playbackQueue.isSuspended()
                && !overlayActive
                && !priorityAudioActive
                && (q == null || q.isEmpty())
                && pendingEmissions == 0
                && !campaignController.isNextTrackFireReady();
    }


    // Playback state management

    /** Restart the bed for the current asset. */
    public void restartBed() {
        if (currentState != null) {
            stopBed();
            loadAssetAndPlay(currentState, currentAsset);
        }
    }

    private void pollQueue() {
        pollServerQueue(null);
    }

    private void pollServerQueue(final Runnable onComplete) {
        final DeviceRequest req = deviceStore.getRequest();
        if (req == null || TextUtils.isEmpty(req.UUID)) {
            // onComplete runs on every path, whether there is no UUID, the poll succeeds or it
            // fails, so the pending-emission count always comes back down.
            if (onComplete != null) onComplete.run();
            return;
        }
        subscribe(featureApi.fetchOptiSoundQueue(req.UUID)
                        .subscribeOn(schedulers.io()),
                response -> applyQueueResponse(onComplete, (OptiSoundQueueResponse) response),
                error -> logPollFailure(onComplete, (Throwable) error));
    }

    private void applyQueueResponse(final Runnable onComplete, final OptiSoundQueueResponse response) {
        final List items = response != null && response.assetQueue != null
                ? response.assetQueue : new ArrayList();
        // Each poll replaces the local queue wholesale. A missing assetQueue means an empty queue.
        queue = items;
        // With no bed bound, kick the overlay engine so it drains the queue.
        if (currentState == null && !queue.isEmpty()) {
            mainExecutor.execute(playbackQueue::tryStartQueued);
        }

        if (onComplete != null) onComplete.run();
    }

    private static void logPollFailure(final Runnable onComplete, final Throwable e) {
        Log.w(TAG, "Queue poll fetch failed: " + e);
        if (onComplete != null) onComplete.run();
    }

    private static void logServerPopped(final String assetId, final String queuedAt, final Object response) {
        Log.i(TAG, "Queue: server-popped assetId=" + assetId + " queuedAt=" + queuedAt);
    }

    private static void logQueuePopFailure(final String assetId, final Throwable e) {
        Log.w(TAG, "Queue: server pop failed for " + assetId + ": " + e);
    }

    private void postQueueWithTask(final String deviceId, final String assetQueueString, final String logTag, final Completable afterPop) {
        // The count rises before the POST. The overlay host reports pending work until the
        // follow-up queue poll or the failure path lowers it again.
        pendingEmissions++;
        subscribe(afterPop
                        .andThen(Single.defer(() -> createQueueCall(deviceId, assetQueueString)))
                        .subscribeOn(schedulers.io()),
                response -> onSelfQueued(logTag, (String) response),
                error -> onSelfQueueFailed(logTag, (Throwable) error));
    }

    private void postQueueItem(final String deviceId, final String assetQueueString, final String logTag) {
        postQueueWithTask(deviceId, assetQueueString, logTag, Completable.complete());
    }

    private SingleSource createQueueCall(final String deviceId, final String assetQueueString) {
        return featureApi.selfQueue(deviceId, assetQueueString);
    }

    private static void logQueueError(final Throwable e) {
        Log.w(TAG, "Queue poll error: " + e);
    }

    private void onSelfQueued(final String logTag, final String response) {
        Log.i(TAG, logTag + " recorded on zone");
        // After a successful POST, the queue is re-polled before the count drops, so the posted
        // item is in queue by the time the overlay engine is woken.
        pollServerQueue(this::schedulePendingDecrement);
    }

    /**
     * Decrement the pending-emission count on the main executor and wake the
     * overlay engine.
     */
    private void schedulePendingDecrement() {
        mainExecutor.execute(() -> {
            // The count never goes below zero, even when stopAll reset it to 0 while a POST was
            // still finishing.
            if (pendingEmissions > 0) pendingEmissions--;
            playbackQueue.onQueueArrived();
        });
    }

    private void onSelfQueueFailed(final String logTag, final Throwable e) {
        Log.w(TAG, logTag + " selfQueue failed: " + e.getClass().getSimpleName());
        schedulePendingDecrement();
    }

    /**
     * Route campaign-delivered messages. A FLASH plays its first item locally
     * and records it on the zone, queueing the rest; a FLASH during a
     * message/video and every other interval are appended to the queue.
     */
    private void dispatchCampaignOverlays(final List overlays, final String interval, final boolean mustComplete) {
        if (overlays == null || overlays.isEmpty()) return;
        String uuid = null;
        DeviceRequest req = deviceStore.getRequest();
        if (req != null) {
            uuid = req.UUID;
        }
        // For a FLASH only the first item plays at once. The remaining items are queued with the
        // campaign's mustComplete flag.
        if ("FLASH".equals(interval)) {
            final JSONObject flashItem = (JSONObject) overlays.get(0);
            // If the flash cannot play because a message or video runs, every item is queued, and
            // mustComplete is not applied.
            if (!playFlashOverlay(flashItem)) {
                Log.i(TAG, "Campaign FLASH during a message/video — appending to the queue");
                queueCampaignItems(uuid, overlays, false);
                playbackQueue.markResume();
                return;
            }
            if (!TextUtils.isEmpty(uuid)) {
                final String payload = "{\"assets\":[" + flashItem + "],\"skipEmission\":true}";
                subscribe(featureApi.selfFlash(uuid, payload).subscribeOn(schedulers.io()),
                        ok -> logFlashRecorded((String) ok),
                        err -> logSelfFlashError((Throwable) err));
            }
            if (overlays.size() > 1) {
                queueCampaignItems(uuid, overlays.subList(1, overlays.size()), mustComplete);
            }
        } else {
            queueCampaignItems(uuid, overlays, mustComplete);
        }
    }

    private static void logFlashRecorded(final String response) {
        Log.i(TAG, "Campaign FLASH recorded on zone");
    }

    private static void logSelfFlashError(final Throwable e) {
        Log.w(TAG, "Campaign selfFlash failed: " + e);
    }

    /** Post campaign messages to the device's queue in one request. */
    private void queueCampaignItems(final String uuid, final List messages, final boolean mustComplete) {
        // Without a device UUID or with an empty list, nothing is posted.
        if (TextUtils.isEmpty(uuid) || messages.isEmpty()) return;
        final JSONArray items = new JSONArray();
        for (final JSONObject msg : (List<JSONObject>) messages) items.put(msg);
        // All messages go in one request, and priority is set to mustComplete.
        final String assetQueueString = "{"
                + "\"assets\":" + items
                + ",\"priority\":" + mustComplete
                + "}";
        Log.i(TAG, "Campaign QUEUE firing " + messages.size() + " message(s)");
        postQueueItem(uuid, assetQueueString, "Campaign QUEUE");
    }

    /**
     * Start a bed player for the given bed: a rotator for repeat beds with a
     * length, a crossfade player when eligible, else a single-track player.
     */
    private void startBed(final BackgroundMusicAssetData bed, final long seekMs) {
        final BackgroundMusicDevice state = currentState;
        final boolean repeat = state != null && state.syncPlay;
        // Any parked bed is dropped, because this bed supersedes it.
        pendingBed = null;
        stopBed();

        // No player is started when bed.hasItems() is false. The old player has still been stopped by
        // stopBed above.
        if (bed.hasItems()) {
            // A rotator is used when state.syncPlay is set and bed.totalDuration is positive. Otherwise crossfade is
            // tried, and the single-track player is the fallback.
            if (repeat && bed.totalDuration > 0) {
                player = new PlaylistRotator(context, bed);
            } else if (isCrossfadeEligible(bed)) {
                CrossFadeMusicPlayer crossfade = new CrossFadeMusicPlayer(context, bed, getPlaybackPosition());
                // The crossfade player is given isQueueIdle to ask whether anything is waiting to
                // interrupt the bed.
                crossfade.setFadeGate(this::isQueueIdle);
                player = crossfade;
            } else {
                player = new SingleTrackPlayer(context, bed);
            }
            final BackgroundMusicDevice started = currentState;
            playingAssetId = started != null ? started.assetId : null;
            if (analyticsService != null && bed.isV2) {
                if (started != null) analyticsService.setAccount(started);
                player.setAnalyticsService(analyticsService);
                final BackgroundMusicAsset asset = this.currentAsset;
                if (asset != null)
                    analyticsService.setPlaylistName(asset.playlistName);
            }
            // startOffset applies only to this player and is reset to -1, so later starts use the
            // default index.
            player.setStartIndex(startOffset);
            startOffset = -1;
            player.setResumePosition(seekMs);
            player.setListener(this::onBedTrackEnded);
            player.play();
            updateCampaignPlayback();
        }
    }

    /** Bed track ended; true when the end was handled here. */
    private boolean onBedTrackEnded() {
        campaignController.onTrackPlayed();
        // An overlay that claims the track end takes precedence over a bed switch.
        if (playbackQueue.onSongEnded()) {
            return true;
        }
        // The boundary switch is requested only when a crossfade is not in progress.
        if (!isCrossfadeActive() && isBedSwitchable()) {
            requestBedSwitch();
            return true;
        }
        return false;
    }

    private void loadAssetAndPlay(final BackgroundMusicDevice s, final BackgroundMusicAsset a) {
        if (bedLoadTask != null) {
            bedLoadTask.dispose();
        }
        playlistItems = prepareItems(s.isV2, a.songs);
        final long myId = System.currentTimeMillis();
        bedLoadTask = createBedLoad(s, a, playlistItems, myId, true)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(asset -> applyAssetAndBed(a, (BackgroundMusicAssetData) asset));
    }

    private void applyAssetAndBed(BackgroundMusicAsset a, BackgroundMusicAssetData asset) {
        applyAssetUpdate(a, asset);
    }

    private void applyAsset(final BackgroundMusicAsset a, final BackgroundMusicAssetData asset) {
        applyAssetUpdate(a, asset);
    }

    private void applyBedTrackAt(final BackgroundMusicAsset a, final long bedId, final BackgroundMusicAssetData.AssetItem asset) {
        applyBedTrack(a, bedId, asset);
    }

    /** Apply a resolved bed for the current asset. */
    private void applyAssetUpdate(final BackgroundMusicAsset a, final BackgroundMusicAssetData asset) {
        // A bed for an asset that is no longer bound is dropped.
        if (currentState == null || !currentState.assetId.equals(a.assetId)) return;
        final BackgroundMusicAssetData current = currentBed;
        final boolean wasUpdate = assetUpdatePending;
        assetUpdatePending = false;
        // The new bed replaces the current one only when current.isDifferentFrom(asset) holds, or when there is
        // none yet. Otherwise only its hasDownloadFailed flag is copied onto the current bed.
        if (current == null || current.isDifferentFrom(asset)) {
            currentBed = asset;
            // An update while the same asset is playing applies from the next song.
            if (wasUpdate && player != null
                    && TextUtils.equals(playingAssetId, a.assetId)) {
                deferredBedUpdate = true;
                Log.i(TAG, "Station settings or tracks updated"
                        + " — applies from the next song");
                return;
            }
            // Priority audio is re-checked here, before a new bed starts, so a bed does not start
            // over a priority video.
            if (isVideoSilenced() && !priorityAudioActive) {
                priorityAudioActive = true;
                playbackQueue.setVideoPlaying(true);
            }
            // While a message or video overlay runs, the bed is parked in pendingBed. The host's
            // startWaiting() starts it when the overlay ends.
            if (playbackQueue.isSuspended()) {
                Log.i(TAG, "New music deferred until the "
                        + (playbackQueue.isHeld() ? "message chain" : "video") + " ends");
                pendingBed = asset;
                return;
            }
            pendingBed = null;
            playBed(asset);
            return;
        }
        current.hasDownloadFailed = asset.hasDownloadFailed;
    }

    /** Bind the device's current OptiSound state. */
    public void bindData(final Device device, final boolean isScheduleMode) {
        final FeatureRest.OptiSoundV2 prevOptiSound = optiSoundV2;
        // The previous value is kept so onFlashDetected can compare flash keys against it.
        optiSoundV2 =
                device != null && device.feature != null
                        ? device.feature.optisoundV2 : null;
        syncServiceState();
        updateCampaign();
        final BackgroundMusicDevice state = BackgroundMusicDevice.fromDevice(device, isScheduleMode);
        Log.i("BGMusicSched", "bindData: opsScheduleOn=" + isScheduleMode
                + " v2.currentType="
                + (optiSoundV2 != null ? optiSoundV2.currentType : "null")
                + " v2.scheduleId="
                + (optiSoundV2 != null ? optiSoundV2.scheduleId : "null")
                + " v2.enabled="
                + (optiSoundV2 != null ? (Object) optiSoundV2.enabled : "null")
                + " isOnHold="
                + (device != null && device.feature != null
                   ? device.feature.isOnHold : "null")
                + " -> bmDevice="
                + (state == null ? "null"
                   : state.isScheduleMode() ? "SCHEDULE"
                     : "station:" + state.assetId));

        if (state != null) {
            if (state.isScheduleMode()) {
                bindSchedule(state);
            } else {
                if (scheduleState != null) clearSchedule();
                loadState(state);
            }
            onFlashDetected(prevOptiSound);
            startQueuePolling();
        } else if (optiSoundV2 != null && optiSoundV2.enabled) {
            Log.i(TAG, "bindData: no bed assigned, v2 enabled"
                            + " — running standalone overlay mode (flash count="
                            + (optiSoundV2.flashAsset != null ? 1 : 0)
                            + ", queue=" + (optiSoundV2.assetQueue != null ? optiSoundV2.assetQueue.size() : 0)
                            + ")"
            );
            clearPlayback();
            onFlashDetected(prevOptiSound);
            startStandalonePlayback();
            startQueuePolling();
            // startQueuePolling already polls when it first starts. This extra poll runs only when
            // lastUpdateDate changed.
            if (prevOptiSound == null || !TextUtils.equals(
                    prevOptiSound.lastUpdateDate, optiSoundV2.lastUpdateDate)) {
                pollQueue();
            }
        } else {
            // With no bed and v2 disabled, everything is torn down.
            stopAll();
        }
    }

    /** Start the overlay engine when no bed is bound. */
    private void startStandalonePlayback() {
        if (currentState != null) return;
        playbackQueue.tryStartQueued();
    }

    /** Drop the bound bed and schedule, stopping playback. */
    private void clearPlayback() {
        currentState = null;
        pendingBed = null;
        currentAsset = null;
        currentBed = null;
        // The load is cancelled before stopping, so a late result cannot restart a bed that was
        // just cleared.
        if (bedLoadTask != null) {
            bedLoadTask.dispose();
            bedLoadTask = null;
        }
        cancelRefresh();
        clearSchedule();
        if (isActive()) {
            stop();
        }
        stopBed();
    }

    private void clearSchedule() {
        if (scheduleItemsTask != null) {
            scheduleItemsTask.dispose();
            scheduleItemsTask = null;
        }
        scheduleState = null;
        scheduleItems = null;
        activeScheduleItemId = null;
        cancelArmedTimers();
    }

    private void clearQueue() {
        if (queuePollTask != null) {
            queuePollTask.dispose();
            queuePollTask = null;
        }
        queue = new ArrayList<>();
    }

    private void onPriorityAudioChanged() {
        final boolean shouldSilence = isVideoSilenced();
        Log.i(TAG, "Priority Audio changed — "
                + (currentState != null && currentState.priorityBackgroundMusic ? "music" : "playlist video")
                + " priority, video silencing=" + shouldSilence);
        if (shouldSilence != priorityAudioActive) setPriorityAudio(shouldSilence);
    }

    /** Whether a priority-audio video should silence the music. */
    private boolean isVideoSilenced() {
        final BackgroundMusicDevice state = currentState;
        if (state != null && state.priorityBackgroundMusic) return false;
        final PriorityAudioSource checker = priorityChecker;
        return checker != null && checker.isPriorityAudioActive();
    }

    public void setForeground(final boolean front) {
        if (front && currentState != null && currentAsset != null
                && currentBed != null && currentBed.hasDownloadFailed) {
            reloadBed();
        }
        if (front && analyticsService != null) {
            analyticsService.resume();
        }
    }

    private void setOverlayActive(final boolean active) {
        // Listeners hear only real changes, and always on the main thread.
        if (overlayActive == active) return;
        overlayActive = active;
        final StateListener l = stateListener;
        if (l != null) DeviceCapabilities.postToMain(() -> l.onStateChanged(active));
    }

    /** Stop everything and reset all state. */
    public void stopAll() {
        campaignController.reset();
        campaignId = null;
        campaignLastUpdate = null;
        // campaignTask came from subscribe, so disposables.clear() below still reaches the running
        // fetch.
        campaignTask = null;
        currentState = null;
        currentAsset = null;
        currentBed = null;
        priorityAudioActive = false;
        pendingBed = null;
        assetUpdatePending = false;
        deferredBedUpdate = false;
        pendingEmissions = 0;
        if (bedLoadTask != null) {
            bedLoadTask.dispose();
            bedLoadTask = null;
        }
        cancelRefresh();
        clearSchedule();
        clearQueue();
        disposables.clear();
        if (isActive()) {
            stop();
        }
        playbackQueue.releaseAll();
        stopBed();
        setOverlayActive(false);
        optiSoundV2 = null;
        releaseService();
        lastFlashKey = null;
        recentlyPlayedKeys.clear();
        firedKeys.clear();
        if (analyticsService != null) {
            analyticsService.requestFlush();
            analyticsService.dispose();
            analyticsService = null;
        }
    }

    public boolean isOverlayActive() { return overlayActive; }

    /** Told when a kiosk player opens over the main player or closes (the main player ducks meanwhile). */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /** Whether the main player is active (MainActivity: it has reached its end). */
    public interface ActiveSupplier {
        boolean get();
    }

    public boolean isVisible() { return kioskVisible; }

    /** Set by KioskController while a kiosk player is open; listeners hear only real changes. */
    public void setVisible(final boolean visible) {
        if (kioskVisible == visible) return;
        kioskVisible = visible;
        final VisibilityListener l = visibilityListener;
        if (l != null) l.onVisibilityChanged(visible);
    }

    /** Paused while a kiosk player is open over a main player that is not active. */
    public boolean isPaused() {
        final ActiveSupplier supplier = activeSupplier;
        return kioskVisible && (supplier == null || !supplier.get());
    }

    public void setVisibilityListener(final VisibilityListener listener) { this.visibilityListener = listener; }

    public void setActiveSupplier(final ActiveSupplier supplier) { this.activeSupplier = supplier; }

    /** Whether a music asset is bound on this zone. */
    public boolean isPlaying() {
        return currentState != null;
    }

    /** Register with the service while OptiSound v2 is enabled, else unregister when idle. */
    private void syncServiceState() {
        // The service is released only when v2 is off and the launcher is idle. stopAll releases
        // it unconditionally.
        if (optiSoundV2 != null && optiSoundV2.enabled) {
            reporter.addListener(this);
        } else if (!isActive()) {
            reporter.removeListener(this);
        }
    }

    private void releaseService() {
        reporter.removeListener(this);
    }

    /** Download a track, retrying up to three times unless cancelled. */
    private DownloadResult fetchAudio(final String rawPath, final SingleEmitter token, final String signingKey) {
        DownloadResult r;
        int attempt = 0;
        do {
            attempt++;
            r = (DeviceSerial.isNetworkUrl(rawPath)
                    ? new UrlDownloadFile.UrlDownloadFileBuilder(rawPath, token).build()
                    : new KeyedDownloadFile.KeyedDownloadFileBuilder(rawPath, token)
                            .setUsesFileList(true).setKey(signingKey).build()).run();
        } while (!token.isDisposed() && r.status == 3 && attempt < 3);
        return r;
    }

    /** Read a local file's duration in ms, or 0 when it can't be read. */
    private long readDurationMs(final File path) {
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(context, Uri.fromFile(path));
            // A missing duration makes parseLong throw, and any failure gives 0.
            return Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (final Exception e) {
            return 0;
        }
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.dispose();
            refreshTask = null;
        }
    }

    private void scheduleHourlyRefresh() {
        cancelRefresh();
        // The first refresh comes an hour after scheduling, and only v2 states refetch.
        refreshTask = Observable.interval(1, 1, TimeUnit.HOURS)
                .subscribeOn(schedulers.io())
                .subscribe(tick -> onHourlyTick((Long) tick));
    }

    private void onHourlyTick(final Long tick) {
        if (currentState != null && currentState.isV2) {
            fetchV2Playlist();
        }
    }

    private void onQueuePollTick(final Long tick) {
        pollQueue();
    }

    private void startQueuePolling() {
        // Repeated calls start only one poller. It polls at once and then every 15s.
        if (queuePollTask != null) return;
        pollQueue();
        queuePollTask = Observable.interval(15, 15, TimeUnit.SECONDS)
                .subscribeOn(schedulers.io())
                .subscribe(tick -> onQueuePollTick((Long) tick), error -> logQueueError((Throwable) error));
    }

    private void onScheduleTick(final Long tick) {
        resolveSchedule();
    }

    private void fetchV2Playlist() {
        final BackgroundMusicDevice state = currentState;
        if (state == null || !state.isV2) return;
        final boolean isHoldingPattern = state.allowExplicit;
        featureApi.fetchOptiSoundPlaylist(state.assetId)
                .map(items -> toFirstAsset(isHoldingPattern, (List) items))
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(asset -> refreshPlaylist((BackgroundMusicAsset) asset),
                        error -> logRefreshFailure((Throwable) error));
    }

    /** Re-fetch the bound v2 playlist now; a changed track list applies from the next song. */
    public void refreshPlaylist() {
        fetchV2Playlist();
    }

    /** Back online: retry a bed whose downloads failed and send the queued analytics. */
    public void onNetworkChanged(final boolean online) {
        if (!online) return;
        if (currentState != null && currentAsset != null && currentBed != null && currentBed.hasDownloadFailed) {
            reloadBed();
        }
        if (analyticsService != null) analyticsService.requestFlush();
    }

    private static void logRefreshFailure(final Throwable e) {
        Log.w(TAG, "refreshV2Playlist failed: " + e);
    }

    private static BackgroundMusicAsset toFirstAsset(final boolean isHoldingPattern, final List response) {
        if (response == null || response.isEmpty()) {
            throw new RuntimeException("Empty playlist response");
        }
        return BackgroundMusicMapper.toBackgroundMusic((OptiSoundV2Playlist) response.get(0), isHoldingPattern);
    }

    private void refreshPlaylist(final BackgroundMusicAsset newAsset) {
        if (currentState == null || !currentState.isV2 || currentAsset == null) return;
        // The refreshed asset is stamped with the bound state's assetId so applyAssetUpdate's id check
        // accepts it.
        newAsset.assetId = currentState.assetId;
        final boolean changed = hasPlaylistChanged(currentAsset, newAsset);
        Log.i(TAG, "refreshV2Playlist: tracks=" + (newAsset.songs != null ? newAsset.songs.size() : 0)
                + (changed ? " changed, reloading" : " unchanged"));
        if (changed) {
            currentAsset = newAsset;
            // Marking the reload as an update makes the new track list apply from the next song
            // instead of cutting the current one.
            assetUpdatePending = true;
            loadAssetAndPlay(currentState, newAsset);
        }
    }

    static boolean hasPlaylistChanged(final BackgroundMusicAsset oldAsset, final BackgroundMusicAsset newAsset) {
        // A null or different-size song list always counts as changed.
        if (
                oldAsset.songs == null || newAsset.songs == null
                        || oldAsset.songs.size() != newAsset.songs.size()
        ) return true;
        final List<String> oldPaths = new ArrayList<>(oldAsset.songs.size());
        final List<String> newPaths = new ArrayList<>(newAsset.songs.size());
        for (final BackgroundMusicAsset.Item item : oldAsset.songs) oldPaths.add(item.path != null ? item.path : "");
        for (final BackgroundMusicAsset.Item item : newAsset.songs) newPaths.add(item.path != null ? item.path : "");
        // Paths are sorted before comparing, so only the set of paths matters and a reorder alone
        // is not a change. A null path counts as "".
        Collections.sort(oldPaths);
        Collections.sort(newPaths);
        return !oldPaths.equals(newPaths);
    }

    private static String getAlbum(final BackgroundMusicAsset.Item item) {
        return item.meta != null ? item.meta.album : null;
    }

    private static String getArtist(final BackgroundMusicAsset.Item item) {
        return item.meta != null ? item.meta.artist : null;
    }

    private void loadState(final BackgroundMusicDevice state) {
        // The state counts as changed only when assetId differs from the bound one. Settings changes on
        // the same assetId go through the else branch.
        final boolean hasChanged = currentState == null
                || currentState.assetId == null
                || !currentState.assetId.equals(state.assetId);
        if (hasChanged) {
            assetUpdatePending = false;
            deferredBedUpdate = false;
            currentState = state;
            if (isActive()) {
                stop();
            }
            if (state.syncPlay) {
                stopBed();
            }
            // Only non-v2 states load from the stored asset here, and only when its id matches assetId.
            if (!state.isV2) {
                BackgroundMusicAsset currentAsset = findAssetById(state.assetId);
                if (currentAsset != null) {
                    this.currentAsset = currentAsset;
                    loadAssetAndPlay(state, currentAsset);
                }
            }
        } else {
            final boolean isPlaylistPatternChangePending = currentAsset != null
                    && currentBed != null
                    && currentBed.hasDownloadFailed;
            // A settings change reloads the same asset with assetUpdatePending set, so
            // applyAssetUpdate defers it to the next track.
            final boolean isSettingsChangePending = !state.isSamePlayback(currentState);
            boolean isTypeChanged = currentState != null
                    && currentState.priorityBackgroundMusic != state.priorityBackgroundMusic;
            currentState = state;
            pushPositionToBed();
            if (isTypeChanged) {
                onPriorityAudioChanged();
            }
            if (state.syncPlay) {
                stopBed();
                if (currentAsset != null) {
                    loadAssetAndPlay(state, currentAsset);
                }
            } else if (isSettingsChangePending && currentAsset != null) {
                assetUpdatePending = true;
                loadAssetAndPlay(state, currentAsset);
            } else if (isPlaylistPatternChangePending) {
                reloadBed();
            }
        }
        // start runs only when the launcher is not active, so rebinding the same asset does not
        // restart it.
        if (!isActive()) {
            final DeviceConfig config = deviceStore.getConfig();
            start(new AssetInfo(
                    config.backgroundMusicAppPollingInterval,
                    config.backgroundMusicAppEnsurePollingInterval,
                    state.assetId)
            );
        }
        Log.i(TAG, "loadAndPlay: isV2=" + state.isV2
                + " accountId=" + state.accountId
                + " stationId=" + state.stationId
                + " massiveMusicUserId=" + state.massiveMusicUserId
                + " analyticsService=" + (analyticsService != null ? "exists" : "null"));
        // The analytics service is created lazily for v2 states. It is updated only while the
        // running player belongs to the bound state.
        if (state.isV2 && analyticsService == null) {
            Log.i(TAG, "Creating new OptiSoundAnalyticsService");
            analyticsService = new OptiSoundAnalyticsService(context, state);
        } else if (state.isV2 && analyticsService != null && isCurrentPlayback()) {
            Log.i(TAG, "Updating analyticsService device");
            analyticsService.setAccount(state);
        }

        if (state.isV2) {
            scheduleHourlyRefresh();
        }
    }

    private void pushPositionToBed() {
        if (player instanceof CrossFadeMusicPlayer) {
            player.setSilenceWindow(getPlaybackPosition());
        }
    }

    private long getPlaybackPosition() {
        final BackgroundMusicDevice state = currentState;
        return state != null ? state.effectiveCrossFadeDuration() : 0L;
    }

    private BackgroundMusicAsset findAssetById(String assetId) {
        BackgroundMusicAsset asset = deviceStore.getBackgroundMusicAsset();
        return asset != null && assetId.equals(asset.assetId) ? asset : null;
    }

    private void updateCampaign() {
        String activeId = optiSoundV2 != null ? optiSoundV2.currentCampaignId : null;
        if (TextUtils.isEmpty(activeId)) {
            if (campaignId != null) {
                Log.i("BGMusicCampaign", "campaign removed (was " + campaignId + ")");
            }
            campaignId = null;
            campaignLastUpdate = null;
            if (campaignTask != null) {
                campaignTask.dispose();
                campaignTask = null;
            }
            campaignController.clear();
            return;
        }
        // Re-fetch when the campaign changes or the device reports it was edited.
        if (activeId.equals(campaignId)
                && TextUtils.equals(optiSoundV2.lastUpdateDate, campaignLastUpdate)) return;
        campaignId = activeId;
        campaignLastUpdate = optiSoundV2.lastUpdateDate;
        if (campaignTask != null) campaignTask.dispose();
        final String activeCampaignId = activeId;
        campaignTask = subscribe(featureApi.fetchOptiSoundCampaign(activeCampaignId)
                        .subscribeOn(schedulers.io())
                        .observeOn(schedulers.main()),
                campaign -> applyCampaign(activeCampaignId, (FeatureRest.Campaign) campaign),
                error -> logCampaignFailure(activeCampaignId, (Throwable) error));
    }

    private void applyCampaign(final String activeCampaignId,
                               final FeatureRest.Campaign campaign) {
        // A result for a campaign that is no longer current is dropped.
        if (optiSoundV2 == null || !activeCampaignId.equals(optiSoundV2.currentCampaignId)) return;
        if (campaign == null) {
            Log.w("BGMusicCampaign", "fetch campaign " + activeCampaignId + " returned null — clearing");
            campaignController.clear();
        } else {
            Log.i("BGMusicCampaign", "fetched campaign " + activeCampaignId
                    + " mode=" + campaign.intervalMode
                    + " value=" + campaign.intervalValue
                    + " items=" + (campaign.items != null ? campaign.items.size() : 0));
            campaignController.configure(campaign);
        }
    }

    private static void logCampaignFailure(final String activeCampaignId, final Throwable error) {
        Log.w("BGMusicCampaign", "fetch campaign failed for " + activeCampaignId + ": " + error);
    }

    /**
     * Bridge between {@link BackgroundMusicOverlay} and the rest of the
     * controller: pending emissions, queue peek/pop/re-queue, bed
     * resume/switch and overlay state.
     */
    private class QueueCallbacks implements BackgroundMusicOverlay.Host2 {

        @Override
        public BackgroundMusicPlayer currentBed() { return player; }

        @Override
        public boolean isQueueEmpty() { return pendingEmissions > 0; }

        @Override
        public BackgroundMusicOverlay.QueuedMessage peekQueued() { return peekQueueItem(); }

        @Override
        public BackgroundMusicOverlay.QueuedMessage pollQueued() { return popQueueItem(); }

        @Override
        public void requeue(final BackgroundMusicOverlay.QueuedMessage message) {
            requeueItem(message);
        }

        @Override
        public void setHeld(final boolean active) {
            setOverlayActive(active);
            updateCampaignPlayback();
        }

        @Override
        public void setVideoActive(final boolean active) { updateCampaignPlayback(); }

        @Override
        public boolean isFadeBlocked(long seekMs) {
            if (!isBedSwitchable()) return false;
            switchBedAtBoundary(seekMs);
            return true;
        }

        @Override
        public boolean startWaiting(final long resumeMs) {
            // A parked bed takes precedence. Otherwise an idle current bed is restarted at
            // resumeMs.
            final BackgroundMusicAssetData posted = pendingBed;
            pendingBed = null;
            if (posted != null && currentState != null) {
                startBed(posted, resumeMs);
                return true;
            }
            if (player == null && currentBed != null && currentState != null) {
                startBed(currentBed, resumeMs);
                return true;
            }
            return false;
        }

        @Override
        public Overlay createOverlay(final Overlay.OverlayListener listener) {
            return new FlashOverlayPlayer(context, listener);
        }
    }

    /** Silence the bed for priority audio; when released, restart an idle bed. */
    public void setPriorityAudio(final boolean active) {
        priorityAudioActive = active;
        playbackQueue.setVideoPlaying(active);

        // On release the bed restarts only when no overlay runs, no player exists and nothing is
        // parked.
        if (!active && !playbackQueue.isSuspended()) {
            final BackgroundMusicAssetData b = currentBed;
            if (b != null && player == null && pendingBed == null) {
                playBed(b);
            }
        }
    }

    private void stopBed() {
        if (player != null) {
            player.stop();
            player = null;
        }
        playingAssetId = null;
        updateCampaignPlayback();
    }

    private void playBed(final BackgroundMusicAssetData bed) {
        startBed(bed, 0);
    }

}
