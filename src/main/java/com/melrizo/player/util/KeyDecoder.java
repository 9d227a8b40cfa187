package com.melrizo.player.util;

/**
 * The native library's key strings are used as it gives them; nothing is decoded here.
 */
public class KeyDecoder {
    public static String decode(String key) {
        return key;
    }
}
