/*
 * Adds playback navigation calls to BaseView: two-flag setup, index selection, stepping and reset.
 */
package com.melrizo.player.view.base;

public interface PlaybackController extends BaseView {
    void setPlaybackFlags(boolean flag1, boolean flag2);

    boolean selectIndex(int i);

    boolean moveByStep(boolean flag1, boolean flag2);

    void reset();
}
