/*
 * Mutable Parcelable holder for a sleep window, built from five fields, from a Parcel through
 * CREATOR, or from a five-byte characteristic value through createSleepTime. Parceling writes the
 * flag as an int 1 or 0 and then the four ints. readFromParcel consumes them in that same order,
 * so the two methods must change together. No range checks are done on hours or minutes anywhere.
 */
package com.sysanex.sdk.time;

import android.os.Parcel;
import android.os.Parcelable;

public class SleepTimeImpl implements SleepTime {
    private static final String TAG = "SleepTimeImpl";

    /**
     * The Android framework uses this to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, which reads the fields in writeToParcel order.
     */
    public static final Parcelable.Creator<SleepTimeImpl> CREATOR =
            new Parcelable.Creator<SleepTimeImpl>() {

                @Override
                public SleepTimeImpl createFromParcel(Parcel source) {
                    return new SleepTimeImpl(source);
                }

                @Override
                public SleepTimeImpl[] newArray(int size) {
                    return new SleepTimeImpl[size];
                }

            };

    boolean isEnabled;
    int startTimeHour;
    int startTimeMinute;
    int endTimeHour;
    int endTimeMinute;

    /**
     * Leaves every field at its Java default: disabled and all times zero.
     */
    public SleepTimeImpl() { }

    public SleepTimeImpl(boolean isEnabled, int startTimeHour, int startTimeMinute, int endTimeHour, int endTimeMinute) {
        this.isEnabled = isEnabled;
        this.startTimeHour = startTimeHour;
        this.startTimeMinute = startTimeMinute;
        this.endTimeHour = endTimeHour;
        this.endTimeMinute = endTimeMinute;
    }

    public SleepTimeImpl(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public String toString() {
        return "[isEnabled : " + isEnabled + ", startTimeHour : " + startTimeHour +
                ", startTimeMinute : " + startTimeMinute + ", endTimeHour : " + endTimeHour +
                ", endTimeMinute : " + endTimeMinute + "]";
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public int getStartTimeHour() {
        return startTimeHour;
    }

    @Override
    public void setStartTimeHour(int startTimeHour) {
        this.startTimeHour = startTimeHour;
    }

    @Override
    public int getStartTimeMinute() {
        return startTimeMinute;
    }

    @Override
    public void setStartTimeMinute(int startTimeMinute) {
        this.startTimeMinute = startTimeMinute;
    }

    @Override
    public int getEndTimeHour() {
        return endTimeHour;
    }

    @Override
    public void setEndTimeHour(int endTimeHour) {
        this.endTimeHour = endTimeHour;
    }

    @Override
    public int getEndTimeMinute() {
        return endTimeMinute;
    }

    @Override
    public void setEndTimeMinute(int endTimeMinute) {
        this.endTimeMinute = endTimeMinute;
    }

    /**
     * Returns null unless the array has exactly five bytes; a null array throws
     * NullPointerException at the length check. A nonzero byte 0 means enabled, and bytes 1 to 4
     * are start hour, start minute, end hour and end minute, e.g. {1, 22, 30, 6, 0} gives enabled,
     * 22:30 to 6:00.
     */
    public static SleepTime createSleepTime(byte[] characteristicValue) {
        if (characteristicValue.length != 5)
            return null;

        SleepTime sleepTime = new SleepTimeImpl();
        sleepTime.setIsEnabled(characteristicValue[0] != 0x00);
        // The cast sign-extends, so a byte of 0x80 or above becomes negative, e.g. 0xFF gives -1.
        sleepTime.setStartTimeHour((int) characteristicValue[1]);
        sleepTime.setStartTimeMinute((int) characteristicValue[2]);
        sleepTime.setEndTimeHour((int) characteristicValue[3]);
        sleepTime.setEndTimeMinute((int) characteristicValue[4]);
        return sleepTime;
    }

    protected void readFromParcel(Parcel source) {
        // Any int other than 1 reads as disabled, which matches the 1 or 0 written by
        // writeToParcel.
        this.isEnabled = source.readInt() == 1 ? true : false;
        this.startTimeHour = source.readInt();
        this.startTimeMinute = source.readInt();
        this.endTimeHour = source.readInt();
        this.endTimeMinute = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeInt(this.startTimeHour);
        dest.writeInt(this.startTimeMinute);
        dest.writeInt(this.endTimeHour);
        dest.writeInt(this.endTimeMinute);
    }
}
