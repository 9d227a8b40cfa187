package com.melrizo.player.vo;

public class DisplayData extends PlayerData {
}
