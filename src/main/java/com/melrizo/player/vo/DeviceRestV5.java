package com.melrizo.player.vo;

/**
 * The device as the v5 api answers it.
 */
public class DeviceRestV5 extends DeviceRest {
}
