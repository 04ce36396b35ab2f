/*
 * Parcelable contract for a sleep window: an enabled flag plus start and end hour and minute
 * values, each with its own getter and setter.
 */
package com.sysanex.sdk.time;

import android.os.Parcelable;

public interface SleepTime extends Parcelable {
    void setIsEnabled(boolean isEnabled);

    void setStartTimeHour(int startTimeHour);

    void setStartTimeMinute(int startTimeMinute);

    void setEndTimeHour(int endTimeHour);

    void setEndTimeMinute(int endTimeMinute);

    boolean isEnabled();

    int getStartTimeHour();

    int getStartTimeMinute();

    int getEndTimeHour();

    int getEndTimeMinute();
}
