package com.melrizo.player.vo;

/**
 * How the player was left; NONE means it was not left.
 */
public enum UserExitType {
    NONE,
    BACK_PRESSED,
    EXIT_PRESSED,
    LEAVE_HINT,
    START_3RD_PARTY;

    public boolean isUserExit() {
        return this != NONE;
    }
}
