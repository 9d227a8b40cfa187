package com.melrizo.player.vo;

import java.io.Serializable;

/**
 * A time window, ISO dates.
 */
public class Range implements Serializable {
    public String startDate;
    public String endDate;
}
