package com.melrizo.player.vo;

import java.util.List;

/**
 * The MDM "rs232" command: the port settings and the items to send.
 */
public class CommandExecutionRs232 {
    public ComConnection externalCom;
    public List<ComItem> data;
}
