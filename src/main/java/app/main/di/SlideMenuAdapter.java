/*
 * Drives the settings slide menu: an ordered list of row ids decides which rows exist, and getView
 * draws each row from that id. rebuildMenu recomputes the list from preferences, resource flags,
 * device capabilities and the last bound Device; the public setters call it, then
 * notifyDataSetChanged, whenever a change adds or removes rows. While binding, getView keeps
 * references to the switch and value views of some rows. The setXChecked and updateXText methods
 * then update those references in place without redrawing, and stay no-ops until the matching row
 * has been drawn.
 */
package app.main.di;

import app.health.ResourceIdsL;
import app.health.BoolResources;
import app.health.IdResources;
import app.health.LayoutResources;
import app.health.StringResources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import app.backgroundmusic.AudioOutputManager;

import app.settings.AppPreferences;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.view.ImageViewRecyclable;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.SlideMenuItem;

import device.DeviceMetrics;

import repository.AutoUpdateRepository;

import java.util.ArrayList;

public class SlideMenuAdapter extends BaseAdapter {
    /**
     * Row ids in display order; list position equals list-view position, so the order of the adds
     * in rebuildMenu is the menu order.
     */
    ArrayList<SlideMenuItem> menuItems;
    /**
     * Read once from a boolean resource in the constructor and never changed afterwards.
     */
    private boolean largeScreen;
    private Context context;
    private LayoutInflater inflater;
    private AppPreferences settings;
    private AutoUpdateRepository autoUpdateSource;
    /**
     * Set only by bindDevice; adds the proof-of-play row at the end of the menu when true.
     */
    private boolean proofOfPlay = false;
    /**
     * The switch fields below are null until getView has drawn the matching row, and after that
     * they point at the most recently drawn row for that id.
     */
    private SwitchCompat proofOfPlaySwitch;
    private SwitchCompat autoUpdateSwitch;
    private SwitchCompat lockSwitch;
    private SwitchCompat syncSwitch;
    private SwitchCompat rebootSwitch;
    /**
     * Value view of the alarm row, refreshed by updateStatusText.
     */
    private AppCompatTextView statusText;
    /**
     * Value view of the rotation row, refreshed by updateNameText.
     */
    private AppCompatTextView nameText;
    private boolean forced = false;
    private boolean paired = false;
    /**
     * Overwritten with the overlay-permission check on every rebuildMenu, including the one in the
     * constructor, so the initial true is never what getView sees.
     */
    private boolean online = true;
    private boolean adminMode = false;
    /**
     * Starts from settings.isKeepOnTop(); decides the keep-on-top switch state and whether the
     * timeout row is listed.
     */
    private boolean sleepMode;
    /**
     * Starts from settings.isAiPreview(); only shown as the AI preview switch state when the
     * device status is 0.
     */
    private boolean fullScreen;
    private DeviceMetrics deviceInfo;
    private AudioOutputManager hostInfo;

    /**
     * False until bindDevice copies it from a Device, so the sync play row stays hidden before the
     * first bind.
     */
    private boolean syncPlayEnabled;

