package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Settings a schedule window applies; each group only when its isEnable flag is set.
 */
public class ScheduleFeature implements Serializable {
    public boolean isEnableVolume;
    public int volume;
    public boolean isEnableBrightness;
    public int brightness;
    public boolean isEnableMute;
    public boolean isMute;
    public boolean isEnablePowerOff;
    public boolean powerOff;
    /** on | off | cec-on | cec-off | rs232-on | rs232-off */
    public String power;
    public boolean hdmiLock;
    public boolean isEnableComCommands;
    public List<String> comCommands;
}
