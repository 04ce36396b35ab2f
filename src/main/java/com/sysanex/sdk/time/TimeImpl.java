/*
 * Mutable Parcelable hour and minute pair, built from two ints, from a Parcel, or from a two-byte
 * characteristic value through createTime. writeToParcel and readFromParcel must keep the same
 * hour-then-minute order.
 */
package com.sysanex.sdk.time;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeImpl implements Time {
    private static final String TAG = "TimeImpl";

    public static final Creator<TimeImpl> CREATOR = new Creator<TimeImpl>() {
        @Override
        public TimeImpl createFromParcel(Parcel source) {
            return new TimeImpl(source);
        }

        @Override
        public TimeImpl[] newArray(int size) {
            return new TimeImpl[size];
        }
    };

    int hour;
    int minute;

    public TimeImpl() { }

    public TimeImpl(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public TimeImpl(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public String toString() {
        return "[hour : " + hour + ", minute : " + minute + "]";
    }

    @Override
    public int getHour() {
        return hour;
    }

    @Override
    public void setHour(int hour) {
        this.hour = hour;
    }

    @Override
    public int getMinute() {
        return minute;
    }

    @Override
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Returns null unless exactly two bytes are given. Byte 0 becomes the hour and byte 1 the
     * minute, e.g. {9, 45} gives 9:45. The implicit widening is signed, so 0xFF gives -1.
     */
    public static Time createTime(byte[] characteristicValue) {
        if(characteristicValue.length != 2)
            return null;

        Time time = new TimeImpl();
        time.setHour(characteristicValue[0]);
        time.setMinute(characteristicValue[1]);
        return time;
    }

    /**
     * Reads hour then minute, the order in which writeToParcel writes them.
     */
    protected void readFromParcel(Parcel source) {
        this.hour = source.readInt();
        this.minute = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
    }
}
