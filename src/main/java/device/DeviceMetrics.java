package device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.playback.AssetController;
import app.playback.AssetRef;
import app.playback.DeviceConnector;
import app.playback.TriggerHandler;

import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.TriggerRule;

import io.reactivex.Single;

/**
 * The camera (AI preview) controller of the main screen: while the bound device names an AI asset
 * it is active like any AssetController (asset polling, trigger rules, content through the
 * callback). Camera state 0 means the camera is running, 1 that it is stopped, 2 that the device
 * has no camera. The app holds no audience-detection code, so no reading is ever forwarded to the
 * rules and the AI content is never triggered here.
 */
public class DeviceMetrics extends AssetController {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_UNSUPPORTED = 2;

    /** The device's AI asset. */
    static final class AiAsset extends AssetRef {
        AiAsset(String assetId) {
            super(assetId);
        }
    }

    /** An audience reading (JSON) as the rules' scripts receive it. */
    static final class AudienceReading implements DeviceConnector {
        final String json;

        AudienceReading(String json) {
            this.json = json;
        }
    }

    /** A rule matches when its script, given the reading, returns true. */
    static final class AudienceTriggerHandler extends TriggerHandler {
        @Override
        protected boolean matchRule(TriggerRule rule, String js) {
            return "true".equalsIgnoreCase(js);
        }

        @Override
        protected Single checkRule(Assets assets, TriggerRule rule, DeviceConnector reading) {
            return evaluateJsRule(rule, ((AudienceReading) reading).json);
        }
    }

    private Activity activity;
    private ViewGroup container;
    private boolean cameraEnabled;
    private int cameraState = STATE_STOPPED;

    public DeviceMetrics(Callback callback) {
        super(new AudienceTriggerHandler(), callback);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void attach(Activity activity, ViewGroup container, LifecycleOwner owner) {
        this.activity = activity;
        this.container = container;
        if (!isAiPreviewSupported()) {
            cameraState = STATE_UNSUPPORTED;
        }
    }

    public boolean isAiPreviewSupported() {
        return activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public int getAiPreviewStatus() {
        return cameraState;
    }

    public int getCameraState() {
        return cameraState;
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
        if (!enabled && cameraState == STATE_RUNNING) {
            cameraState = STATE_STOPPED;
        }
    }

    /** Starts the camera when the device has one and the permission is granted. */
    public void startCamera() {
        if (activity == null || cameraState == STATE_UNSUPPORTED || !hasCameraPermission(activity)) {
            return;
        }
        cameraState = STATE_RUNNING;
    }

    @Override
    public void stop() {
        super.stop();
        if (cameraState == STATE_RUNNING) {
            cameraState = STATE_STOPPED;
        }
    }

    public void release() {
        stop();
        activity = null;
        container = null;
    }

    @Override
    protected AssetRef resolveAsset(Device device) {
        return device != null && !TextUtils.isEmpty(device.aiAssetId) ? new AiAsset(device.aiAssetId) : null;
    }

    @Override
    protected void applyAsset(AssetRef newAsset) {
        if (cameraEnabled) {
            startCamera();
        }
    }

    @Override
    protected void clearAsset() {
        if (cameraState == STATE_RUNNING) {
            cameraState = STATE_STOPPED;
        }
    }

    @Override
    protected Assets getDefaultAssets() {
        return new Assets();
    }

    @Override
    protected void showAssets(Assets assets) {
    }

    @Override
    public void onTriggered(DeviceConnector reading, TriggerRule rule) {
    }

    @Override
    public void onRuleApplied(Device device, TriggerRule rule) {
    }
}
