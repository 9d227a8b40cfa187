/*
 * Counts events per slot in an AtomicLongArray indexed by Slot ordinal. record looks the event up
 * in slotByEvent and increments that slot's counter. start opens the window once, isDue compares
 * elapsed time against windowMs, and snapshotAndReset drains every counter and reopens the window
 * at the given time. Only the counters are atomic; windowStart and windowOpen are plain fields.
 */
package com.melrizo.optlog;

import kotlin.TuplesKt;

import kotlin.enums.EnumEntries;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntriesKt;

/**
 * Per-slot event counters over a window (one day by default). [isDue] tells when the window has
 * elapsed; [snapshotAndReset] returns the labelled counts, zeroes them and starts a new window.
 */
public final class DayRoll {
    public static final Companion Companion = new Companion(null);

    /** Counted event kinds and their slots; other events are ignored. */
    private static final Map<LogEvent, Slot> slotByEvent;

    static {
        // The builder is frozen by build, so the mapping is read-only after class initialization;
        // each API_CALL event counts toward the api_err slot.
        Map<LogEvent, Slot> map = MapsKt.createMapBuilder();
        map.put(LogEvent.PB_ITEM, Slot.ITEMS);
        map.put(LogEvent.PB_VSF, Slot.VSF);
        map.put(LogEvent.PB_VPF, Slot.VPF);
        map.put(LogEvent.PB_EBVS, Slot.EBVS);
        map.put(LogEvent.PB_WEDGE, Slot.WEDGES);
        map.put(LogEvent.API_CALL, Slot.API_ERR);
        map.put(LogEvent.EXIT_PREV, Slot.RESTARTS);
        map.put(LogEvent.REBOOT_REQ, Slot.REBOOTS);
        map.put(LogEvent.BOOT, Slot.BOOTS);
        map.put(LogEvent.DISK_EVICT, Slot.EVICTS);
        map.put(LogEvent.LOOP_DETECT, Slot.LOOPS);
        map.put(LogEvent.ASSET_SKIP, Slot.SKIPS);
        map.put(LogEvent.MDM_CMD, Slot.CMDS);
        map.put(LogEvent.MDM_DROP, Slot.CMD_FAIL);
        map.put(LogEvent.WD_FIRE, Slot.WD_FIRES);
        map.put(LogEvent.CFG_STALE, Slot.CFG_STALE);
        map.put(LogEvent.WEB_GONE, Slot.WEB_GONE);
        map.put(LogEvent.NET_STATE, Slot.NET_FLAP);
        map.put(LogEvent.SOCK_STATE, Slot.SOCK_FLAP);
        map.put(LogEvent.NET_REACH, Slot.REACH_CHG);
        slotByEvent = MapsKt.build(map);
    }

    private final long windowMs;
    private long windowStart;
    private boolean windowOpen;
    /**
     * Sized to the number of slots, so each Slot ordinal is a valid index.
     */
    private final AtomicLongArray counts;

    public DayRoll(long windowMs) {
        this.windowMs = windowMs;
        counts = new AtomicLongArray(Slot.getEntries().size());
    }

    public DayRoll(long windowMs, int defaults, DefaultConstructorMarker marker) {
        // When bit 0 of defaults is set, the window defaults to 86400000 ms, which is 24 hours.
        this((defaults & 1) != 0 ? 86400000L : windowMs);
    }

    public final void start(long nowMs) {
        // Only the first call sets the start; later calls leave an open window where it is.
        if (!windowOpen) {
            windowStart = nowMs;
            windowOpen = true;
        }
    }

    public final boolean isDue(long nowMs) {
        // False until a window is open; with windowMs 86400000 and a start at 1000,
        // isDue(86401000) is true.
        return windowOpen && nowMs - windowStart >= windowMs;
    }

    public final List<Pair<String, Long>> snapshotAndReset(long nowMs) {
        int cap = Slot.getEntries().size();
        List<Pair<String, Long>> out = new ArrayList<>(cap);
        for (Slot s : Slot.getEntries()) {
            // getAndSet reads and zeroes each counter in one atomic step, so an increment racing
            // it lands in this snapshot or the next, never lost.
            out.add(TuplesKt.to(s.getLabel(), counts.getAndSet(s.ordinal(), 0L)));
        }
        // Reopens the window from nowMs, even if start was never called.
        windowStart = nowMs;
        windowOpen = true;
        return out;
    }

    public final void record(LogEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Slot s = (Slot) slotByEvent.get(e);
        // Events with no slot are ignored.
        if (s == null) {
            return;
        }
        counts.incrementAndGet(s.ordinal());
    }

    /** Counter slot with its metric label. */
    public enum Slot {
        /**
         * Declaration order sets each slot's index into counts and the order of the snapshot
         * output.
         */
        ITEMS("items"),
        VSF("vsf"),
        VPF("vpf"),
        EBVS("ebvs"),
        WEDGES("wedges"),
        API_ERR("api_err"),
        RESTARTS("restarts"),
        REBOOTS("reboots"),
        BOOTS("boots"),
        EVICTS("evicts"),
        LOOPS("loops"),
        SKIPS("skips"),
        CMDS("cmds"),
        CMD_FAIL("cmd_fail"),
        WD_FIRES("wd_fires"),
        CFG_STALE("cfg_stale"),
        WEB_GONE("web_gone"),
        NET_FLAP("net_flap"),
        SOCK_FLAP("sock_flap"),
        REACH_CHG("reach_chg");

        private static final EnumEntries<Slot> entries = EnumEntriesKt.enumEntries(values());

        private final String label;

        Slot(String label) {
            this.label = label;
        }

        public static EnumEntries<Slot> getEntries() {
            return entries;
        }

        public final String getLabel() {
            return label;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
