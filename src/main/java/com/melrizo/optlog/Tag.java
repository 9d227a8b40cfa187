/*
 * Names the subsystem tags, each with a short lowercase label that is checked against a length
 * limit when the enum loads.
 */
package com.melrizo.optlog;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

/** Subsystem tag; labels are at most 23 characters long. */
public enum Tag {
    BOOT("boot"),
    PROC("proc"),
    RES("res"),
    CFG("cfg"),
    ASSIGN("assign"),
    SCHED("sched"),
    PB("pb"),
    DL("dl"),
    WEB("web"),
    AUD("aud"),
    DISP("disp"),
    NET("net"),
    MDM("mdm"),
    RING("ring"),
    PERIPH("periph");

    private static final EnumEntries<Tag> entries = EnumEntriesKt.enumEntries(values());

    private final String label;

    Tag(String label) {
        // Runs during enum class initialization, so an over-long label makes the whole class fail
        // to load rather than just one constant.
        if (label.length() > 23) {
            throw new IllegalArgumentException("tag '" + label + "' exceeds 23 chars");
        }
        this.label = label;
    }
}
