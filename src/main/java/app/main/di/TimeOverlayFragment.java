/*
 * Shows a text overlay with a range, the local 12-hour date-time, the device zone label and a
 * name, but only when created with isGlobal true. Arguments from newInstance are read in onCreate,
 * the binding is inflated in onCreateView and its visibility set in onViewCreated. While resumed,
 * a 5-second timer rebuilds the text on a background thread, then on the main thread sets it and
 * moves it to one of nine random screen positions. onPause stops the timer and onResume restarts
 * it.
 */
package app.main.di;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import app.health.LayoutResources;
import app.health.StringResources;

import com.melrizo.player.App;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;

import app.databinding.FragmentRestBinding;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeOverlayFragment extends Fragment {
    private static final String KEY_GLOBAL = "KEY_IS_GLOBAL";
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_RANGE = "KEY_RANGE";
    private final Random mRandom = new Random();
    private String mName, mRange;
    private String mZoneLabel;
    private boolean mIsGlobal;
    private FragmentRestBinding mBinding;
    private Disposable mTickSubscription;

    /**
     * nextInt(9) gives 0 to 8; 0 falls to the default, so each of the nine positions, centre
     * included, has a 1 in 9 chance.
     */
    private int pickGravity() {
        int gravity;
        switch (mRandom.nextInt(9)) {
            case 1:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 2:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 3:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case 4:
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 5:
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case 6:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 7:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 8:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }

    /**
     * Builds the overlay text from the range, the current local date-time,
     * the zone label and the name.
     */
    private String buildText() {
        // Null name or range become empty strings; the format arguments go in the order range,
        // date-time, zone label, name.
        final String dateTime = DateUtils.formatLocalDateTime12h(System.currentTimeMillis());
        final String name = mName != null ? mName : "";
        final String range = mRange != null ? mRange : "";
        return getString(StringResources.date_and_time, range, dateTime, mZoneLabel, name);
    }

    /**
     * Runs on the interval's computation thread, so the string is built before switching to the
     * main thread.
     */
    private String onTick(Long counter) {
        return buildText();
    }

    private void updateView(String text) {
        // A tick can arrive after the fragment is detached; without this check getString and the
        // binding would be used with no host.
        if (isAdded()) {
            mBinding.overlayText.setText(buildText());
            // The existing params are changed in place, so the text's parent must be a FrameLayout
            // or this cast throws.
            FrameLayout.LayoutParams txLayoutParams = (FrameLayout.LayoutParams) mBinding.overlayText.getLayoutParams();
            txLayoutParams.gravity = pickGravity();
        }
    }

    /**
     * Values go through the arguments bundle so they survive fragment recreation and are read back
     * in onCreate.
     */
    public static TimeOverlayFragment newInstance(String name, boolean isGlobal, String range) {
        TimeOverlayFragment fragment = new TimeOverlayFragment();
        Bundle args = new Bundle();
        args.putString(KEY_NAME, name);
        args.putBoolean(KEY_GLOBAL, isGlobal);
        args.putString(KEY_RANGE, range);
        fragment.setArguments(args);
        return fragment;
    }

    private void startTicking() {
        // Disposing first keeps a repeated onResume from running two timers.
        if (mTickSubscription != null) {
            mTickSubscription.dispose();
        }
        // Emits at once and then every 5 s; observeOn moves updateView onto the main scheduler
        // that the view needs.
        mTickSubscription =
                Observable.interval(0, 5, TimeUnit.SECONDS)
                        .map(this::onTick)
                        .observeOn(App.getInstance().clock.main())
                        .subscribe(this::updateView);
    }

    private void stopTicking() {
        if (mTickSubscription != null) {
            mTickSubscription.dispose();
            mTickSubscription = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // No overlay updates happen while paused; onResume restarts with an immediate tick.
        stopTicking();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsGlobal) {
            startTicking();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mBinding was set in onCreateView, which runs before this callback.
        mBinding.overlayText.setVisibility(mIsGlobal ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mName = getArguments().getString(KEY_NAME);
            mIsGlobal = getArguments().getBoolean(KEY_GLOBAL);
            mRange = getArguments().getString(KEY_RANGE);
        }
        // Capture the device's local-zone label once per fragment. Format:
        //   "<TZ_ID> (UTC <offset>)"
        TimeZone tz = TimeZone.getDefault();
        // Computed once per fragment instance, so a change of device zone while it lives leaves
        // the old label until the fragment is recreated.
        mZoneLabel = tz.getID()
                + " (UTC " + DeviceUtils.formatUtcOffset(tz) + ")";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager adds the returned root view itself.
        mBinding = DataBindingUtil.inflate(inflater, LayoutResources.time_overlay, container, false);
        mBinding.setLifecycleOwner(getViewLifecycleOwner());
        return mBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
