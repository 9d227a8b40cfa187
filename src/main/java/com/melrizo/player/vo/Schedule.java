package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

public class Schedule implements Serializable {
    public String scheduleId;
    public List<ScheduleItem> scheduleItems;
    public ScheduleItem current;
}
