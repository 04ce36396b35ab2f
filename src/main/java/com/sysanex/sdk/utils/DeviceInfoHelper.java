/*
 * Caches device-information characteristics (model number, hardware and firmware revisions,
 * manufacturer name) from a service list and turns their current values into strings. It also
 * offers a static, case-insensitive check of a model name against MODEL_NAME_NORDIC_BASED.
 * cacheBTGattCharacteristic must run before the getters, which otherwise return null.
 */
package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceInfoHelper {
    /**
     * isNordicModel reads whatever this array holds at call time and matches its entries ignoring
     * case.
     */
    public static String [] MODEL_NAME_NORDIC_BASED = {"LB3000", "LB2030C", "LB2050"};

    private final String LOG_TAG = "DeviceInfoHelper";
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap
            = new HashMap();

    public DeviceInfoHelper() {
    }

    /**
     * Only the service matching DEVINFO_SERVICE_UUID is used. Hardware and firmware revisions are
     * stored unconditionally and may map to null, while model number and manufacturer name are
     * stored only when present.
     */
    public void cacheBTGattCharacteristic(List<BluetoothGattService> serviceList) {
        for(BluetoothGattService service : serviceList) {
            if(BluetoothUuid.DEVINFO_SERVICE_UUID.equals(service.getUuid())) {
                if (service.getCharacteristic(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID,
                            service.getCharacteristic(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID));
                }
                characteristicsMap.put(BluetoothUuid.HARDWARE_REVISION_UUID,
                        service.getCharacteristic(BluetoothUuid.HARDWARE_REVISION_UUID));
                characteristicsMap.put(BluetoothUuid.FIRMWARE_REVISION_UUID,
                        service.getCharacteristic(BluetoothUuid.FIRMWARE_REVISION_UUID));

                if (service.getCharacteristic(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID,
                            service.getCharacteristic(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID));
                }
            }
        }
    }

    /**
     * The get() != null check matters because this key may hold a null value. The bytes become a
     * String in the platform default charset.
     */
    public String getFirmwareVersion() {
        Log.d(LOG_TAG, "getFirmwareVersion() is called...");

        if(this.characteristicsMap.get(BluetoothUuid.FIRMWARE_REVISION_UUID) != null) {
            return new String(this.characteristicsMap.
                    get(BluetoothUuid.FIRMWARE_REVISION_UUID).getValue());
        }
        return null;
    }

    public String getHardwareVersion() {
        Log.d(LOG_TAG, "getHardwareVersion() is called...");

        if(this.characteristicsMap.get(BluetoothUuid.HARDWARE_REVISION_UUID) != null) {
            return new String(this.characteristicsMap
                    .get(BluetoothUuid.HARDWARE_REVISION_UUID).getValue());
        }
        return null;
    }

    /**
     * containsKey is enough here, since the model number is stored only when non-null.
     */
    public String getDeviceModelNumber() {
        Log.d(LOG_TAG, "getDeviceModelNumber() is called...");

        if(this.characteristicsMap.containsKey(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID)) {
            return new String(this.characteristicsMap
                    .get(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID).getValue());
        }
        return null;
    }

    /**
     * Removes from the copied list the nulls that unconditional stores can leave.
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        List characteristics = new ArrayList(this.characteristicsMap.values());
        characteristics.removeAll(Collections.singleton(null));
        return characteristics;
    }

    /**
     * Returns false for null. Otherwise it returns true if any entry matches ignoring case, e.g.
     * the lower-case spelling of an entry matches it.
     */
    public static boolean isNordicModel(String modelName) {
        if (modelName == null) {
            return false;
        }

        for (String model : MODEL_NAME_NORDIC_BASED)
        {
            if (modelName.equalsIgnoreCase(model)) {
                return true;
            }
        }
        return  false;
    }
}
