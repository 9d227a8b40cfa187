/*
 * Declares an empty abstract class with no members, state or behavior of its own.
 */
package com.melrizo.player.view.base;

public abstract class NoOpBase {

}
