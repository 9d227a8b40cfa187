package com.melrizo.player.vo;

public class CommandExecutionRs232 {
}