    /**
     * settings and deviceInfo are used right away by rebuildMenu, so they must be non-null.
     * notifyDataSetChanged is not needed here because no list is observing the adapter yet.
     */
    public SlideMenuAdapter(Context context, AppPreferences settings, AutoUpdateRepository autoUpdateSource, DeviceMetrics deviceInfo, AudioOutputManager hostInfo) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.settings = settings;
        this.autoUpdateSource = autoUpdateSource;
        this.deviceInfo = deviceInfo;
        this.hostInfo = hostInfo;
        largeScreen = context.getResources().getBoolean(BoolResources.isLargeScreen);
        sleepMode = settings.isKeepOnTop();
        fullScreen = settings.isAiPreview();
        rebuildMenu();
    }

    /**
     * autoUpdate must be non-null because its type is read directly. Type 0 formats the hour
     * count, type 1 formats a daily time, type 2 uses a fixed string, and any other type yields an
     * empty string; for example type 0 with everyHour 6 passes "6" into the every-hours template.
     */
    private String formatAutoUpdate(AutoUpdate autoUpdate) {
        if (autoUpdate.type == 0) {
            return context.getResources().getString(StringResources.autoUpdateEveryHours, String.valueOf(autoUpdate.everyHour));
        } else if (autoUpdate.type == 1) {
            return context.getResources().getString(StringResources.autoUpdateEveryDay, DateUtils.formatTime(autoUpdate.everydayHour, autoUpdate.everydayMinute));
        } else if (autoUpdate.type == 2) {
            return context.getResources().getString(StringResources.autoUpdateOtherSchedule);
        }
        return "";
    }

    /**
     * null means the row shows no description; statuses 3 and 4 share one label, and any value
     * outside 0 to 4 is treated like 0 for the text.
     */
    private String labelForStatus(int status) {
        switch (status) {
            case 0:
                return null;
            case 1:
                return context.getString(StringResources.aiPreviewStatusOneLabel);
            case 2:
                return context.getString(StringResources.aiPreviewStatusTwoLabel);
            case 3:
            case 4:
                return context.getString(StringResources.aiPreviewStatusOtherLabel);
            default:
                return null;
        }
    }

    private void rebuildMenu() {
        // entries that need the overlay permission are only listed while it is granted
        online = DeviceCapabilities.hasOverlayPermission(context);
        // The existing list is cleared and reused rather than replaced, so anything holding this
        // list keeps seeing the current rows.
        if (menuItems != null)
            menuItems.clear();
        else
            menuItems = new ArrayList<>();

        menuItems.add(new SlideMenuItem(IdResources.firstItem));
        menuItems.add(new SlideMenuItem(IdResources.secondItem));
        menuItems.add(new SlideMenuItem(IdResources.autoStartItem));
        if (online) {
            menuItems.add(new SlideMenuItem(IdResources.keepOnTopItem));
            // The timeout row sits right after keep-on-top and exists only while keep-on-top is
            // on, which is why setSleepMode must rebuild.
            if (sleepMode)
                menuItems.add(new SlideMenuItem(IdResources.keepOnTopTimeoutItem));
            menuItems.add(new SlideMenuItem(IdResources.keepAwakeItem));
        }
        menuItems.add(new SlideMenuItem(IdResources.rotationItem));
        menuItems.add(new SlideMenuItem(IdResources.pairedOnlyItem));
        if (online) {
            menuItems.add(new SlideMenuItem(IdResources.alarmItem));
        }

        // Resource flags such as this one are read on every rebuild, so the list always reflects
        // the current resource configuration.
        if (context.getResources().getBoolean(BoolResources.isStandaloneMode)){
            menuItems.add(new SlideMenuItem(IdResources.standaloneModeItem));
        }

        menuItems.add(new SlideMenuItem(IdResources.topSectionLastItem));
        menuItems.add(new SlideMenuItem(IdResources.sectionHeaderItem));
        if (largeScreen) {
            menuItems.add(new SlideMenuItem(IdResources.largeScreenItem));
        }
        menuItems.add(new SlideMenuItem(IdResources.sectionFirstItem));
        menuItems.add(new SlideMenuItem(IdResources.sharedTitleItem));
        menuItems.add(new SlideMenuItem(IdResources.offlineIndicatorItem));
        menuItems.add(new SlideMenuItem(IdResources.showDownloadingItem));
        menuItems.add(new SlideMenuItem(IdResources.audioOutputItem));
        menuItems.add(new SlideMenuItem(IdResources.sectionLastItem));
        // The AI preview row needs device support; its status text and switch are decided later,
        // in getView.
        if (deviceInfo.isAiPreviewSupported())
            menuItems.add(new SlideMenuItem(IdResources.aiPreviewItem));
        if(syncPlayEnabled) {
            menuItems.add(new SlideMenuItem(IdResources.syncPlayItem));
        }
        if(!context.getResources().getBoolean(BoolResources.isCastingDisable))
            menuItems.add(new SlideMenuItem(IdResources.castingItem));

        // Both auto-update rows come and go together under one resource flag.
        if (context.getResources().getBoolean(BoolResources.isAutoUpdate)) {
            menuItems.add(new SlideMenuItem(IdResources.autoUpdateItem));
            menuItems.add(new SlideMenuItem(IdResources.autoUpdateActionItem));
        }
        menuItems.add(new SlideMenuItem(IdResources.lastSectionHeaderItem));
        menuItems.add(new SlideMenuItem(IdResources.lastSectionFirstItem));
        menuItems.add(new SlideMenuItem(IdResources.primaryStatusItem));
        menuItems.add(new SlideMenuItem(IdResources.secondaryStatusItem));
        menuItems.add(new SlideMenuItem(IdResources.tertiaryStatusItem));

        if(context.getResources().getBoolean(BoolResources.showOptionalItem))
            menuItems.add(new SlideMenuItem(IdResources.optionalItem));


        // Admin rows need adminMode from bindDevice; auto-recover and the admin action
        // additionally need the overlay permission.
        if (adminMode) {
            menuItems.add(new SlideMenuItem(IdResources.debugModeItem));
            if (online) {
                menuItems.add(new SlideMenuItem(IdResources.autoRecoverItem));
                menuItems.add(new SlideMenuItem(IdResources.adminActionItem));
            }
        }
        if (proofOfPlay) {
            menuItems.add(new SlideMenuItem(IdResources.proofOfPlayItem));
        }

    }

    /**
     * Rebuilds rather than just redrawing because sleepMode changes which rows exist.
     */
    public void setSleepMode(boolean sleepMode) {
        this.sleepMode = sleepMode;
        rebuildMenu();
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; nothing is redrawn, so the proof-of-play title changes the next time
     * that row is drawn.
     */
    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * The row set does not depend on fullScreen, so redrawing is enough and no rebuild is done.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        notifyDataSetChanged();
    }

    /**
     * Does nothing until the alarm row has been drawn, and leaves the text alone while the alarm
     * is off.
     */
    public void updateStatusText() {
        if (settings.isAlarm() && statusText != null)
            statusText.setText(settings.getAlarmTime());
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    /**
     * Always null; callers identify rows through getItemId instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * The id is the row's resource id. The position fallback covers a null entry, which
     * rebuildMenu itself never adds.
     */
    @Override
    public long getItemId(int position) {
        SlideMenuItem draw = menuItems.get(position);
        if (draw != null) {
            return draw.getItemId();
        } else {
            return position;
        }
    }

    /**
     * A new row is inflated on every call and the old view is ignored, so each call also replaces
     * the captured switch and text references. Views a branch does not touch keep their layout
     * defaults, and ids with no branch render as a bare inflated row.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView;
        itemView = inflater.inflate(LayoutResources.slideMenuItem, viewGroup, false);

        ImageViewRecyclable iconView = itemView.findViewById(IdResources.menuIcon);
        AppCompatTextView titleView = itemView.findViewById(IdResources.menuTitle);
        AppCompatTextView valueView = itemView.findViewById(IdResources.menuValue);
        AppCompatTextView descriptionView = itemView.findViewById(IdResources.menuDescription);
        SwitchCompat switchView = itemView.findViewById(IdResources.menuSwitch);
        View dividerView = itemView.findViewById(IdResources.menuDivider);

        SlideMenuItem item = menuItems.get(i);

        if (item.getItemId() == IdResources.firstItem) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.firstItemIcon);
            titleView.setText(StringResources.firstItemTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.firstItemSummary);
        } else if (item.getItemId() == IdResources.secondItem) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.secondItemIcon);
            titleView.setText(StringResources.secondItemTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.secondItemSummary);
        } else if (item.getItemId() == IdResources.autoStartItem) {
            // Without overlay permission the row is dimmed, shows an unavailable summary and is
            // unchecked whatever the saved setting; isEnabled also blocks taps.
            itemView.setAlpha(online ? 1.0f : 0.5f);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.autoStartIcon);
            titleView.setText(StringResources.autoStartTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(online ? StringResources.autoStartSummary : StringResources.autoStartUnavailableSummary);
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(online && settings.isAutoStart());
        } else if (item.getItemId() == IdResources.keepOnTopItem) {
            iconView.setVisibility(View.INVISIBLE);
            iconView.setImageResource(ResourceIdsL.autoStartIcon);
            titleView.setText(StringResources.keepOnTopTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.keepOnTopSummary);
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(sleepMode);
        } else if (item.getItemId() == IdResources.keepOnTopTimeoutItem) {
            // No icon or description is set here, so this row keeps the layout defaults.
            titleView.setText(StringResources.keepOnTopTimeoutTitle);
            valueView.setVisibility(View.VISIBLE);
            // Plain concatenation: a timeout of 30 shows as "30 (seconds)".
            valueView.setText(settings.getKeepOnTopTimeout() + " (seconds)");
        } else if (item.getItemId() == IdResources.keepAwakeItem) {
            iconView.setVisibility(View.INVISIBLE);
            iconView.setImageResource(ResourceIdsL.autoStartIcon);
            titleView.setText(StringResources.keepAwakeTitle);
            descriptionView.setVisibility(View.GONE);
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(settings.isKeepAwake());
        } else if (item.getItemId() == IdResources.rotationItem) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.rotationIcon);
            titleView.setText(StringResources.rotationTitle);
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(settings.getRotation());
            // Captured so updateNameText can change the rotation text without redrawing the list.
            nameText = valueView;
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.rotationSummary);
        } else if (item.getItemId() == IdResources.pairedOnlyItem) {
            // Dimmed to half opacity until bindDevice reports the device as paired, matching
            // isEnabled.
            itemView.setAlpha(paired ? 1.0f : 0.5f);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.pairedOnlyIcon);
            titleView.setText(StringResources.pairedOnlyTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.pairedOnlySummary);
        } else if (item.getItemId() == IdResources.alarmItem) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(ResourceIdsL.alarmIcon);
            titleView.setText(StringResources.alarmTitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(StringResources.alarmSummary);
            switchView.setVisibility(View.VISIBLE);
            // Captured whether or not the alarm is on; the value text is only made visible and
            // filled when it is on.
            statusText = valueView;
            if (settings.isAlarm()) {
                valueView.setVisibility(View.VISIBLE);
                switchView.setChecked(true);
                valueView.setText(settings.getAlarmTime());
            } else {
                switchView.setChecked(false);
            }
        } else if (item.getItemId() == IdResources.topSectionLastItem) {
            titleView.setText(context.getString(StringResources.topSectionLastTitle));
        } else if (item.getItemId() == IdResources.sectionHeaderItem) {
            titleView.setText(StringResources.sectionHeaderTitle);
            itemView.setBackgroundResource(ResourceIdsL.headerBackground);
        } else if (item.getItemId() == IdResources.largeScreenItem) {
            titleView.setText(StringResources.largeScreenTitle);
            // Full height and divider when the large-screen flag is set; otherwise the row is
            // collapsed to a 1-pixel, gone view.
            if (largeScreen) {
                itemView.setVisibility(View.VISIBLE);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(param);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                itemView.setLayoutParams(param);
                itemView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        } else if (item.getItemId() == IdResources.primaryStatusItem) {
            // Each status row fills a format string with "On" or "Off" from one preference flag.
            titleView.setText(String.format(
                    context.getResources().getString(StringResources.primaryStatusTitle), settings.isRequireGesture() ? "On" : "Off"));
        } else if (item.getItemId() == IdResources.secondaryStatusItem) {
            titleView.setText(String.format(
                    context.getResources().getString(StringResources.secondaryStatusTitle), settings.isSimulateTouch() ? "On" : "Off"));
        } else if (item.getItemId() == IdResources.tertiaryStatusItem) {
            titleView.setText(String.format(
                    context.getResources().getString(StringResources.tertiaryStatusTitle), settings.isWebEmbedLink() ? "On" : "Off"));
        } else if (item.getItemId() == IdResources.sectionFirstItem) {
            titleView.setText(StringResources.sectionFirstTitle);
        } else if (item.getItemId() == IdResources.sharedTitleItem) {
            titleView.setText(StringResources.sharedTitle);
        } else if (item.getItemId() == IdResources.autoUpdateItem) {
            // The schedule is read from the repository on each draw, so a redraw picks up a
            // changed schedule.
            AutoUpdate autoUpdate = autoUpdateSource.getAutoUpdate();
            titleView.setText(String.format(
                    context.getResources().getString(StringResources.autoUpdateTitle), formatAutoUpdate(autoUpdate)));
        } else if (item.getItemId() == IdResources.autoUpdateActionItem) {
            titleView.setText(StringResources.autoUpdateActionTitle);
        } else if (item.getItemId() == IdResources.debugModeItem) {
            // This row is only listed when adminMode is true, so the first branch is the one
            // drawn.
            if (adminMode) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(ResourceIdsL.debugModeIcon);
                titleView.setText(StringResources.debugModeTitle);
                // The debug-mode switch is stored in autoUpdateSwitch, so setAutoUpdateChecked
                // toggles this switch.
                autoUpdateSwitch = switchView;
                switchView.setVisibility(View.VISIBLE);
                switchView.setChecked(settings.isDebugMode());
                if (adminMode) {
                    itemView.setVisibility(View.VISIBLE);
                    AbsListView.LayoutParams param2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemView.setLayoutParams(param2);
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    AbsListView.LayoutParams param2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    itemView.setLayoutParams(param2);
                    itemView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                }
            } else {
                titleView.setText(StringResources.sharedTitle);
            }
        } else if (item.getItemId() == IdResources.optionalItem) {
            titleView.setText(StringResources.optionalItemTitle);
            // Re-checks the same resource flag that rebuildMenu used to decide whether to list
            // this row.
            if (context.getResources().getBoolean(BoolResources.showOptionalItem)) {
                itemView.setVisibility(View.VISIBLE);
                AbsListView.LayoutParams param2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(param2);
                dividerView.setVisibility(View.VISIBLE);
            }
        } else if (item.getItemId() == IdResources.proofOfPlayItem) {
            // forced comes from setForced and is only applied when this row is drawn.
            if (forced) {
                titleView.setText(StringResources.proofOfPlayForcedTitle);
            } else {
                titleView.setText(StringResources.proofOfPlayTitle);
            }
        } else if (item.getItemId() == IdResources.autoRecoverItem) {
            titleView.setText(StringResources.autoRecoverTitle);
            // The auto-recover switch is kept in proofOfPlaySwitch; setProofOfPlayChecked drives
            // it.
            proofOfPlaySwitch = switchView;
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(settings.isAutoRecover());
        } else if (item.getItemId() == IdResources.adminActionItem) {
            titleView.setText(StringResources.adminActionTitle);
        } else if (item.getItemId() == IdResources.offlineIndicatorItem) {
            titleView.setText(StringResources.offlineIndicatorTitle);
            // The offline-indicator switch is kept in lockSwitch, which setLockChecked updates.
            lockSwitch = switchView;
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(settings.isOfflineIndicator());
        } else if (item.getItemId() == IdResources.showDownloadingItem) {
            titleView.setText(StringResources.showDownloadingTitle);
            // The show-downloading switch is kept in syncSwitch, which setSyncChecked updates.
            syncSwitch = switchView;
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(settings.isShowDownloading());
        } else if (item.getItemId() == IdResources.syncPlayItem) {
            titleView.setText(StringResources.syncPlayTitle);
            valueView.setVisibility(View.VISIBLE);
            // The value text comes from ErrorMessages.getErrorMessage applied to the stored sync
            // play time.
            valueView.setText(ErrorMessages.getErrorMessage(settings.getSyncPlayTime()));
        } else if (item.getItemId() == IdResources.castingItem) {
            titleView.setText(StringResources.castingTitle);
            // The value view is made visible but given no text here, so it shows whatever the
            // layout holds.
            valueView.setVisibility(View.VISIBLE);
        } else if (item.getItemId() == IdResources.aiPreviewItem) {
            // Status 0 hides the description and shows a switch checked from fullScreen; statuses
            // 1 to 4 show their label and hide the switch. For example status 3 shows the shared
            // other label with no switch, and status 7 shows neither description nor switch.
            int status = deviceInfo.getAiPreviewStatus();
            titleView.setText(StringResources.aiPreviewTitle);
            String statusLabel = labelForStatus(status);
            if (statusLabel != null) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(statusLabel);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            if (status == 0) {
                switchView.setVisibility(View.VISIBLE);
                switchView.setChecked(fullScreen);
            } else {
                switchView.setVisibility(View.GONE);
            }
        } else if (item.getItemId() == IdResources.sectionLastItem) {
            titleView.setText(StringResources.sectionLastTitle);
        } else if (item.getItemId() == IdResources.standaloneModeItem) {
            titleView.setText(StringResources.standaloneModeTitle);
            // The standalone-mode switch is kept in rebootSwitch, which setRebootChecked updates.
            rebootSwitch = switchView;
            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(settings.isStandaloneMode());
        } else if (item.getItemId() == IdResources.lastSectionFirstItem) {
            titleView.setText(StringResources.lastSectionFirstTitle);
        } else if (item.getItemId() == IdResources.lastSectionHeaderItem) {
            titleView.setText(StringResources.lastSectionHeaderTitle);
            itemView.setBackgroundResource(ResourceIdsL.headerBackground);
        } else if (item.getItemId() == IdResources.audioOutputItem) {
            titleView.setText(StringResources.audioOutputTitle);
            descriptionView.setVisibility(View.VISIBLE);
            // The current audio output name is asked from the AudioOutputManager on every draw.
            descriptionView.setText(hostInfo.getCurrentOutputName());
        }

        return itemView;
    }

    public void setProofOfPlayChecked(boolean isChecked) {
        if (proofOfPlaySwitch != null) {
            proofOfPlaySwitch.setChecked(isChecked);
        }
    }

    /**
     * Rebuilding re-runs the overlay-permission check, so calling this after the permission
     * changes adds or removes the rows that depend on it.
     */
    public void refreshMenu() {
        rebuildMenu();
        notifyDataSetChanged();
    }

    /**
     * Only the paired-only and auto-start rows can be disabled, by pairing state and overlay
     * permission respectively; every other row uses the BaseAdapter default.
     */
    @Override
    public boolean isEnabled(int position) {
        SlideMenuItem item = menuItems.get(position);
        if (item != null) {
            if (item.getItemId() == IdResources.pairedOnlyItem) {
                return paired;
            } else if (item.getItemId() == IdResources.autoStartItem) {
                return online;
            }
        }
        return super.isEnabled(position);
    }

    public void setAutoUpdateChecked(boolean isChecked) {
        if (autoUpdateSwitch != null) {
            autoUpdateSwitch.setChecked(isChecked);
        }
    }

    /**
     * paging must be non-null. Every flag is overwritten on each call, so the last bound device
     * fully decides the admin, proof-of-play and sync play rows.
     */
    public void bindDevice(Device paging) {
        this.paired = paging.isPaired();
        // A non-zero server config type grants admin rows even for a device that is not in admin
        // mode; for example type 1 with isAdminMode false still sets adminMode to true.
        this.adminMode = settings.getServerConfigType() != 0 || paging.isAdminMode();
        // All three must hold: the device has a feature block, that block enables proof of play,
        // and the resource flag allows it.
        this.proofOfPlay = paging.feature != null && paging.feature.proofOfPlay &&
                context.getResources().getBoolean(BoolResources.isProofOfPlay);

        this.syncPlayEnabled = paging.syncPlay;

        rebuildMenu();
        notifyDataSetChanged();
    }

    public void setLockChecked(boolean isChecked) {
        if (lockSwitch != null) {
            lockSwitch.setChecked(isChecked);
        }
    }

    /**
     * Re-reads the rotation preference into the captured rotation row; a no-op before that row is
     * drawn.
     */
    public void updateNameText() {
        if (nameText != null) {
            nameText.setText(settings.getRotation());
        }
    }

    public void setSyncChecked(boolean isChecked) {
        if (syncSwitch != null) {
            syncSwitch.setChecked(isChecked);
        }
    }

    public void setRebootChecked(boolean isChecked) {
        if (rebootSwitch != null) {
            rebootSwitch.setChecked(isChecked);
        }
    }
}
