/*
 * Contract for the BLE central: scan results go to the PeripheralScanListener set here, each
 * connect or connectWithDelay call names its own OnConnectListener, and getBluetoothGattWriter and
 * isConnected expose the current connection, which disconnect and disconnectWithDelay end.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;

/**
 * The BLE central: scans for peripherals and connects to one at a time.
 */
public interface Central {
    void setPeripheralScanListener(PeripheralScanListener peripheralScanListener);

    void startScanning();

    void startScanning(boolean forceBTOn);

    void stopScanning();

    void close();

    boolean connect(Peripheral peripheral, OnConnectListener connectListener);

    void disconnect();

    boolean connectWithDelay(Peripheral peripheral, OnConnectListener connectListener);

    void disconnectWithDelay();

    BluetoothGattWriter getBluetoothGattWriter();

    boolean isConnected();

    Peripheral getPeripheral(String address);
}
