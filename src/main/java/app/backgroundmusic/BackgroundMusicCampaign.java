package app.backgroundmusic;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melrizo.player.vo.FeatureRest.Campaign;
import com.melrizo.player.vo.FeatureRest.CampaignItem;
import com.melrizo.player.vo.FeatureRest.CampaignMessage;

import scheduler.SchedulerProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Fires audio message campaigns alongside the background music.
 *
 * Two trigger modes:
 *   TIME    -- accumulate play time; once it reaches intervalValue minutes
 *              the campaign fires. Banked play time is persisted.
 *   TRACKS  -- count completed tracks; every intervalValue-th track fires the
 *              campaign (counter resets on fire and is persisted).
 *
 * Messages are handed to the sink with playbackMode "QUEUE" (TRACKS mode) or
 * the campaign's own playbackMode (TIME mode). Nothing fires while the
 * campaign's active days/time window doesn't match "now".
 */
public class BackgroundMusicCampaign {

    private static final String TAG = "BGMusicCampaign";

    /**
     * Receives delivered campaign messages. [playbackMode] is "QUEUE" or the
     * campaign's playbackMode; [overlayPriority] is the campaign's queuePriority.
     */
    public interface CampaignSink {
        void deliver(List<JSONObject> messages, String playbackMode, boolean overlayPriority);
    }

    /**
     * All fire state is stored as one JSON string under K_STATE, and it holds counters for one
     * campaign id only.
     */
    private static final String PREFS = "campaign_fire_state";
    private static final String K_STATE = "state";
    
    // Day codes from Monday to Sunday; indexed via Calendar.DAY_OF_WEEK shifted to start at Monday.
    private static final String[] DAY_NAMES = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private final Context context;
    private final SchedulerProvider scheduler;
    private final CampaignSink sink;

    private Campaign campaign;

    private String campaignId;

    private int tracksSinceFire;

    /** Continuous PLAY time banked toward TIME-mode's next fire. */
    private long accumulatedPlayMs;
    /**
     * Next item for round-robin single-item fires. It is persisted.
     */
    private int rotationIndex;

    // Shuffle state -- persisted.
    private int shufflePosition;

    /** Whether the background music is currently playing. */
    private boolean playing;

    private Disposable timer;

    private List<Integer> shuffleOrder = new ArrayList<>();

    /**
     * Set after a fire from configure() in TRACKS mode. This persisted flag
     * blocks re-firing until the queued message plays and is reported back
     * via onTrackPlayed().
     */
    private boolean firedAwaitingPlayback;

    public BackgroundMusicCampaign(Context context,
                                   SchedulerProvider scheduler, CampaignSink sink) {
        this.context = context;
        this.scheduler = scheduler;
        this.sink = sink;
    }

    /** The playlist's active campaign, or null if it has none. A different
     * campaign restores its counters from persisted state. */
    public void configure(Campaign next) {
        if (next == null || TextUtils.isEmpty(next._id)) {
            clear();
            return;
        }
        // The counters in memory are kept only when both _id and updatedAt match. In any other
        // case restoreState() decides from the stored state.
        boolean sameCampaign = this.campaign != null
                && next._id.equals(this.campaign._id)
                && TextUtils.equals(next.updatedAt, this.campaign.updatedAt);
        if (!sameCampaign) pausePlayTimer();
        this.campaign = next;
        if (!sameCampaign) restoreState(next);

        Log.i(TAG, "configure campaign=" + next._id + " mode=" + next.intervalMode
                + " value=" + next.intervalValue + " play=" + next.playMode
                + " playback=" + next.playbackMode + " tracksSinceFire="
                + tracksSinceFire + " bankedMs=" + accumulatedPlayMs);

        // TRACKS mode uses no timer. A counter restored at or past the interval fires immediately.
        if (isTracksMode()) {
            cancelTimer();
            maybeFireTracks();
            return;
        }
        reschedule();
    }

