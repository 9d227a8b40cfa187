package com.melrizo.player.vo;

public class OptiSoundV2Playlist {
}
