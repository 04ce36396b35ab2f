/*
 * Turns raw characteristic bytes into Time or SleepTime through the implementations' parsers,
 * which return null on a wrong length.
 */
package com.sysanex.sdk.time;

public class TimeFactory {
    public static Time getTime(byte[] characteristicValue) {
        return TimeImpl.createTime(characteristicValue);
    }

    public static SleepTime getSleepTime(byte[] characteristicValue) {
        return SleepTimeImpl.createSleepTime(characteristicValue);
    }
}
