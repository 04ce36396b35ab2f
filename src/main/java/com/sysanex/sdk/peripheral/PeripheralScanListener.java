/*
 * Scan callback that receives the Central that scanned, along with each Peripheral it found.
 */
package com.sysanex.sdk.peripheral;

import com.sysanex.sdk.central.Central;

public interface PeripheralScanListener {
    void onPeripheralScan(Central central, Peripheral peripheral);
}
