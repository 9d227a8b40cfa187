package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * The serial ports a device drives, and the display's power commands sent over them.
 */
public class ComData implements Serializable {
    public List<ComConnection> connections;
    public String powerOnCommand;
    public String powerOffCommand;
}
