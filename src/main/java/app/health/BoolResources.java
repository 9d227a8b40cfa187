package app.health;

import com.melrizo.player.R;

/**
 * Named bool resources: each member is the id aapt gives the bool of that name in res/values.
 * Add one line per name, e.g. {@code public static final int isTv = R.bool.isTv;}.
 */
public abstract class BoolResources {
    public static final int grantPermissionsEnabled = R.bool.grant_permissions_enabled;
    public static final int autoUpdateEnabled = R.bool.auto_update_enabled;
    public static final int cecEnabled = R.bool.cec_enabled;
    public static final int esperEnabled = R.bool.esper_enabled;
    public static final int enable_asset_reboot = R.bool.enable_asset_reboot;
    public static final int isLargeScreen = R.bool.is_large_screen;
    public static final int isStandaloneMode = R.bool.is_standalone_mode;
    public static final int isCastingDisable = R.bool.is_casting_disable;
    public static final int isAutoUpdate = R.bool.is_auto_update;
    public static final int showOptionalItem = R.bool.show_optional_item;
    public static final int isProofOfPlay = R.bool.is_proof_of_play;
    public static final int powerControlSupported = R.bool.power_control_supported;
    public static final int hideOptionalView = R.bool.hide_optional_view;
    public static final int lockTaskEnabled = R.bool.lock_task_enabled;
    public static final int startupFlowEnabled = R.bool.startup_flow_enabled;
    public static final int standaloneTablet = R.bool.standalone_tablet;
    public static final int hasHdmi = R.bool.has_hdmi;
    public static final int isSignage = R.bool.is_signage;
    public static final int isKiosk = R.bool.is_kiosk;
    public static final int showAutoPairingUrl = R.bool.show_auto_pairing_url;
    public static final int persistUuid = R.bool.persist_uuid;
    public static final int tvWorkaround = R.bool.tv_workaround;
    public static final int legacyWorkaround = R.bool.legacy_workaround;
    public static final int skipOverlayCheck = R.bool.skip_overlay_check;
    public static final int decodeFlashConfig = R.bool.decode_flash_config;
    public static final int flashProvisioningEnabled = R.bool.flash_provisioning_enabled;
    public static final int isTablet = R.bool.is_tablet;
    public static final int largeMinFreeSpace = R.bool.large_min_free_space;
    public static final int mdmEnabled = R.bool.mdm_enabled;
    public static final int offline_indicator = R.bool.offline_indicator;
    public static final int auto_start = R.bool.auto_start;
    public static final int keep_on_top = R.bool.keep_on_top;
    public static final int access_code = R.bool.access_code;
    public static final int isTv = R.bool.is_tv;
}
