package com.melrizo.player.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The display settings to apply over HDMI-CEC or RS-232: volume, mute, brightness, power and COM
 * commands.
 */
public class CecFeature {
    public boolean externalCom;
    public int volume;
    /** Percent, 0..100. */
    public int brightness;
    public boolean isMute;
    public boolean powerEnable;
    public boolean powerOff;
    public long powerOffMs;
    public List<String> comCommands;

    public CecFeature(boolean externalCom, int volume, int brightness, boolean isMute) {
        this.externalCom = externalCom;
        this.volume = volume;
        this.brightness = brightness;
        this.isMute = isMute;
    }

    public void enablePowerOn() {
        powerEnable = true;
        powerOff = false;
    }

    public void enablePowerOff(long ms) {
        powerEnable = true;
        powerOff = true;
        powerOffMs = ms;
    }

    public void addComCommands(List<String> commands) {
        if (commands == null) return;
        if (comCommands == null) comCommands = new ArrayList<>();
        comCommands.addAll(commands);
    }

    /** Brightness as a 0..1 fraction. */
    public float getBrightness() {
        return brightness / 100f;
    }

    public boolean isPowerChange(CecFeature old) {
        return powerEnable != old.powerEnable || powerOff != old.powerOff;
    }

    public boolean isVolumeChange(CecFeature old) {
        return volume != old.volume || isMute != old.isMute;
    }

    public boolean isBrightnessChange(CecFeature old) {
        return brightness != old.brightness;
    }

    public boolean isComCommandChange(CecFeature old) {
        return !Objects.equals(comCommands, old.comCommands);
    }
}
