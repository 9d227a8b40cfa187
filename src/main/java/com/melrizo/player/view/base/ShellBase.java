package com.melrizo.player.view.base;

public abstract class ShellBase {

}
