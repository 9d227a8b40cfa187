/*
 * Selects PlayerData for an AssetController from device trigger rules. trigger runs an Rx chain
 * that tests the current Assets' triggerRules in order, using the subclass checkRule and
 * optionally a JavaScript function run in a lazily created WebView, and takes the first match.
 * handleRule then decides whether to start, delay, extend or stop content, honouring the rest
 * window, the delay setting and the least-duration timer, and reports each change through
 * TriggerListener.onDataUpdated. device and assets must be set before trigger does anything; reset
 * cancels every timer and pending evaluation and drops the WebView.
 */
package app.playback;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import android.text.TextUtils;
import android.webkit.WebView;

import scheduler.SchedulerProvider;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import com.melrizo.player.App;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceData;
import com.melrizo.player.vo.PlayerData;
import com.melrizo.player.vo.TriggerRule;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Coordinates trigger rule evaluation, delay timers, and smart playback transitions
 * for the {@link AssetController}. Evaluates incoming device data against configured
 * trigger rules, manages content switching with delay and rest-duration constraints,
 * and runs JavaScript-based conditions via an internal WebView.
 */
public abstract class TriggerHandler {
    private final SchedulerProvider scheduler;
    private TriggerListener listener;
    private WebView webView;

    /**
     * Inputs set by the controller; while either is null, evaluation is skipped and the timer
     * callbacks return early.
     */
    private Device device;
    private Assets assets;
    private final CompositeDisposable ruleSubscriptions = new CompositeDisposable();

    /**
     * Ends the current data once its least duration passes; restartLeastDuration pushes it back
     * when the same data matches again.
     */
    private Disposable leastDurationTimer;
    /**
     * Pending delayed start of new data when triggerChangeContent is "delay".
     */
    private Disposable delayTimer;
    /**
     * Pending start of rest after a stop rule, waiting out what remains of the least duration.
     */
    private Disposable durationTimer;

    /**
     * Time the current data started; 0 while resting or after reset.
     */
    private long dataStartTime;
    /**
     * Time rest began; handleRule ignores rules for triggerRestDuration seconds after it. A value
     * of 0 puts the start at the epoch, so the window has long passed.
     */
    private long restStartTime;

    /**
     * Data last reported to the listener and returned by getLastPlayerData; null while resting.
     */
    private PlayerData lastData;
    /**
     * Data the rules currently select, which can differ from lastData while a delay timer is
     * pending.
     */
    private PlayerData activeData;

    public TriggerHandler() {
        this.scheduler = App.getInstance().clock;
    }

