/*
 * UUID constants, each parsed by UUID.fromString once when the class initialises, so a malformed
 * string would break every use of the class. UUID compares by value, so equals against the UUID of
 * a discovered service, characteristic or descriptor matches these constants.
 */
package com.sysanex.sdk;

import java.util.UUID;

/**
 * GATT UUIDs: standard Bluetooth SIG ones, and the beacon's own service and characteristics.
 */
public class BluetoothUuid {
    /**
     * The standard 16-bit UUIDs here all use the Bluetooth base UUID,
     * 0000xxxx-0000-1000-8000-00805f9b34fb, and differ only in the xxxx digits.
     */
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID GAP_PRIMARY_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID GAP_DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * The two revision constants have no DEVINFO_ prefix but are grouped with this service here.
     */
    public static final UUID DEVINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVINFO_MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVINFO_MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * The beacon's own 128-bit base: this service and every characteristic below differ only in
     * the last four digits of the first group, 0000 for the service and 0001 to 000c for the
     * characteristics in the order listed.
     */
    public static final UUID IBEACON_SERVICE_UUID = UUID.fromString("5e4a0000-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_UUID1_UUID = UUID.fromString("5e4a0001-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_UUID2_UUID = UUID.fromString("5e4a0002-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_MAJOR_UUID = UUID.fromString("5e4a0003-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_MINOR_UUID = UUID.fromString("5e4a0004-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_BATTERY_UUID = UUID.fromString("5e4a0005-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_TXPOWER_UUID = UUID.fromString("5e4a0006-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_MPOWER_UUID = UUID.fromString("5e4a0007-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_PASS_UUID = UUID.fromString("5e4a0008-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_ADVINT_UUID = UUID.fromString("5e4a0009-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    /**
     * Like the two below, this constant has no _UUID suffix but is built from the same base as the
     * others.
     */
    public static final UUID IBEACON_SET_CURRENT_TIME = UUID.fromString("5e4a000a-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_SLEEP_TIME = UUID.fromString("5e4a000b-7b1c-4d2e-9f3a-1c6b8d0e2f40");
    public static final UUID IBEACON_SET_LED_MODE = UUID.fromString("5e4a000c-7b1c-4d2e-9f3a-1c6b8d0e2f40");
}
