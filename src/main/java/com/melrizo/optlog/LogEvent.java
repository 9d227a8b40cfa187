package com.melrizo.optlog;

import java.util.Locale;

/**
 * Structured log event: written as its lower-case name. The level applies when the caller gives
 * none; the tier decides whether the event passes while the global tier is DEFAULT.
 */
public enum LogEvent {
    API_CALL(Level.NOTICE, Tier.DEFAULT),
    ASSET_ACTIVATE(Level.NOTICE, Tier.DEFAULT),
    ASSET_DEACTIVATE(Level.NOTICE, Tier.DEFAULT),
    ASSET_SKIP(Level.WARN, Tier.DEFAULT),
    AUD_DUCK(Level.NOTICE, Tier.DEFAULT),
    AUD_ROUTE(Level.NOTICE, Tier.DEFAULT),
    AUD_VOL(Level.NOTICE, Tier.DEFAULT),
    BOOT(Level.NOTICE, Tier.DEFAULT),
    BOOT_SYS(Level.NOTICE, Tier.DEFAULT),
    BR_TX(Level.NOTICE, Tier.DEFAULT),
    CAP_RESULT(Level.NOTICE, Tier.DEFAULT),
    CFG_APPLY(Level.NOTICE, Tier.DEFAULT),
    CFG_STALE(Level.WARN, Tier.DEFAULT),
    CLOCK_JUMP(Level.WARN, Tier.DEFAULT),
    COM_TX(Level.NOTICE, Tier.DEFAULT),
    DISK_BAND(Level.NOTICE, Tier.DEFAULT),
    DISK_EVICT(Level.NOTICE, Tier.DEFAULT),
    DISP_CHASE(Level.NOTICE, Tier.DEFAULT),
    DISP_CMD(Level.NOTICE, Tier.DEFAULT),
    DISP_NOWAKE(Level.WARN, Tier.DEFAULT),
    DISP_STATE(Level.NOTICE, Tier.DEFAULT),
    DISP_WAKE(Level.NOTICE, Tier.DEFAULT),
    DL_BATCH(Level.NOTICE, Tier.DEFAULT),
    DL_FAIL(Level.WARN, Tier.DEFAULT),
    DL_ITEM(Level.NOTICE, Tier.DEFAULT),
    DL_VERIFY(Level.NOTICE, Tier.DEFAULT),
    EXIT_PREV(Level.NOTICE, Tier.DEFAULT),
    EXIT_REQ(Level.NOTICE, Tier.DEFAULT),
    FEAT_STATE(Level.NOTICE, Tier.DEFAULT),
    LOG_STATE(Level.NOTICE, Tier.DEFAULT),
    LOOP_DETECT(Level.WARN, Tier.DEFAULT),
    MDM_CMD(Level.NOTICE, Tier.DEFAULT),
    MDM_DROP(Level.WARN, Tier.DEFAULT),
    MEM_BAND(Level.NOTICE, Tier.DEFAULT),
    NET_REACH(Level.NOTICE, Tier.DEFAULT),
    NET_STATE(Level.NOTICE, Tier.DEFAULT),
    PAIR_STATE(Level.NOTICE, Tier.DEFAULT),
    PB_EBVS(Level.WARN, Tier.DEFAULT),
    PB_ITEM(Level.NOTICE, Tier.DEFAULT),
    PB_SURF(Level.NOTICE, Tier.DEFAULT),
    PB_VPF(Level.WARN, Tier.DEFAULT),
    PB_VSF(Level.WARN, Tier.DEFAULT),
    PB_WEDGE(Level.WARN, Tier.DEFAULT),
    POLL_RESULT(Level.NOTICE, Tier.DEFAULT),
    RAIL_ROUTE(Level.NOTICE, Tier.DEFAULT),
    REBOOT_REQ(Level.NOTICE, Tier.DEFAULT),
    SCHED_BOUNDARY(Level.NOTICE, Tier.DEFAULT),
    SCHED_EVAL(Level.NOTICE, Tier.DEFAULT),
    SCHED_TIMER(Level.NOTICE, Tier.DEFAULT),
    SCREEN_ASSIGN(Level.NOTICE, Tier.DEFAULT),
    SHOT_PAINT(Level.NOTICE, Tier.DEFAULT),
    SOCK_STATE(Level.NOTICE, Tier.DEFAULT),
    SUB_DEAD(Level.WARN, Tier.DEFAULT),
    SYS_CAP(Level.NOTICE, Tier.DEFAULT),
    UI_BIND(Level.NOTICE, Tier.DEFAULT),
    UPD_STATE(Level.NOTICE, Tier.DEFAULT),
    WD_FIRE(Level.NOTICE, Tier.DEFAULT),
    WEB_FAIL(Level.WARN, Tier.DEFAULT),
    WEB_GONE(Level.WARN, Tier.DEFAULT),
    WEB_LOAD(Level.NOTICE, Tier.DEFAULT),
    WEB_SUB(Level.NOTICE, Tier.DEFAULT);

    private final Level level;
    private final Tier tier;

    LogEvent(Level level, Tier tier) {
        this.level = level;
        this.tier = tier;
    }

    public final String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public final Level level() {
        return level;
    }

    public final Tier tier() {
        return tier;
    }
}
