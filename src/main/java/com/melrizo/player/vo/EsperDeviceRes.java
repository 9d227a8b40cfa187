package com.melrizo.player.vo;

public class EsperDeviceRes extends DeviceRest {
}
