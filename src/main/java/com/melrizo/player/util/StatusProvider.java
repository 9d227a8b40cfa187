package com.melrizo.player.util;

import Y5.l_2;

/**
 * A source of status that callers can ask to refresh.
 */
public interface StatusProvider {

    l_2 getStatus();
    void refresh();
}
