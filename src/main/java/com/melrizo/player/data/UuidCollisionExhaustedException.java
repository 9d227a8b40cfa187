package com.melrizo.player.data;

/**
 * Registration kept meeting a UUID that another device already holds, and the regenerations are
 * used up.
 */
public class UuidCollisionExhaustedException extends Exception {
    public final String uuid;
    public final String foreignId;

    public UuidCollisionExhaustedException(String uuid, String foreignId) {
        super("UUID collision persists after regeneration");
        this.uuid = uuid;
        this.foreignId = foreignId;
    }
}
