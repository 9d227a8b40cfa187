package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * One text to send over a serial port.
 */
public class ComItem implements Serializable {
    public String value;
    public String encoding;
    public String eol;
}
