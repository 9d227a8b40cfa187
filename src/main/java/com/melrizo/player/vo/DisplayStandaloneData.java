package com.melrizo.player.vo;

public class DisplayStandaloneData {
}
