package com.sysanex.sdk.utils;

/**
 * Tx power levels in dBm of non-Nordic models; the device takes the level's index.
 */
public class TxPowerConverter {
    public static int[] TXPOWER_ARRAY = {-30, -20, -18, -16, -14, -12, -10, -8, -6, -4, -2, 0, 1, 2, 3, 4};

    /**
     * -1 when the level is not in the table.
     */
    public static int convertTxPowerToIndex(int txPower) {
        for (int i = 0; i < TXPOWER_ARRAY.length; i++) {
            if (TXPOWER_ARRAY[i] == txPower) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when the index is outside the table.
     */
    public static int convertIndexToTxPower(int index) {
        if (index < 0 || index >= TXPOWER_ARRAY.length) {
            return -1;
        }
        return TXPOWER_ARRAY[index];
    }
}
