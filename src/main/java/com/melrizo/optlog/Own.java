package com.melrizo.optlog;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** Owner of a log record. */
public enum Own {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    PLAYER,
    UTILS,
    BOTH;

    private static final EnumEntries<Own> entries = EnumEntriesKt.enumEntries(values());
}
