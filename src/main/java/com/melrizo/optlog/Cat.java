/*
 * Declares four single-letter categories, F, T, U and X, kept in declaration order by entries.
 */
package com.melrizo.optlog;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

// ─── Enums ───────────────────────────────────────────────────────────────────

/** Single-letter category. */
public enum Cat {
    F,
    T,
    U,
    X;

    private static final EnumEntries<Cat> entries = EnumEntriesKt.enumEntries(values());
}
