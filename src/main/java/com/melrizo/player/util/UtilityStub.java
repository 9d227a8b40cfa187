/*
 * Declares an empty abstract class with no members and no behaviour.
 */
package com.melrizo.player.util;

public abstract class UtilityStub {
}
