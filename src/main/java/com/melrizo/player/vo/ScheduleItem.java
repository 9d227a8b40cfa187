package com.melrizo.player.vo;

import com.melrizo.player.util.DateUtils;

import java.io.Serializable;

/**
 * One window of a schedule: what plays (or which settings apply) during its range.
 */
public class ScheduleItem implements Serializable {
    public String _id;
    public String type;
    public String assetId;
    public String playlistId;
    public String repeat;
    public Range range;
    public ScheduleFeature feature;

    public long getStartDate() {
        return range != null ? DateUtils.parseIsoLocal(range.startDate) : 0L;
    }

    public long getEndDate() {
        return range != null ? DateUtils.parseIsoLocal(range.endDate) : 0L;
    }
}
