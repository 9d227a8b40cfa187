/*
 * Defines four severity levels, each with a numeric severity spaced four apart (5, 9, 13, 17) and
 * a one-letter symbol. At class initialization byChar is built to map each symbol back to its
 * level.
 */
package com.melrizo.optlog;

import kotlin.collections.CollectionsKt;

import kotlin.enums.EnumEntries;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntriesKt;

/** Log severity level with a numeric severity and a one-letter symbol. */
public enum Level {
    DEBUG(5, 'D'),
    NOTICE(9, 'N'),
    WARN(13, 'W'),
    ERROR(17, 'E');

    private static final EnumEntries<Level> entries = EnumEntriesKt.enumEntries(values());

    public static final Companion Companion = new Companion(null);

    private final int severity;
    private final char symbol;

    Level(int severity, char symbol) {
        this.severity = severity;
        this.symbol = symbol;
    }

    public static EnumEntries<Level> getEntries() {
        return entries;
    }

    public final int getSeverity() {
        return severity;
    }

    public final char getSymbol() {
        return symbol;
    }

    /**
     * Declared after entries, so the static block below can iterate the entries, which are already
     * set.
     */
    private static final Map<Character, Level> byChar;

    static {
        Iterable<Level> levels = Level.getEntries();
        // Four entries give a mapCapacity of 6, which is raised to the floor of 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(levels, 10)), 16);
        LinkedHashMap<Character, Level> map = new LinkedHashMap<>(capacity);

        for (Level element : levels) {
            Level it = element;
            Object value = it.symbol;
            // A repeated symbol would replace the earlier level; the symbols D, N, W and E are
            // distinct, and LinkedHashMap keeps declaration order.
            map.put((Character) value, element);
        }

        byChar = map;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
