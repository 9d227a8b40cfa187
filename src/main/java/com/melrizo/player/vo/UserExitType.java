package com.melrizo.player.vo;

/**
 * How the player was left. Starting another app (START_3RD_PARTY) is not the user leaving.
 */
public enum UserExitType {
    NONE,
    BACK_PRESSED,
    EXIT_PRESSED,
    LEAVE_HINT,
    START_3RD_PARTY;

    public boolean isUserExit() {
        return this == BACK_PRESSED || this == EXIT_PRESSED || this == LEAVE_HINT;
    }
}
