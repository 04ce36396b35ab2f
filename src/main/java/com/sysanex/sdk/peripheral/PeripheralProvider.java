/*
 * Single-method interface for anything that can return its Peripheral.
 */
package com.sysanex.sdk.peripheral;

public interface PeripheralProvider {
    Peripheral getPeripheral();
}
