package com.sysanex.sdk.utils;

/**
 * Advertising intervals in Hz of Nordic-based models; the device takes tenths of Hz.
 */
public class TimeIntervalConverterForNordicBased {
    public static float[] INTERVAL_ARRAY = {0.5f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f};
}
