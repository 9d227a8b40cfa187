/*
 * Declares two logging tiers, DEFAULT and RAISED, in declaration order.
 */
package com.melrizo.optlog;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** Logging tier. */
public enum Tier {
    DEFAULT,
    RAISED;

    private static final EnumEntries<Tier> entries = EnumEntriesKt.enumEntries(values());
}
