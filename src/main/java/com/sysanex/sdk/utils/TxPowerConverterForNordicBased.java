package com.sysanex.sdk.utils;

/**
 * Tx power levels in dBm of Nordic-based models; the device takes the level itself.
 */
public class TxPowerConverterForNordicBased {
    public static int[] TXPOWER_ARRAY = {-40, -20, -16, -12, -8, -4, 0, 4};
}
