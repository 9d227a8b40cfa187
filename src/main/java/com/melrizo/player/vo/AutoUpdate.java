package com.melrizo.player.vo;

/**
 * Auto-update schedule. type 0: every everyHour hours; 1: every day at everydayHour:everydayMinute;
 * 2: off.
 */
public class AutoUpdate {
    public int type;
    public int everyHour;
    public int everydayHour;
    public int everydayMinute;

    public AutoUpdate(int type, int everyHour, int everydayHour, int everydayMinute) {
        this.type = type;
        this.everyHour = everyHour;
        this.everydayHour = everydayHour;
        this.everydayMinute = everydayMinute;
    }

    public static AutoUpdate autoUpdateEvery() {
        return new AutoUpdate(0, 1, 3, 0);
    }

    public static AutoUpdate autoUpdateEveryDay() {
        return new AutoUpdate(1, 1, 3, 0);
    }

    public static AutoUpdate autoUpdateOff() {
        return new AutoUpdate(2, 1, 3, 0);
    }

    public static AutoUpdate autoUpdateDefault() {
        return autoUpdateEvery();
    }

    public boolean isOff() {
        return type == 2;
    }
}
