package com.melrizo.player.vo;

public class FlashDataX96 {
}
