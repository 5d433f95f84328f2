package com.obsatec.streaming.model.converter;

import com.obsatec.streaming.model.VmxProgramEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One day of guide data: the events of each channel, by channel id, clipped to the day. The update
 * flag is set while the day holds data the guide has not shown yet.
 */
public class GuideDay {
    private final long dayStart;
    private final boolean today;
    private final LinkedHashMap<Long, ArrayList<VmxProgramEvent>> data;
    private boolean update = true;

    public GuideDay(long dayStart, boolean today, LinkedHashMap<Long, ArrayList<VmxProgramEvent>> data) {
        this.dayStart = dayStart;
        this.today = today;
        this.data = data;
    }

    public long getDayStart() {
        return dayStart;
    }

    public boolean isToday() {
        return today;
    }

    public LinkedHashMap<Long, ArrayList<VmxProgramEvent>> getData() {
        return data;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
