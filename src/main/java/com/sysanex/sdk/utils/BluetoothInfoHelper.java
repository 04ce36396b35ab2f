/*
 * Collects selected GATT characteristics from a list of services into one UUID-keyed map. It
 * decodes the values those characteristic objects currently hold into battery level, transmit
 * power, advertising interval, time, sleep window and LED mode. It issues no reads itself, so
 * results reflect whatever values were loaded into the characteristics elsewhere.
 * cacheBluetoothCharacteristic must run first; until then every getter takes its not-found branch.
 */
package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.time.TimeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BluetoothInfoHelper {
    private final String LOG_TAG = "BluetoothInfoHelper";
    /**
     * Keys are characteristic UUIDs. Some keys are stored even when the service lacks that
     * characteristic, so a key can be present with a null value; getters for those keys test get()
     * != null rather than containsKey.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap = new HashMap<>();
    private PeripheralAccessListener accessListener;

    public BluetoothInfoHelper() {
    }

    public BluetoothInfoHelper(PeripheralAccessListener listener) {
        this.accessListener = listener;
    }

    public void setOnWriteListener(PeripheralAccessListener accessListener) {
        this.accessListener = accessListener;
    }

    /**
     * Only the service matching IBEACON_SERVICE_UUID and the GAP primary service contribute.
     * Repeated calls overwrite same-key entries but never remove earlier ones.
     */
    public void cacheBluetoothCharacteristic(List<BluetoothGattService> serviceList) {
        for(BluetoothGattService service : serviceList) {
            if(BluetoothUuid.IBEACON_SERVICE_UUID.equals(service.getUuid())) {
                // UUID1, UUID2, major, minor, TX power, measured power, password and interval are
                // stored unconditionally, so any of them can map to null when the service lacks
                // it.
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_UUID1_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_UUID2_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MAJOR_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MINOR_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MINOR_UUID));
                // Battery, current time, sleep time and LED mode are stored only when present, so
                // containsKey on these keys implies a non-null characteristic.
                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_BATTERY_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_BATTERY_UUID,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_BATTERY_UUID));
                }
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_TXPOWER_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MPOWER_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_MPOWER_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_PASS_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_ADVINT_UUID,
                        service.getCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID));

                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_CURRENT_TIME,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME));
                }

                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_SLEEP_TIME,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME));
                }
                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_LED_MODE,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE));
                }
            } else if(BluetoothUuid.GAP_PRIMARY_SERVICE_UUID.equals(service.getUuid())) {
                if (service.getCharacteristic(BluetoothUuid.GAP_DEVICE_NAME_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.GAP_DEVICE_NAME_UUID,
                            service.getCharacteristic(BluetoothUuid.GAP_DEVICE_NAME_UUID));
                }
            }
        }
    }

    /**
     * Returns false both when the key was never cached and when it was cached with a null
     * characteristic.
     */
    public boolean hasCharacteristic(UUID charUUID) {
        return this.characteristicsMap.get(charUUID) != null;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID charUUID) {
        return this.characteristicsMap.get(charUUID);
    }

    /**
     * Returns -1 if the battery characteristic is absent or Utils.toString yields null for its
     * value. Otherwise it returns the first byte read as unsigned, e.g. 0x64 gives 100.
     */
    public Integer getBatteryPercent() {
        Log.d(LOG_TAG, "getBatteryPercent() is called...");
        BluetoothGattCharacteristic bc = this.characteristicsMap.
                get(BluetoothUuid.IBEACON_SET_BATTERY_UUID);
        if(bc == null) {
            return -1;
        }

        String s = Utils.toString(bc.getValue());
        if(s == null) {
            return -1;
        }

        Log.d(LOG_TAG, "getBatteryPercent() : batt:" + s);

        if(characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_BATTERY_UUID)) {
            return getUnsignedByte(
                    characteristicsMap.get(BluetoothUuid.IBEACON_SET_BATTERY_UUID).getValue());
        }
        return null;
    }

    /**
     * Returns the raw first byte, signed, e.g. 0xC5 gives -59; returns null when not cached.
     */
    protected Byte getMeasuredPower() {
        if(characteristicsMap.get(BluetoothUuid.IBEACON_SET_MPOWER_UUID) != null) {
            return characteristicsMap
                    .get(BluetoothUuid.IBEACON_SET_MPOWER_UUID).getValue()[0];
        }
        return null;

    }

    /**
     * Reads the first byte as unsigned 0 to 255; with signedFormat it is passed through
     * Utils.convertInto8Bit2sComplement. Returns 0 when not cached, the same result a stored zero
     * byte gives.
     */
    public int getTxPower(boolean signedFormat) {
        Log.d(LOG_TAG, "getTxPower() is called...");
        if(characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID) != null) {
            int txPower = getUnsignedByte(
                    characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID).getValue());

            if (signedFormat) {
                txPower = Utils.convertInto8Bit2sComplement(txPower);
            }

            Log.d(LOG_TAG, "getTxPower() : txPower : " + txPower);
            return txPower;
        } else {
            return 0;
        }
    }

    /**
     * Returns 0.0f when not cached. Both branches read the first byte as unsigned; the direct
     * branch divides by ten, e.g. 0x32 (50) gives 5.0f, while the other hands the byte to
     * TimeIntervalConverter as an index.
     */
    public float getAdvertisingIntervalInHz(boolean isDirectHzValue) {
        Log.d(LOG_TAG, "getAdvertisingIntervalInHz() is called...");
        if(characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID) == null) {
            return 0.0f;
        }

        if(isDirectHzValue) {     // value holds tenths of Hz
            return getUnsignedByte(
                    characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID)
                            .getValue()) / 10.0f;
        } else {        // value is an index into the interval table
            int value = getUnsignedByte(
                    characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID)
                            .getValue());
            Log.d(LOG_TAG, "Gatt BLE Advertising:" + value);
            return TimeIntervalConverter.convertIndexToTimeInterval(value);
        }
    }

    /**
     * Returns null when the current-time characteristic is not cached or isLB3000Compatible is
     * false. Otherwise TimeFactory parses the value, which also gives null unless it holds exactly
     * two bytes.
     */
    public Time getCurrentTime(boolean isLB3000Compatible) {
        Log.d(LOG_TAG, "getCurrentTime() : isLB3000Compatible : " + isLB3000Compatible);

        if(!characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_CURRENT_TIME)
                || !isLB3000Compatible) {
            return null;
        }
        return TimeFactory.getTime(
                characteristicsMap.get(BluetoothUuid.IBEACON_SET_CURRENT_TIME).getValue());
    }

    /**
     * Same gating as getCurrentTime; the value must be exactly five bytes to parse, or the result
     * is null.
     */
    public SleepTime getSleepTime(boolean isLB3000Compatible) {
        Log.d(LOG_TAG, "getSleepTime() : isLB3000Compatible : " + isLB3000Compatible);

        if(!characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_SLEEP_TIME)
                || !isLB3000Compatible) {
            return null;
        }
        return TimeFactory.getSleepTime(
                characteristicsMap.get(BluetoothUuid.IBEACON_SET_SLEEP_TIME).getValue());
    }

    /**
     * Returns -1 unless the LED characteristic is cached and deviceModel equals the single
     * accepted model string, ignoring case. The first byte is returned signed, so 0xFF also comes
     * back as -1.
     */
    public int getLEDMode(String deviceModel) {
        Log.d(LOG_TAG, "getLEDMode() : ");

        if (!characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_LED_MODE)
                || deviceModel == null
                || !deviceModel.equalsIgnoreCase("LB2050")) {
            return -1;
        }
        return characteristicsMap.get(BluetoothUuid.IBEACON_SET_LED_MODE).getValue()[0];
    }

    /**
     * Returns the array from getValue() as it comes, or null when the password characteristic is
     * not cached.
     */
    protected byte[] getPassword() {
        if (characteristicsMap.get(BluetoothUuid.IBEACON_SET_PASS_UUID) != null) {
            return characteristicsMap
                    .get(BluetoothUuid.IBEACON_SET_PASS_UUID).getValue();
        }
        return null;
    }

    /**
     * Copies the map values into a new list and strips every null, which the unconditional stores
     * in cacheBluetoothCharacteristic can leave behind.
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        List<BluetoothGattCharacteristic> characteristics =
                new ArrayList<BluetoothGattCharacteristic>(this.characteristicsMap.values());
        characteristics.removeAll(Collections.singleton(null));
        return characteristics;
    }

    private static int getUnsignedByte(byte[] bytes) {
        return unsignedByteToInt(bytes[0]);
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give (0x12 << 8) + 0x34 = 4660.
     */
    private static int getUnsignedInt16(byte[] bytes) {
        return unsignedByteToInt(bytes[0]) +
                (unsignedByteToInt(bytes[1]) << 8);
    }

    /**
     * Masking undoes sign extension, e.g. (byte) 0xC8, which is -56, becomes 200.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * Write result codes; each value is distinct, and 0x02 is not assigned here.
     */
    public static final int WRITE_CALLBACK_ON_SUCCESS  = 0x00;
    public static final int WRITE_CALLBACK_ON_ERROR    = 0x01;
    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_SUCCESS  = 0x03;
    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_ERROR    = 0x04;
    public static final int WRITE_CALLBACK_ON_PASSWORD_SUCCESS      = 0x05;
    public static final int WRITE_CALLBACK_ON_PASSWORD_CHANGE_ERROR = 0x06;

}
