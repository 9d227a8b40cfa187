package com.melrizo.player.view.splitscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.SplitScreenAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the zones of a split-screen asset and plays each zone in its own child fragment. Zones
 * take their percent size from their data and are placed left to right, row by row. The primary
 * zone (or the first one) answers for the page when it is paged through.
 */
public class SplitScreenView extends FrameLayout {
    private final List<DisplayData> zones = new ArrayList<>();
    private final List<FrameLayout> containers = new ArrayList<>();
    private final List<PlayerFragment> fragments = new ArrayList<>();
    private final List<String> zoneItems = new ArrayList<>();
    private String zonesInfo = "";

    public SplitScreenView(Context context) {
        super(context);
    }

    public SplitScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds one container and one player per zone; called once the page's view exists. */
    public void bind(FragmentManager fragmentManager, SplitScreenAsset asset, boolean downloading) {
        removeAllViews();
        // Zones restored with the page's saved state have no container here; the new ones replace them.
        for (Fragment old : fragmentManager.getFragments()) {
            if (old instanceof PlayerFragment) fragmentManager.beginTransaction().remove(old).commitAllowingStateLoss();
        }
        zones.clear();
        containers.clear();
        fragments.clear();
        zoneItems.clear();
        if (asset == null || asset.zones == null) return;
        for (int i = 0; i < asset.zones.size(); i++) {
            DisplayData zone = asset.zones.get(i);
            FrameLayout container = new FrameLayout(getContext());
            container.setId(View.generateViewId());
            addView(container);
            PlayerFragment fragment = PlayerFragment.createForData(zone, true, downloading);
            zones.add(zone);
            containers.add(container);
            fragments.add(fragment);
            zoneItems.add("");
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .replace(container.getId(), fragment, "zone" + i)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < containers.size(); i++) {
            DisplayData zone = zones.get(i);
            int zoneWidth = zone.percentSize != null ? Math.round(zone.percentSize.width * width / 100f) : width;
            int zoneHeight = zone.percentSize != null ? Math.round(zone.percentSize.height * height / 100f) : height;
            containers.get(i).measure(MeasureSpec.makeMeasureSpec(zoneWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(zoneHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (FrameLayout container : containers) {
            int zoneWidth = container.getMeasuredWidth();
            int zoneHeight = container.getMeasuredHeight();
            if (x > 0 && x + zoneWidth > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            container.layout(x, y, x + zoneWidth, y + zoneHeight);
            x += zoneWidth;
            rowHeight = Math.max(rowHeight, zoneHeight);
        }
    }

    /**
     * A zone is named by its index, or by the playlist or asset it plays. Null when no zone has
     * the name or its player is not made.
     */
    public PlayerFragment findZoneFragment(String name) {
        for (int i = 0; i < zones.size(); i++) {
            DisplayData zone = zones.get(i);
            if (name.equals(String.valueOf(i)) || name.equals(zone.currentPlaylistId)
                    || name.equals(zone.currentAssetId)) {
                return fragments.get(i);
            }
        }
        return null;
    }

    private PlayerFragment primaryFragment() {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).isPrimaryZone && fragments.get(i) != null) return fragments.get(i);
        }
        for (PlayerFragment fragment : fragments) {
            if (fragment != null) return fragment;
        }
        return null;
    }

    public boolean isAtEnd() {
        PlayerFragment primary = primaryFragment();
        return primary == null || !primary.isAdded() || primary.isAtEnd();
    }

    public void setPlaybackFlags(boolean displayControls, boolean autoStart) {
        for (PlayerFragment fragment : fragments) {
            if (fragment != null) fragment.setPlaybackFlags(displayControls, autoStart);
        }
    }

    public void applyConfig(AppConfig config) {
        for (PlayerFragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) fragment.applyConfig(config);
        }
    }

    public boolean isKiosk() {
        for (PlayerFragment fragment : fragments) {
            if (fragment != null && fragment.isAdded() && fragment.isKiosk()) return true;
        }
        return false;
    }

    public void reset() {
        for (PlayerFragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) fragment.reset();
        }
    }

    public boolean moveByStep(boolean forward, boolean stopAtFirstStep) {
        PlayerFragment primary = primaryFragment();
        return primary != null && primary.isAdded() && primary.moveByStep(forward, stopAtFirstStep);
    }

    public boolean selectIndex(int selectedIndex) {
        PlayerFragment primary = primaryFragment();
        return primary != null && primary.isAdded() && primary.selectIndex(selectedIndex);
    }

    /** Notes what the zones report playing, for the split-screen log. */
    public void updateZones(int position, int duration, List items) {
        zonesInfo = "position " + position + ", duration " + duration + ", items " + (items != null ? items.size() : 0);
    }

    public void updateZone(int zoneIndex, List items) {
        if (zoneIndex >= 0 && zoneIndex < zoneItems.size()) {
            zoneItems.set(zoneIndex, items != null ? items.size() + " items" : "");
        }
    }

    /** One line per zone: its index, what it plays and what it last reported. */
    public String getSplitScreenLog() {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < zones.size(); i++) {
            PlayerFragment fragment = fragments.get(i);
            log.append("Zone ").append(i).append(zones.get(i).isPrimaryZone ? " (primary)" : "").append(": ")
                    .append(fragment != null && fragment.isAdded() ? fragment.getContentId() : "-")
                    .append(zoneItems.get(i).isEmpty() ? "" : " [" + zoneItems.get(i) + "]").append("\n");
        }
        if (!zonesInfo.isEmpty()) log.append(zonesInfo);
        return log.toString();
    }
}