    /**
     * Returns without device, assets or connector. Assets are read once into a local, so one
     * evaluation uses a single set even if setAssets runs meanwhile.
     */
    private void subscribeRules(DeviceConnector connector) {
        Assets assets = this.assets;
        if (device == null || assets == null || connector == null) return;

        if (webView == null) {
            // Created on first use and kept until reset; JavaScript is enabled so rule functions
            // can run.
            webView = new WebView(App.getInstance().getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // Each evaluation leaves the set when it ends, so reset cancels only those still running.
        DisposableSingleObserver<Object> observer = new DisposableSingleObserver<Object>() {
            @Override
            public void onSuccess(Object rule) {
                ruleSubscriptions.delete(this);
                notifyTriggered(connector, (TriggerRule) rule);
            }

            @Override
            public void onError(Throwable error) {
                ruleSubscriptions.delete(this);
                notifyFailed(connector, error);
            }
        };
        ruleSubscriptions.add(observer);
        evaluateRules(assets, connector)
                .subscribeOn(scheduler.io())
                .observeOn(scheduler.main())
                .subscribe(observer);
    }

    /**
     * Delay timer callback; skipped if reset has cleared assets or there is no data.
     */
    private void applyDataDelayed(PlayerData data, TriggerRule rule, Long ignored) {
        if (assets != null && data != null) {
            startData(rule, data);
        }
    }

    /**
     * Callback after a stop rule: begins rest only if no new data became active while waiting.
     */
    private void resetAfterDuration(TriggerRule rule, Long ignored) {
        if (assets != null && activeData == null) {
            beginRest(rule);
        }
    }

    /**
     * Decides from the rule and the JavaScript result, with quotes stripped, whether the rule
     * matches.
     */
    protected abstract boolean matchRule(TriggerRule rule, String js);

    private Boolean matches(TriggerRule rule, String jsResult) {
        return matchRule(rule, jsResult);
    }

    private static void returnJsResult(SingleEmitter token, String result) {
        // evaluateJavascript returns a JSON-encoded value, so the surrounding double quotes of a
        // string result are removed, e.g. "\"on\"" becomes on.
        final String value = result != null ? result.replaceAll("^\"|\"$", "") : null;
        token.onSuccess(value);
    }

    private void evaluateJs(String script, SingleEmitter token) {
        // Skips the script when the Single was already disposed; the emitter is completed from the
        // WebView callback.
        if (token.isDisposed()) return;

        if (webView != null) {
            webView.evaluateJavascript(script, result -> returnJsResult(token, result));
        }
    }

    private static boolean asBoolean(Boolean value) {
        return value;
    }

    private static TriggerRule withResult(TriggerRule rule, Boolean ignored) {
        return rule;
    }

    /**
     * Keeps a rule only when checkRule emits true, and then emits the rule itself instead of the
     * boolean.
     */
    private Maybe evaluateAssetRule(Assets assets, DeviceConnector connector, TriggerRule rule) {
        return checkRule(assets, rule, connector)
                .filter(result -> asBoolean((Boolean) result))
                .map(result -> withResult(rule, (Boolean) result));
    }

    /**
     * Applies the rule to playback state before informing the listener.
     */
    private void notifyTriggered(DeviceConnector connector, TriggerRule rule) {
        handleRule(rule);

        if (listener != null) {
            listener.onTriggered(connector, rule);
        }
    }

    /**
     * No matching rule and an evaluation error both report a null rule to the listener.
     */
    private void notifyFailed(DeviceConnector connector, Throwable ignored) {
        if (listener != null) {
            listener.onTriggered(connector, null);
        }
    }

    /**
     * Least-duration expiry: drops the active data and begins rest; if activeData is already null
     * nothing happens.
     */
    private void endRest(TriggerRule rule, Long ignored) {
        if (assets == null) return;
        if (activeData != null) {
            activeData = null;
            beginRest(rule);
        }
    }

    /**
     * Commits data as shown: records its start time, leaves rest, notifies, and starts the
     * least-duration timer.
     */
    private void startData(TriggerRule rule, PlayerData data) {
        lastData = data;
        dataStartTime = System.currentTimeMillis();
        restStartTime = 0;

        if (listener != null) {
            listener.onDataUpdated(rule, data);
        }

        scheduleLeastDuration(rule);
    }

    private void restartLeastDuration(TriggerRule rule) {
        if (leastDurationTimer != null) {
            leastDurationTimer.dispose();
        }

        scheduleLeastDuration(rule);
    }

    /**
     * Minimum is triggerLeastDuration seconds but at least 30, or at least 120 when any stop rule
     * currently matches, e.g. triggerLeastDuration 45 gives 45 normally and 120 with a matching
     * stop rule.
     */
    private void scheduleLeastDuration(TriggerRule rule) {
        final Assets currentAssets = assets;
        if (currentAssets == null) {
            return;
        }
        boolean stopRule = hasStopRule(assets);
        int factor = stopRule ? 4 : 1;
        int least = Math.max(assets.triggerLeastDuration, 30 * factor);
        leastDurationTimer = Single.timer(least, TimeUnit.SECONDS)
                .observeOn(scheduler.main())
                .subscribe(next -> endRest(rule, next));
    }

    private void beginRest(TriggerRule rule) {
        lastData = null;
        dataStartTime = 0;
        restStartTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onDataUpdated(rule, null);
        }
    }

    private void cancelTimers() {
        cancelLeastDurationTimer();
        cancelDelayTimer();
        cancelRestTimer();
    }

    private void cancelDelayTimer() {
        if (delayTimer != null) {
            delayTimer.dispose();
            delayTimer = null;
        }
    }

    private void cancelRestTimer() {
        if (durationTimer != null) {
            durationTimer.dispose();
            durationTimer = null;
        }
    }

    private void cancelLeastDurationTimer() {
        if (leastDurationTimer != null) {
            leastDurationTimer.dispose();
            leastDurationTimer = null;
        }
    }

    private void applyWithDelay(TriggerRule rule, PlayerData data) {
        final Assets currentAssets = assets;
        if (currentAssets == null) {
            return;
        }
        // Anything other than "delay" mode with a positive delay starts the data at once;
        // triggerChangeDelay is in milliseconds, e.g. 2000 waits two seconds.
        if (!"delay".equals(assets.triggerChangeContent) || assets.triggerChangeDelay <= 0) {
            startData(rule, data);
            return;
        }

        delayTimer = Single.timer(assets.triggerChangeDelay, TimeUnit.MILLISECONDS)
                .observeOn(scheduler.main())
                .subscribe(next -> applyDataDelayed(data, rule, next));
    }

    /**
     * Rest starts once the current data has played triggerLeastDuration seconds, without the 30
     * second floor used in scheduleLeastDuration. For example, least 60 with 45 s elapsed waits 15
     * s more, while a dataStartTime of 0 makes elapsed huge, so rest starts at once.
     */
    private void waitLeastDuration(TriggerRule rule) {
        final Assets currentAssets = assets;
        if (currentAssets == null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - dataStartTime;
        long remaining = assets.triggerLeastDuration * 1000L - elapsed;
        if (remaining > 0) {
            durationTimer = Single.timer(remaining, TimeUnit.MILLISECONDS)
                    .observeOn(scheduler.main())
                    .subscribe(next -> resetAfterDuration(rule, next));
            return;
        }

        beginRest(rule);
    }

    private void applyData(TriggerRule rule, PlayerData data) {
        startData(rule, data);
    }

    /**
     * The script is started on the main scheduler because WebView calls require it, and matching
     * happens on io; any error, including a failed script, counts as no match.
     */
    protected Single evaluateJsRule(TriggerRule rule, String previous) {
        return buildJsCall(rule.jsValue, previous)
                .subscribeOn(scheduler.main())
                .observeOn(scheduler.io())
                .map(result -> matches(rule, (String) result))
                .onErrorReturnItem(Boolean.FALSE);
    }

    private Single buildJsCall(String function, String previous) {
        if (!TextUtils.isEmpty(function)) {
            // the argument is passed as an escaped string literal so it cannot alter the script
            final String argument = previous != null ? JSONObject.quote(previous) : "'null'";
            // Wraps the function in parentheses and calls it, e.g. function (v) {...} with
            // previous "x" becomes (function (v) {...})("x");. A null previous passes the string
            // 'null', and without a function previous itself is the result.
            final String script = "(" + function + ")(" + argument + ");";
            return Single.<String>create(token -> evaluateJs(script, token));
        }

        return Single.just(previous);
    }

    public PlayerData getLastPlayerData() {
        return lastData;
    }

    /**
     * Rules are checked one after another in list order and the first match wins, so later rules
     * are not evaluated. No rules or no match ends in NoSuchElementException.
     */
    private Single evaluateRules(Assets assets, DeviceConnector connector) {
        if (assets.triggerRules != null && assets.triggerRules.size() > 0) {
            return Observable.fromIterable(assets.triggerRules)
                    .concatMapMaybe(rule -> evaluateAssetRule(assets, connector, rule))
                    .firstOrError();
        }

        return Single.error(new NoSuchElementException());
    }

    private void handleRule(TriggerRule rule) {
        final Device currentDevice = device;
        final Assets currentAssets = assets;
        if (currentDevice == null || currentAssets == null || rule == null) return;

        // Rest window: rules arriving within triggerRestDuration seconds of restStartTime are
        // ignored, e.g. rest that began 10 s ago with triggerRestDuration 30 drops the rule.
        final long now = System.currentTimeMillis() - restStartTime;
        if ((int) (now / 1000) <= assets.triggerRestDuration) {
            // in rest mode, just ignore
            return;
        }

        // A stop rule acts only on active data: it cancels timers and begins rest after the
        // remaining least duration.
        if (rule.isStopPlaying()) {
            if (activeData != null) {
                cancelTimers();
                activeData = null;
                waitLeastDuration(rule);
            }
            return;
        }

        if (listener != null) {
            listener.onRuleApplied(currentDevice, rule);
        }

        // update deviceData of rule
        rule.deviceData = DeviceData.fromDevice(currentDevice);
        // rule is matched
        PlayerData data = rule.getPlayerData();
        // Rules without PlayerData only produce the onRuleApplied notification.
        if (data == null) {
            return;
        }

        // With nothing active, the first data ever applies at once without a delay, data that
        // differs from lastData goes through the delay path, and identical data re-adopts
        // lastData.
        if (activeData == null) {
            // clear timer
            cancelTimers();
            if (lastData == null) {
                activeData = data;
                applyData(rule, data);
                return;
            }

            if (PlayerData.isChange(lastData, data)) {
                activeData = data;
                applyWithDelay(rule, data);
            } else {
                activeData = lastData;
            }
            return;
        }

        // activeData != null
        if (PlayerData.isChange(activeData, data)) {
            // clear timer
            cancelTimers();
            // Replacing active data takes the delay path; startData then schedules a new
            // least-duration timer in place of the cancelled one.
            activeData = data;
            applyWithDelay(rule, data);
            return;
        }

        // same data but extend the least time
        restartLeastDuration(rule);
    }

    /**
     * True when any rule is a stop rule that currently reports a match; this raises the least
     * duration in scheduleLeastDuration.
     */
    private boolean hasStopRule(Assets assets) {
        if (assets.triggerRules != null && assets.triggerRules.size() > 0) {
            for (TriggerRule rule : assets.triggerRules) {
                if (rule.isStopPlaying() && rule.isMatch()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void trigger(DeviceConnector connector) {
        subscribeRules(connector);
    }

    public void setListener(TriggerListener listener) {
        this.listener = listener;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setAssets(Assets assets) {
        this.assets = assets;
    }

    /**
     * Clearing ruleSubscriptions disposes pending evaluations so their results are not delivered.
     * The WebView is dropped even if destroy throws, and the next trigger creates a new one.
     */
    public void reset() {
        cancelTimers();

        ruleSubscriptions.clear();
        device = null;
        assets = null;
        activeData = null;
        lastData = null;
        dataStartTime = 0;
        restStartTime = 0;

        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception ignored) {
        } finally {
            webView = null;
        }
    }

    /**
     * Must emit a Boolean; evaluateAssetRule casts each result and keeps only true ones.
     */
    protected abstract Single checkRule(Assets assets, TriggerRule rule, DeviceConnector trackerAdapter);

    /**
     * Receives notifications about trigger rule evaluations, data selection
     * changes, and rule applications.
     */
    public interface TriggerListener {
        void onTriggered(DeviceConnector connector, TriggerRule rule);

        /**
         * data is null when a rest period begins.
         */
        void onDataUpdated(TriggerRule rule, PlayerData data);

        void onRuleApplied(Device device, TriggerRule rule);
    }
}
