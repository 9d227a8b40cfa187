package com.melrizo.player.vo;

/**
 * Standalone playback of the files on attached storage.
 */
public class DisplayStandaloneData extends PlayerData {
}