    public void clear() {
        Log.i(TAG, "campaign removed — clearing");
        cancelTimer();
        campaign = null;
        campaignId = null;
        firedAwaitingPlayback = false;
        // Play time since the last start is dropped without being banked.
        playStartedAt = 0;
    }

    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
        if (campaign == null) return;
        // TRACKS mode counts tracks; pause/resume has no effect on it.
        if (isTracksMode()) return;
        // TIME mode: play time keeps accruing only while playing AND the
        // campaign window says we're inside it.
        reschedule();
    }

    // TRACK mode

    /**
     * A track completed. TIME mode ignores this. TRACKS mode counts it and
     * fires the campaign every intervalValue-th track.
     */
    public void onTrackPlayed() {
        if (campaign == null || !isTracksMode()) return;
        // Set only by a fire from configure(). The track reported next is that queued message, so
        // it restarts the interval instead of counting.
        if (firedAwaitingPlayback) {
            // The queued campaign message just played; the interval restarts after it.
            firedAwaitingPlayback = false;
            tracksSinceFire = 0;
            saveState();
            Log.i(TAG, "TRACKS: queued campaign message played — counter reset");
            return;
        }
        tracksSinceFire++;
        int every = getIntervalValue();
        // Example: with intervalValue 3, the 3rd completed track fires. If fireCampaign() returns
        // false, the counter keeps its value and every later track retries.
        if (every > 0 && tracksSinceFire >= every && isActiveNow()) {
            int played = tracksSinceFire;
            boolean fired = fireCampaign();
            if (fired) tracksSinceFire = 0;  // counter RESETS on fire
            Log.i(TAG, "TRACKS: reached " + played + "/" + every + " → fired=" + fired
                    + (fired ? ", plays at this boundary" : ""));
        }
        // The counter is saved on every track so it survives a restart.
        saveState();
    }

    /**
     * True when, in TRACKS mode, the next track boundary is due for a campaign
     * fire inside the active window and the campaign has a playable message.
     * Read-only: no counters are touched, nothing is enqueued. A fire already
     * awaiting playback blocks this.
     */
    public boolean isNextTrackFireReady() {
        Campaign current = this.campaign;
        if (current == null || !isTracksMode()) return false;
        if (firedAwaitingPlayback) return false;
        int every = getIntervalValue();
        if (every <= 0) return false;
        // The +1 asks about the track now playing. Example: intervalValue 3 with tracksSinceFire 2
        // returns true.
        if ((tracksSinceFire + 1) >= every && isActiveNow()) {
            List<CampaignItem> items = current.items;
            if (items == null) return false;
            for (CampaignItem item : items) {
                if (item == null || item.messages == null) continue;
                for (CampaignMessage m : item.messages) {
                    if (m != null && !TextUtils.isEmpty(m.AWSS3ID)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike clear(), this leaves firedAwaitingPlayback as it is and logs nothing.
     */
    public void reset() {
        cancelTimer();
        campaign = null;
        campaignId = null;
        playStartedAt = 0;
    }

    private long playStartedAt;

    private void cancelTimer() {
        Disposable diff = timer;
        if (diff != null) {
            diff.dispose();
            timer = null;
        }
    }

    /**
     * Example: "08:30" gives 510. Empty input, input without a colon, or non-numeric parts give
     * null.
     */
    private Integer parseMinutes(String hhmm) {
        if (TextUtils.isEmpty(hhmm) || !hhmm.contains(":")) return null;
        try {
            String[] parts = hhmm.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return null;
        }
    }

    private int getIntervalValue() {
        Campaign current = campaign;
        if (current != null) {
            Integer iv = current.intervalValue;
            if (iv != null) return iv;
        }
        return 0;
    }

    private List<Integer> shuffledIndices(int n) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < n; i++) idx.add(i);
        Collections.shuffle(idx);
        return idx;
    }

    /**
     * TIME mode: while playing inside the active window, start the play clock
     * and arm the timer; otherwise bank the elapsed play time and cancel the
     * timer.
     */
    private void reschedule() {
        if (campaign == null || isTracksMode()) return;
        boolean activeNow = isActiveNow();
        if (playing && activeNow) {
            // The start time is set only when the clock is not already running, so repeated calls
            // don't lose elapsed time.
            if (playStartedAt == 0) playStartedAt = System.currentTimeMillis();
            armTimer();
        } else {
            // The elapsed time is banked before the timer is cancelled.
            pausePlayTimer();
            cancelTimer();
        }
    }

    /** A tick fired (remaining ran out). Fire, reset the bank, and re-arm a
     * full interval if still playing. */
    private void onTimerFired() {
        if (campaign == null) return;
        // The elapsed time is banked first so the window check below cannot lose it.
        pausePlayTimer();
        if (!isActiveNow()) {
            // Outside the active window -- keep the bank and let
            // reschedule() stop the timer.
            reschedule();
            return;
        }
        boolean fired = fireCampaign();
        // The bank is reset even when nothing fired. Otherwise armTimer() would find delay <= 0
        // and call back here at once.
        accumulatedPlayMs = 0;
        saveState();
        Log.i(TAG, "TIME: fire due → fired=" + fired);
        if (playing) {
            playStartedAt = System.currentTimeMillis();
            armTimer();
        }
    }

    /**
     * Selects the campaign's items, builds one deliverable per file-backed
     * message and hands them to the sink. Returns false if the selection has
     * no file-backed messages (nothing valid to play).
     */
    private boolean fireCampaign() {
        Campaign current = this.campaign;
        if (current == null || current.items == null || current.items.isEmpty()) {
            return false;
        }
        List<CampaignItem> selection;
        if ("PLAY_ALL".equalsIgnoreCase(current.playMode)) {
            selection = new ArrayList<>(current.items);
            if (current.shuffle) Collections.shuffle(selection);
        } else {
            CampaignItem one = nextItem(current.items);
            selection = one != null ? Collections.singletonList(one) : Collections.emptyList();
        }
        // UTC timestamp with a literal Z suffix and millisecond precision.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String nowIso = iso.format(new Date());
        List<JSONObject> deliverables = new ArrayList<>();
        for (CampaignItem item : selection) {
            if(item == null || item.messages == null) continue;
            for(CampaignMessage message : item.messages){
                // Messages without an AWSS3ID are skipped.
                if(message==null || TextUtils.isEmpty(message.AWSS3ID))continue;
                try {
                    JSONObject d = new JSONObject();
                    d.put("assetId", message.assetId);
                    d.put("AWSS3ID", message.AWSS3ID);
                    d.put("bucket", message.bucket);
                    d.put("filename", message.filename);
                    d.put("duration",message.duration != null ? message.duration : 0.0);
                    d.put("fileType", message.fileType != null ? message.fileType : "audio");
                    // Time of the fire, in UTC.
                    d.put("queuedAt", nowIso);
                    deliverables.add(d);
                } catch(JSONException ignored) {}
            }
        }
        if (deliverables.isEmpty()) {
            Log.i(TAG, "fire skipped — no playable messages in selection");
            return false;
        }
        // TRACKS mode always delivers through QUEUE; TIME mode uses the
        // campaign's playbackMode.
        String playbackMode = isTracksMode() ? "QUEUE"
            : (current.playbackMode != null
                    ? current.playbackMode.toUpperCase(Locale.US)
                    : "QUEUE");
        Log.i(TAG, "fire: delivering " + deliverables.size() + " message(s) via "
                + playbackMode);
        sink.deliver(deliverables, playbackMode, current.queuePriority);
        return true;
    }

    private boolean isActiveNow() {
        Campaign current = this.campaign;
        if (current == null) return false;
        Calendar calendar = Calendar.getInstance();
        int calDay = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Sunday maps 1→6 (SUN), Monday 2→0 (MON)
        // and Saturday 7→5 (SAT).
        int companyDayIdx = (calDay + 5) % 7;
        String today = DAY_NAMES[companyDayIdx];
        // One day back with wraparound: MON gives SUN.
        String yesterday = DAY_NAMES[(companyDayIdx + 6) % 7];
        List<String> days = current.daysOfWeek;
        // A null or empty list, or one with 7 or more entries, means every day. Other lists are
        // matched by exact string.
        boolean byDay = days == null || days.isEmpty() || days.size()>= DAY_NAMES.length;
        Integer startMin = parseMinutes(current.activeTimeStart);
        Integer endMin = parseMinutes(current.activeTimeEnd);
        // Equal start and end times count as no time window.
        if (startMin == null || endMin == null || startMin.equals(endMin)) {
            // No usable time window -> just check days of the week.
            return byDay || days.contains(today);
        }
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Example: 09:00–17:00 gives 540..1020. The end minute is exclusive.
        if (endMin > startMin) {
            // Same-day window : day check = day at now.
            return now >= startMin && now < endMin && (byDay || days.contains(today));
        }
        // Overnight window : the early leg (now < endMin) belongs to the
        // window that started yesterday.
        if (now >= startMin) return byDay || days.contains(today);
        return now < endMin && (byDay || days.contains(yesterday));
    }

    private boolean isTracksMode() {
        Campaign current = this.campaign;
        return current != null && "TRACKS".equalsIgnoreCase(current.intervalMode);
    }

    private void onTimerTick(Long t) {
        onTimerFired();
    }

    private static void logTimerError(Throwable err) {
        Log.w(TAG, "TIME timer error: " + err);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stored counters are reused only when their campaignId matches. For a different id or
     * unreadable JSON, everything restarts at zero and is saved, which overwrites the stored
     * state.
     */
    private void restoreState(Campaign next) {
        SharedPreferences prefs = getPrefs();
        String json = prefs.getString(K_STATE, null);
        if (json != null) {
            try {
                JSONObject state = new JSONObject(json);
                if (next._id.equals(state.optString("campaignId"))) {
                    campaignId = next._id;
                    tracksSinceFire = state.optInt("tracksSinceFire", 0);
                    accumulatedPlayMs = state.optLong("accumulatedPlayMs", 0L);
                    rotationIndex = state.optInt("rotationIndex", 0);
                    shufflePosition = state.optInt("shufflePosition", 0);
                    firedAwaitingPlayback = state.optBoolean("firedAwaitingPlayback", false);
                    shuffleOrder = new ArrayList<>();
                    JSONArray arr = state.optJSONArray("shuffleOrder");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            shuffleOrder.add(arr.optInt(i));
                        }
                    }
                    return;
                }
            } catch (JSONException ignored) {
            }
        }
        // New / changed campaign -> start every counter fresh.
        campaignId = next._id;
        tracksSinceFire = 0;
        accumulatedPlayMs = 0;
        rotationIndex = 0;
        shufflePosition = 0;
        shuffleOrder = new ArrayList<>();
        firedAwaitingPlayback = false;
        saveState();
    }

    /** TRACKS mode: fire right away if the counter already reached the interval. */
    private void maybeFireTracks() {
        if (isTracksMode() && !firedAwaitingPlayback) {
            int every = getIntervalValue();
            if (every > 0 && tracksSinceFire >= every && isActiveNow() && fireCampaign()) {
                // The flag is set only on this path. onTrackPlayed() clears it and resets the
                // counter on the next reported track.
                firedAwaitingPlayback = true;
                saveState();
            }
        }
    }

    private void saveState() {
        try {
            JSONObject state = new JSONObject();
            state.put("campaignId", campaignId);
            state.put("tracksSinceFire", tracksSinceFire);
            state.put("accumulatedPlayMs", accumulatedPlayMs);
            state.put("rotationIndex", rotationIndex);
            state.put("shufflePosition", shufflePosition);
            state.put("firedAwaitingPlayback", firedAwaitingPlayback);
            state.put("shuffleOrder", new JSONArray(shuffleOrder));
            getPrefs().edit().putString(K_STATE, state.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private void pausePlayTimer() {
        if (playStartedAt == 0) return;
        // Example: started at 10,000 and paused at 70,000 adds 60,000 ms to the bank.
        accumulatedPlayMs += System.currentTimeMillis() - playStartedAt;
        playStartedAt = 0;
        saveState();
    }

    /**
     * Arms a single timer for the remaining time (interval minus banked play
     * time); fires right away if nothing is left.
     */
    private void armTimer() {
        cancelTimer();
        int intervalVal = getIntervalValue();
        if (intervalVal <= 0) {
            Log.i(TAG, "TIME: interval is " + intervalVal + " — not arming (campaign misconfigured)");
            return;
        }
        // Example: intervalValue 15 gives 900,000 ms. With 600,000 banked, the delay is 300,000
        // ms.
        long interval = intervalVal * 60000L;
        long banked = accumulatedPlayMs
                + (playStartedAt > 0 ? System.currentTimeMillis() - playStartedAt : 0);
        long delay = interval - banked;
        if (delay <= 0) {
            // Interval already used up -> fire right now.
            onTimerFired();
            return;
        }
        Log.i(TAG, "TIME: armed fire in " + (delay / 1000) + "s (banked="
                + banked + "/" + interval + "ms)");
        // A single-shot timer on the main thread. Each fire arms the next one.
        timer = Single.timer(delay, TimeUnit.MILLISECONDS, scheduler.main())
            .subscribe(this::onTimerTick, BackgroundMusicCampaign::logTimerError);
    }

    /** The next item for a single-item fire: round-robin, or a persisted
     * shuffled order when shuffle is on. */
    private CampaignItem nextItem(List<CampaignItem> items) {
        if (items.isEmpty()) return null;
        Campaign current = this.campaign;
        if (current == null || !current.shuffle) {
            // Example: 3 items and rotationIndex 4 give index 1, then store 2. Taking the modulo
            // on read also covers a list that shrank.
            int index = rotationIndex % items.size();
            rotationIndex = (rotationIndex + 1) % items.size();
            return items.get(index);
        } else {
            List<Integer> order = shuffleOrder;
            // Stale order (item count changed) -> fresh, restart.
            if (order == null || order.size() != items.size()) {
                // A stored order is discarded when its size differs or any entry is out of range.
                order = null;
            } else {
                for (int j : order) {
                    if (j < 0 || j >= items.size()) {
                        order = null;
                        break;
                    }
                }
            }
            // A new shuffle starts after each full pass, so every item plays once per pass.
            if (order == null || shufflePosition >= order.size()) {
                order = shuffledIndices(items.size());
                shuffleOrder = order;
                shufflePosition = 0;
            }
            int index = shuffleOrder.get(shufflePosition);
            shufflePosition++;
            return items.get(index);
        }
    }
}
