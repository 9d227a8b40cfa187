package com.melrizo.player.vo;

public class DeviceRestV5 {
}
