package com.sysanex.sdk.utils;

/**
 * Advertising intervals in Hz of non-Nordic models; the device takes the interval's index.
 */
public class TimeIntervalConverter {
    public static float[] INTERVAL_ARRAY = {1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f};

    /**
     * -1 when the interval is not in the table.
     */
    public static int convertTimeIntervalToIndex(float interval) {
        for (int i = 0; i < INTERVAL_ARRAY.length; i++) {
            if (INTERVAL_ARRAY[i] == interval) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 when the index is outside the table.
     */
    public static float convertIndexToTimeInterval(int index) {
        if (index < 0 || index >= INTERVAL_ARRAY.length) {
            return 0.0f;
        }
        return INTERVAL_ARRAY[index];
    }
}
