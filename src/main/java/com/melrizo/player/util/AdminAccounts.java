package com.melrizo.player.util;

import java.util.Collections;
import java.util.Set;

/**
 * Accounts that may open the admin screens on any device. None is known here.
 */
public class AdminAccounts {
    public static final Set<String> accountIds = Collections.emptySet();
}
