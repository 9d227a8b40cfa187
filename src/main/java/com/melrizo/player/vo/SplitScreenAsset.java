package com.melrizo.player.vo;

public class SplitScreenAsset extends PlayerData {
}
