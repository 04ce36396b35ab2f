/*
 * Manages one GATT connection from an Android central to a beacon peripheral. It connects,
 * discovers services and reads a queue of characteristics one at a time, then decides whether
 * authentication is needed and reports to an OnConnectListener. After that, each write or read
 * method starts one GATT operation, and the matching handler in bluetoothGattCallback updates the
 * Peripheral model and reports to the PeripheralAccessListener. The CentralStateProvider's current
 * state, shared by both sides, picks the outcome: a single change goes back to the authenticated
 * state and calls the listener, while a multiple change records a fail flag and releases a
 * semaphore. A 30-second timer closes the link if the characteristic reads never finish, and
 * disconnect() asks the device to remove its bond, closes the GATT client, unregisters receivers
 * and drops the listeners.
 */
package com.sysanex.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;
import com.sysanex.sdk.peripheral.MultipleChangeBinarySemaphore;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.peripheral.PeripheralProvider;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;

/**
 * The constructor hands this object to BluetoothGattWriter as its PeripheralProvider,
 * CentralStateProviderGetter and MultipleChangeBinarySemaphore, so the writer reaches the
 * peripheral, the shared state and the semaphore through it.
 */
public class BLEConnection implements CentralStateProviderGetter, MultipleChangeBinarySemaphore, PeripheralProvider {
    private final String LOG_TAG = "BLEConnection";
    /**
     * Largest chunk, in bytes, written to the device-name characteristic in one write;
     * getDataToBeSent sends longer names in pieces of this size.
     */
    private final int BLE_MAX_PAYLOAD_SIZE = 20;
    private final int BLE_REAL_PAYLOAD_SIZE = 18;
    /**
     * Delay before timeoutTask runs after connect(): 30000 ms, which is 30 seconds. onConnected
     * and notifyConnectionError cancel it sooner.
     */
    private final int TIMEOUT_MILLI_SECOND = 30000;
    /**
     * Held weakly so the connection does not keep the Context alive. Every use must expect get()
     * to return null; connect, isConnected and hasAuthentication bail out early when it does.
     */
    private final WeakReference<Context> contextRef;

    private Peripheral peripheral;
    private final BluetoothDevice device;
    /**
     * Set by connect() and set to null by disconnect(); several methods test it for null before
     * starting an operation.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Receives connection results. disconnect() sets it to null, and after that the null checks in
     * notifyConnectionError and notifyDisconnection drop any report.
     */
    private OnConnectListener onConnectListener;
    /**
     * Set only through setPeripheralAccessListener while connected; onCharacteristicWrite returns
     * early while it is null.
     */
    private PeripheralAccessListener accessListener;

    /**
     * Queue of characteristics still to read during connection. cacheDiscoveredServices fills it,
     * each read callback takes one entry, and an empty queue ends the sequence.
     */
    private LinkedList<BluetoothGattCharacteristic> btGattCharacteristicList;
    /**
     * Set by onConnected; isConnected needs it to be true, and timeoutTask acts only while it is
     * false.
     */
    private boolean isCharacteristicsRead = false;
    /**
     * Replaced on every connect(); notifyConnectionError, onConnected and disconnect() cancel it.
     */
    private Timer connectTimeoutScheduler;

    /**
     * Caches the configuration characteristics by UUID when services are discovered; every write
     * and read method looks its characteristic up here, and several callbacks decode stored values
     * through it.
     */
    private final BluetoothInfoHelper btInfoHelper;
    /**
     * Caches the device-information characteristics; they go first into the read queue.
     */
    private final DeviceInfoHelper deviceInfoService;

    private BluetoothGattWriter writer;
    /**
     * Null until setBinarySemaphore supplies one; the callbacks release it after each step of a
     * multiple change.
     */
    private Semaphore multipleChangeSemaphore;
    /**
     * Outcome of the most recent step of a multiple change; it is written just before the
     * semaphore is released so the waiting side can read it through changeFailed.
     */
    private boolean isCurrentChangingFailed = false;
    private CentralStateProvider centralStateProvider;
    /**
     * Set when the model number read during connection satisfies DeviceInfoHelper.isNordicModel,
     * and reset by connect(). It picks the connect path, gates the time, sleep-time,
     * measured-power and name methods, and is passed to btInfoHelper when values are decoded.
     */
    private boolean isNordicChipBased = false;
    /**
     * Becomes true once pairing has been handled for this connection, by pairDevice or
     * pairReceiver, so readCharacteristics stops diverting to pairDevice; connect() and
     * disconnect() reset it.
     */
    private boolean isPaired = false;

    /**
     * Full byte array of a device name too long for one write, kept while its chunks are sent;
     * null when no chunked write is in progress.
     */
    private byte[] overSizeData;
    /**
     * Position in overSizeData of the next byte to send; getDataToBeSent advances it.
     */
    private int overSizeDataIndex;

    /**
     * Kept by writeProximityUUID so the UUID2 write, started later from onCharacteristicWrite, can
     * send the same value.
     */
    private String proximityUuid;

    /**
     * Password waiting to be written once notifications are enabled; onDescriptorWrite sends it
     * and sets it back to null.
     */
    private byte[] passwordByteArray;

    /**
     * All GATT results arrive here. Each handler reads the shared state and the fields above, so
     * what a handler does depends on which operation was started last.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // Only a successful status is handled in the normal way: a new connection starts service
        // discovery, which continues in onServicesDiscovered, and a disconnection is reported to
        // the listener. Any other status hands control to the current state's fail callback,
        // whatever that state is.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onConnectionStateChange() : status : " + status + ", state : " + state);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "onConnectionStateChange() : connected...");
                    gatt.discoverServices();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "onConnectionStateChange() : disconnected...");
                    notifyDisconnection();
                }
            } else {
                centralStateProvider.getCurrentState().invokeFailCallback();
            }
        }

        // Serves two flows. In the changing-single-property state it is the answer to
        // readCurrentTime or readMeasuredPower and never resumes the connection queue. Otherwise
        // it is one step of the connection read queue, and it moves the queue on by calling
        // readCharacteristics again.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onCharacteristicRead() : status : " + status);
            if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                if (null != accessListener) {
                    // The state goes back to authenticated before the listener is called, so the
                    // listener already sees the authenticated state.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A read of any characteristic other than these two only resets the state
                        // and reports nothing, on success or failure.
                        if (characteristic.getUuid().equals(BluetoothUuid.IBEACON_SET_MPOWER_UUID)) {
                            if (peripheral.getCharacteristics() != null)
                                peripheral.setMeasuredPower(characteristic.getValue()[0]);
                            accessListener.onReadingCompleted(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
                        } else if (characteristic.getUuid().equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME)) {
                            if (peripheral.getCharacteristics() != null)
                                peripheral.getCharacteristics().setCurrentTime(btInfoHelper.getCurrentTime(isNordicChipBased));
                            accessListener.onReadingCompleted(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
                        }
                    } else {
                        if (characteristic.getUuid().equals(BluetoothUuid.IBEACON_SET_MPOWER_UUID)) {
                            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
                        } else if (characteristic.getUuid().equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME)) {
                            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
                        }
                    }
                }
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID)) {
                    // The model number is the raw value decoded with the platform default charset.
                    // cacheDiscoveredServices queues the device-information characteristics first,
                    // so if the model number is among them this flag is set before
                    // readCharacteristics reaches the btInfoHelper entries where it tests
                    // isNordicChipBased.
                    String modelNumber = new String(characteristic.getValue());
                    peripheral.setModelNumber(modelNumber);
                    if (DeviceInfoHelper.isNordicModel(modelNumber)) {
                        com.sysanex.sdk.utils.Log.d(LOG_TAG, "onCharacteristicRead() : Nordic chip based beacon is found!!!!");
                        isNordicChipBased = true;
                    }
                } else if (characteristic.getUuid().equals(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID)) {
                    peripheral.setManufacturerName(new String(characteristic.getValue()));
                }
                // The next read starts only after this one's callback, and each
                // readCharacteristics call polls a single entry, so at most one read is
                // outstanding at a time.
                readCharacteristics(gatt);
            } else {
                com.sysanex.sdk.utils.Log.d(LOG_TAG, "Failed to read characteristic");
                // Emptying the queue stops the connection sequence; the error report sets the
                // disconnected state and cancels the timeout.
                btGattCharacteristicList.clear();
                notifyConnectionError();
            }
        }

        // Maps the written characteristic's UUID to a PeripheralChangeEvent and, on success,
        // updates the Peripheral. It then reports by state: a single change goes back to
        // authenticated and calls the listener, and a multiple change records the result in
        // isCurrentChangingFailed and releases the semaphore. Writes that are one step of several
        // (the first proximity UUID half, name chunks, the password) return before that common
        // reporting.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            PeripheralChangeEvent event;

            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onCharacteristicWrite() : status : " + status + ", uuid : " + uuid
                    + ", accessListener : " + accessListener);
            // With no access listener nothing is reported, the semaphore is not released, and a
            // chunked name write does not go on to its next chunk.
            if (accessListener == null) {
                return;
            }
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (uuid.equals(BluetoothUuid.IBEACON_SET_MAJOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR);
                    // The major is rebuilt from the first two bytes written, high byte first, each
                    // taken through Utils.unsignedByteToInt; if those give 1 and 44, the major is
                    // 1 * 256 + 44 = 300.
                    peripheral.setMajor(Utils.unsignedByteToInt(characteristic.getValue()[0])
                            * 256 + Utils.unsignedByteToInt(characteristic.getValue()[1]));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_MINOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR);
                    peripheral.setMinor(Utils.unsignedByteToInt(characteristic.getValue()[0])
                            * 256 + Utils.unsignedByteToInt(characteristic.getValue()[1]));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_TXPOWER_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER);
                    // The stored tx power index comes from btInfoHelper, decoded per
                    // isNordicChipBased, not from the bytes written.
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setTxPowerIndex(btInfoHelper.getTxPower(isNordicChipBased));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_ADVINT_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL);
                    // As with tx power, the stored interval comes from btInfoHelper, not from the
                    // written value.
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setAdvertisementIntervalTime(btInfoHelper.getAdvertisingIntervalInHz(isNordicChipBased));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_UUID1_UUID.toString())) {
                    // When isNordicChipBased is false the proximity UUID takes two writes. This
                    // first completion starts the UUID2 write with the stored proximityUuid and
                    // reports nothing, so the event is raised only when UUID2 completes. With
                    // isNordicChipBased the UUID1 write alone completes the change.
                    if (isNordicChipBased == false) {
                        writeSecondProximityUuid(proximityUuid);
                        return;
                    }
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                    // The Peripheral's proximity UUID is rebuilt from the bytes actually written,
                    // not from the string the caller passed.
                    peripheral.setProximityUUID(Utils.normalizeProximityUUID(Utils.toString(characteristic.getValue())));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_UUID2_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                    peripheral.setProximityUUID(Utils.normalizeProximityUUID(Utils.toString(characteristic.getValue())));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_PASS_UUID.toString())) {
                    // A successful password write is reported by state. During authentication it
                    // marks the link authenticated; during a single change it calls both the
                    // password callback and the generic change callback; during a multiple change
                    // it releases the semaphore. It returns directly because none of this uses the
                    // common reporting below.
                    if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatingState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                        accessListener.onAuthenticatingCompleted(peripheral);
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                        accessListener.onPasswordChangingCompleted(peripheral);
                        accessListener.onChangingCompleted(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                        isCurrentChangingFailed = false;
                        multipleChangeSemaphore.release();
                    }
                    return;
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME);
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setCurrentTime(btInfoHelper.getCurrentTime(isNordicChipBased));
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_SLEEP_TIME.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME);
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setSleepTime(btInfoHelper.getSleepTime(isNordicChipBased));
                } else if (uuid.equals(BluetoothUuid.GAP_DEVICE_NAME_UUID.toString())) {
                    // overSizeData is null when the name fitted into one write, so the value just
                    // written is the whole name.
                    if (null == overSizeData) {
                        event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME);
                        peripheral.setBdName(new String(characteristic.getValue()));
                    } else {
                        // While bytes remain, the next chunk is written to the same characteristic
                        // after a 200 ms pause and the method returns, so the change is reported
                        // only after the last chunk. For example, a 45-byte name completes after
                        // three writes of 20, 20 and 5 bytes.
                        if (overSizeDataIndex < overSizeData.length) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
                            }
                            characteristic.setValue(getDataToBeSent());
                            bluetoothGatt.writeCharacteristic(characteristic);
                            return;
                        } else {
                            // After the last chunk the full name comes from overSizeData, and the
                            // chunk state is cleared so the next name write starts fresh.
                            peripheral.setBdName(new String(overSizeData));
                            overSizeData = null;
                            overSizeDataIndex = 0;

                            event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME);
                        }
                    }
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_LED_MODE.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE);
                    if (peripheral.getCharacteristics() != null)
                        peripheral.getCharacteristics().setLedMode(characteristic.getValue()[0]);
                } else {
                    // invalid value
                    return;
                }

                // In any other state the result is not reported.
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                    accessListener.onChangingCompleted(peripheral, event);
                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    isCurrentChangingFailed = false;
                    multipleChangeSemaphore.release();
                }
            } else {
                // On failure the Peripheral is left unchanged; only the event type is chosen
                // before the common failure reporting below.
                if (uuid.equals(BluetoothUuid.IBEACON_SET_MAJOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_MINOR_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_TXPOWER_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_ADVINT_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_UUID1_UUID.toString())) {
                    // A failed UUID1 write ends the proximity UUID change at once, so UUID2 is
                    // never attempted.
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_UUID2_UUID.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_PASS_UUID.toString())) {
                    // A failed password write during authentication reports the failure and then
                    // closes the link. notifyDisconnection must run before disconnect(), because
                    // disconnect() sets onConnectListener to null and the disconnection would then
                    // go unreported.
                    if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatingState()) {
                        accessListener.onAuthenticatingFailed(peripheral);
                        notifyDisconnection();
                        disconnect();
                        return;
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                        accessListener.onPasswordChangingFailed(peripheral);
                        accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                    } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                        isCurrentChangingFailed = true;
                        multipleChangeSemaphore.release();
                    }
                    return;
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_CURRENT_TIME.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_SLEEP_TIME.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME);
                } else if (uuid.equals(BluetoothUuid.GAP_DEVICE_NAME_UUID.toString())) {
                    // Clearing the chunk state abandons the rest of a long name, so a later
                    // writeBdName starts from its first byte.
                    overSizeData = null;
                    overSizeDataIndex = 0;
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME);
                } else if (uuid.equals(BluetoothUuid.IBEACON_SET_LED_MODE.toString())) {
                    event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE);
                } else {
                    // invalid value
                    return;
                }

                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                    accessListener.onChangingFailed(peripheral, event);
                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    isCurrentChangingFailed = true;
                    multipleChangeSemaphore.release();
                }
            }
        }

        // Handles notifications from the password characteristic, whose first byte carries a
        // status code. Codes 1 and 2 set the authenticated or the connected state whatever the
        // current state is. Codes 3 and 4 are reported only during a single or multiple change.
        // Any other code, and notifications from other characteristics, are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onCharacteristicChanged() : uuid : " + characteristic.getService().getUuid().toString());
            if (BluetoothUuid.IBEACON_SET_PASS_UUID.toString().equals(characteristic.getUuid().toString())) {
                byte[] data = characteristic.getValue();
                com.sysanex.sdk.utils.Log.d(LOG_TAG, "onCharacteristicChanged() : uuid : " + characteristic.getService().getUuid().toString()
                        + ", data[0] : " + data[0]);
                switch (data[0]) {
                    case 0x01:  // password is valid
                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                        accessListener.onAuthenticatingCompleted(peripheral);
                        break;

                    case 0x02:  // password is invalid
                        centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
                        accessListener.onAuthenticatingFailed(peripheral);
                        break;

                    case 0x03:  // password is valid and changed successful.
                        if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                            accessListener.onPasswordChangingCompleted(peripheral);
                            accessListener.onChangingCompleted(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                        } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                            isCurrentChangingFailed = false;
                            multipleChangeSemaphore.release();
                        }
                        break;

                    case 0x04: // password is valid but changed failed.
                        if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                            accessListener.onPasswordChangingFailed(peripheral);
                            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                        } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                            isCurrentChangingFailed = true;
                            multipleChangeSemaphore.release();
                        }
                        break;
                }
            }
        }

        // Continues both flows that enable notifications on the password characteristic. With no
        // pending password this ends the connection sequence started in readCharacteristics, and
        // onConnected runs. With a password pending from writePassword, the password is written
        // now and the pending copy cleared; the result arrives in onCharacteristicWrite or
        // onCharacteristicChanged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onDescriptorWrite() : status:" + status + ", uuid : " + descriptor.getUuid().toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().toString().equals(BluetoothUuid.CCC.toString())) {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "onDescriptorWrite() : descriptor is CCC ");
                    if (passwordByteArray == null) {
                        onConnected();
                    } else {
                        if (passwordByteArray != null) {
                            BluetoothGattCharacteristic characteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
                            characteristic.setValue(passwordByteArray);
                            if (bluetoothGatt != null) bluetoothGatt.writeCharacteristic(characteristic);
                            passwordByteArray = null;
                        }
                    }
                } else {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "onDescriptorWrite() : descriptor isn't CCC ");
                }
            }
        }

        // Builds the read queue from the discovered services and starts draining it; a failed
        // discovery reports a connection error, which also cancels the timeout.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "onServicesDiscovered() : status : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cacheDiscoveredServices(gatt.getServices());
                readCharacteristics(gatt);
            } else {
                com.sysanex.sdk.utils.Log.d(LOG_TAG, "onServicesDiscovered() : status: " + status);
                notifyConnectionError();
            }
        }

    };

    /**
     * connect() wraps this task in a new TimerTask each time. It acts only if onConnected has not
     * yet set isCharacteristicsRead: it disconnects and closes the GATT client, then reports a
     * connection error. Once the connection has finished it does nothing.
     */
    private final TimerTask timeoutTask = new TimerTask() {

        @Override
        public void run() {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "Timeout while authenticating");

            if (isCharacteristicsRead == false) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
                notifyConnectionError();
            }
        }
    };

    /**
     * contextRef must be assigned before getBluetoothDeviceByPeripheral runs, because that lookup
     * reads it; if the Context is already gone, device stays null. No connection is made here;
     * connect() starts one.
     */
    public BLEConnection(Context context, Peripheral peripheral, OnConnectListener onConnectListener,
                         ScheduledExecutorService executions, CentralStateProvider currentState) {
        this.contextRef = new WeakReference<>(context);
        this.peripheral = peripheral;
        this.device = getBluetoothDeviceByPeripheral(peripheral);
        this.onConnectListener = onConnectListener;
        this.btInfoHelper = new BluetoothInfoHelper();
        this.deviceInfoService = new DeviceInfoHelper();
        this.btGattCharacteristicList = new LinkedList<BluetoothGattCharacteristic>();
        this.connectTimeoutScheduler = new Timer();
        this.writer = new BluetoothGattWriter(this, executions);
        this.centralStateProvider = currentState;
    }

    /**
     * Resolves the remote device from the peripheral's BD address through the system
     * BluetoothManager's adapter; returns null when the Context has been collected.
     */
    private BluetoothDevice getBluetoothDeviceByPeripheral(Peripheral peripheral) {
        if (contextRef.get() == null) return null;

        BluetoothManager manager = (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter().getRemoteDevice(peripheral.getBDAddress());
    }

    /**
     * Resets the per-connection flags, opens a GATT client with autoConnect false so the platform
     * tries a direct connection, and arms the 30-second timeout; bluetoothGattCallback drives
     * everything after that. With no Context it only hands this connection to the disconnected
     * state and makes that state current.
     */
    public void connect() {
        if (contextRef.get() == null) {
            centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState().setBLEConnection(this));
            return;
        }

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "connect() : address : " + device.getAddress().toString());

        // The flags are cleared before connectGatt, since callbacks for the new link can arrive as
        // soon as it is requested.
        isCurrentChangingFailed = false;
        isCharacteristicsRead = false;
        isNordicChipBased = false;
        isPaired = false;

        bluetoothGatt = device.connectGatt(contextRef.get(), false, bluetoothGattCallback);

        // connectTimeoutScheduler is never null here, so a new Timer is made on every connect. A
        // cancelled Timer cannot schedule again, nor can a TimerTask, so each connect schedules a
        // new task that runs timeoutTask.
        if (connectTimeoutScheduler != null) {
            connectTimeoutScheduler = new Timer();
        }
        connectTimeoutScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                timeoutTask.run();
            }
        }, TIMEOUT_MILLI_SECOND);
    }

    /**
     * Tears down in a fixed order. The state becomes disconnecting first, then bond removal is
     * requested, the link is closed, both broadcast receivers are unregistered, the timeout is
     * cancelled, and the listeners and flags are reset. It does not call notifyDisconnection.
     */
    public void disconnect() {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "disconnect() is called...");
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectingState().setBLEConnection(this));

        try {
            // removeBond is looked up by name through reflection; any failure, including its
            // absence, is only logged.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
        }

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and contextRef.get() may be null; both cases are caught and logged so the
        // teardown continues.
        try {
            contextRef.get().unregisterReceiver(pairReceiver);
        } catch (Exception e) {
            com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
        }

        try {
            contextRef.get().unregisterReceiver(requestPairReceiver);
        } catch (Exception e) {
            com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
        }

        // Cancelling here keeps a pending timeout from closing the link or reporting on a
        // connection that is already being torn down.
        connectTimeoutScheduler.cancel();
        onConnectListener = null;
        accessListener = null;
        isCharacteristicsRead = false;
        isCurrentChangingFailed = false;
        isPaired = false;
        // With bluetoothGatt null, the methods that test it treat the connection as gone until the
        // next connect().
        bluetoothGatt = null;
    }

    /**
     * True only when the platform reports the GATT link as connected and onConnected has run. A
     * link that is up but still reading characteristics counts as not connected, which makes every
     * public write and read method here fail fast.
     */
    public boolean isConnected() {
        int state;

        if (contextRef.get() == null) return false;

        state = ((BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE))
                .getConnectionState(device, BluetoothProfile.GATT);

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "isConnected() : state : " + state + ", isCharacteristicsRead : " + isCharacteristicsRead);

        return (state == BluetoothProfile.STATE_CONNECTED && isCharacteristicsRead == true);
    }

    /**
     * Authentication is needed when the link is up and the cached password characteristic exists
     * and allows plain writes. Unlike isConnected it does not require the reads to be finished, so
     * readCharacteristics and onConnected can call it while the connection sequence is still
     * running.
     */
    public boolean hasAuthentication() {
        if (null == contextRef.get()) return false;

        if (((BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE))
                .getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
        if (bluetoothGattCharacteristic != null && (bluetoothGattCharacteristic.getProperties() &
                BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE)
            return true;

        return false;
    }

    /**
     * Accepts a listener only while isConnected() is true, and passes it on to btInfoHelper as
     * well. Otherwise it clears any previous listener and returns false, so the listener can only
     * be set after onConnected.
     */
    public boolean setPeripheralAccessListener(PeripheralAccessListener accessListener) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "setPeripheralAccessListener() : listener : " + accessListener);
        if (isConnected()) {
            this.accessListener = accessListener;
            btInfoHelper.setOnWriteListener(accessListener);
            return true;
        } else {
            this.accessListener = null;
            return false;
        }
    }

    /**
     * The authenticating state is set first; if the link is not ready it is replaced by the
     * connected state and the failure is reported. When DeviceInfoHelper.isNordicModel accepts the
     * model number, the password goes to the platform as a pairing PIN; otherwise its ASCII bytes
     * go to the password characteristic, and the outcome arrives in onCharacteristicWrite or
     * onCharacteristicChanged.
     */
    public void authenticate(String password) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "authenticate() : accessListener : " + accessListener
                + ", peripheral : " + peripheral);

        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatingState());
        if (!isConnected() || bluetoothGatt == null) {
            centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
            accessListener.onAuthenticatingFailed(peripheral);
            return;
        }

        if (DeviceInfoHelper.isNordicModel(peripheral.getModelNumber())) {
            // device.setPin receives the password's bytes in the platform default charset, and the
            // method returns without starting any GATT write.
            device.setPin(password.getBytes());
            return;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
        bluetoothGattCharacteristic.setValue(Utils.stringToBytesASCII(password));
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Enabling takes two steps: the local setCharacteristicNotification registration, then a write
     * of the CCC descriptor on the device. The return value only says whether the descriptor write
     * was started; its result arrives in onDescriptorWrite. A missing GATT client, characteristic,
     * write property or CCC descriptor returns false without writing anything.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enabled) {
        if (bluetoothGatt == null) return false;

        if (bluetoothGattCharacteristic == null || (bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE)
            return false;

        if (!bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled)) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "setCharacteristicNotification failed");
            return false;
        }

        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(BluetoothUuid.CCC);
        if (descriptor == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "setCharacteristicNotification() : cannot find descriptor");
            return false;
        }

        if (enabled) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "setCharacteristicNotification() : enable notification");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "setCharacteristicNotification() : disable notification");
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Stores the UUID because the UUID2 write needs the same value and starts only after UUID1
     * completes.
     */
    public void writeProximityUUID(String proximityUUID) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeProximityUUID() : proximityUuid : " + proximityUUID);
        this.proximityUuid = proximityUUID;
        writeFirstProximityUuid(proximityUuid);
    }

    private void writeFirstProximityUuid(String proximityUUID) {
        byte[] response;
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeFirstProximityUuid() : proximityUuid : " + proximityUUID);
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID)
                || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeFirstProximityUuid() : Not connected to beacon. Discarding changing proximity UUID.");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }
        // Dashes are removed and letters lowercased before conversion, so the same UUID written in
        // upper case with dashes or in lower case without them gives the same bytes.
        byte[] proximityUUIDBytes = Utils.fromString(proximityUUID.replaceAll("-", "").toLowerCase());

        response = proximityUUIDBytes.clone();
        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID);
        bluetoothGattCharacteristic.setValue(response);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Writes the same bytes as writeFirstProximityUuid, but to UUID2. onCharacteristicWrite calls
     * it after UUID1 succeeds when isNordicChipBased is false; because it is public, a direct call
     * writes UUID2 alone.
     */
    public void writeSecondProximityUuid(String proximityUUID) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeSecondProximityUuid() : proximityUuid : " + proximityUUID);
        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID)
                || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeSecondProximityUuid() : Not connected to beacon. Discarding changing proximity UUID.");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        byte[] proximityUUIDBytes = Utils.fromString(proximityUUID.replaceAll("-", "").toLowerCase());

        byte[] response = proximityUUIDBytes.clone();
        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID);
        bluetoothGattCharacteristic.setValue(response);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * The value is stored as one unsigned byte at offset 0, so only 0 to 255 fit. On success
     * onCharacteristicWrite records the interval through btInfoHelper.
     */
    public void writeAdvertisementInterval(int intervalValue) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID)
                || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "Not connected to beacon. ");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID);
        bluetoothGattCharacteristic.setValue(intervalValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Like the interval, the tx power value is a single unsigned byte at offset 0, and on success
     * the stored index is taken from btInfoHelper.
     */
    public void writeTxPower(int txPowerValue) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        if (!isConnected() || !btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID)
                || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "Not connected to beacon.");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID);
        bluetoothGattCharacteristic.setValue(txPowerValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * The value goes through Utils.normalize16BitUnsignedInt and Utils.intToByteArray. On success
     * onCharacteristicWrite rebuilds the major from the first two bytes written, high byte first.
     */
    public void writeMajor(int major) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeMajor() : major : " + major);
        if (!isConnected() || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "Not connected to beacon. Discarding changing major.");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        major = Utils.normalize16BitUnsignedInt(major);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_MAJOR_UUID);
        byte[] majorBytes = Utils.intToByteArray(major);
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeMajor() : " + majorBytes[0] + majorBytes[1]);
        bluetoothGattCharacteristic.setValue(majorBytes);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Same path as writeMajor: normalized, converted to bytes, and rebuilt from the first two
     * written bytes when the write completes.
     */
    public void writeMinor(int minor) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeMinor() : minor : " + minor);
        if (!isConnected() || bluetoothGatt == null) {
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "Not connected to beacon. Discarding changing minor.");
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        minor = Utils.normalize16BitUnsignedInt(minor);
        BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_MINOR_UUID);
        bluetoothGattCharacteristic.setValue(Utils.intToByteArray(minor));
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Takes one of two paths. With isNordicChipBased the ASCII password is written at once.
     * Otherwise it is kept in passwordByteArray and notifications are enabled first;
     * onDescriptorWrite writes it once the CCC descriptor write succeeds, so the status
     * notification handled in onCharacteristicChanged can arrive. If enabling cannot start, the
     * change fails right away.
     */
    public void writePassword(String password) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writePassword() is called...");
        if (!isConnected()) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onPasswordChangingFailed(peripheral);
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
            return;
        }

        passwordByteArray = Utils.stringToBytesASCII(password);
        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
        if (isNordicChipBased == true) {
            bluetoothGattCharacteristic.setValue(passwordByteArray);
            if (bluetoothGatt != null) bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            // Clearing the pending copy keeps a later CCC descriptor write from sending this
            // password again.
            passwordByteArray = null;
            return;
        }

        boolean result = setCharacteristicNotification(bluetoothGattCharacteristic, true);
        if (result == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onPasswordChangingFailed(peripheral);
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
        }
    }

    /**
     * Available only when isNordicChipBased is set. The value is two bytes, hour then minute, so
     * 14:05 is written as {14, 5}.
     */
    public void writeCurrentTime(Time time) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeCurrentTime() is called...");
        if (!isConnected() || isNordicChipBased == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME));
            return;
        }

        byte[] responses = {(byte) time.getHour(), (byte) time.getMinute()};
        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME);
        bluetoothGattCharacteristic.setValue(responses);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * The result comes back through onCharacteristicRead, which reports it only in the
     * changing-single-property state; in any other state that callback treats it as a
     * connection-queue read.
     */
    public void readCurrentTime() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "readCurrentTime() is called...");
        if (!isConnected() || isNordicChipBased == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
            return;
        }

        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME);
        bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Same flow as readCurrentTime; onCharacteristicRead stores the first byte of the value as the
     * measured power.
     */
    public void readMeasuredPower() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "readMeasuredPower() is called...");
        if (!isConnected() || isNordicChipBased == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
            return;
        }

        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_MPOWER_UUID);
        bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Five bytes: enabled flag (1 or 0), start hour, start minute, end hour, end minute. An
     * enabled sleep from 22:30 to 06:00 is written as {1, 22, 30, 6, 0}.
     */
    public void writeSleepTime(SleepTime sleepTime) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeSleepTime() is called...");
        if (!isConnected() || isNordicChipBased == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));
            return;
        }

        byte[] responses = {(byte) (sleepTime.isEnabled() ? 0x01 : 0x00), (byte) (sleepTime.getStartTimeHour()),
                (byte) (sleepTime.getStartTimeMinute()), (byte) (sleepTime.getEndTimeHour()),
                (byte) (sleepTime.getEndTimeMinute())};
        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME);
        bluetoothGattCharacteristic.setValue(responses);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Returns the next chunk of overSizeData starting at overSizeDataIndex and moves the index
     * past it: 20 bytes while more than 20 remain, otherwise the rest. For a 45-byte name the
     * calls return bytes 0-19, 20-39 and 40-44 and leave the index at 45, which
     * onCharacteristicWrite takes as done. Returns null when no chunked write is in progress.
     */
    private byte[] getDataToBeSent() {

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "getDataToBeSent()");
        if (null == overSizeData) return null;

        byte[] data;

        int startIndex = overSizeDataIndex;
        if ((overSizeDataIndex + BLE_MAX_PAYLOAD_SIZE) < overSizeData.length) {

            data = new byte[BLE_MAX_PAYLOAD_SIZE];
            while ((overSizeDataIndex < overSizeData.length) && (overSizeDataIndex < (startIndex + BLE_MAX_PAYLOAD_SIZE))) {
                data[overSizeDataIndex - startIndex] = overSizeData[overSizeDataIndex];
                overSizeDataIndex++;
            }
        } else {
            data = new byte[overSizeData.length - overSizeDataIndex];
            while ((overSizeDataIndex < overSizeData.length) && (overSizeDataIndex < (startIndex + BLE_MAX_PAYLOAD_SIZE))) {
                data[overSizeDataIndex - startIndex] = overSizeData[overSizeDataIndex];
                overSizeDataIndex++;
            }
        }

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "getDataToBeSent() : overSizeDataIndex : " + overSizeDataIndex);
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "getDataToBeSent() : data[] : " + new String(data));
        return data;
    }

    /**
     * Names longer than 20 bytes start a chunked write: the whole byte array goes into
     * overSizeData and only the first chunk is written here, with the rest sent from
     * onCharacteristicWrite. A name of exactly 20 bytes goes in one write. Lengths use the
     * platform default charset, so a multi-byte character counts as several bytes.
     */
    public void writeBdName(String newName) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeBdName() : length : " + newName.getBytes().length);
        if (!isConnected() || isNordicChipBased == false) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME));
            return;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.GAP_DEVICE_NAME_UUID);

        if (newName.getBytes().length > BLE_MAX_PAYLOAD_SIZE) {
            overSizeData = newName.getBytes();
            overSizeDataIndex = 0;
            bluetoothGattCharacteristic.setValue(getDataToBeSent());
        } else {
            bluetoothGattCharacteristic.setValue(newName.getBytes());
        }

        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Only the model number LB2050, compared ignoring case, accepts this write. The mode is sent
     * as one byte, so only its low 8 bits are kept.
     */
    public void writeLEDMode(int mode) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "writeLEDMode() : mode : " + mode);
        if (!isConnected() || !peripheral.getModelNumber().equalsIgnoreCase("LB2050")) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE));
            return;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE);
        byte[] modeBytes = {(byte) mode};
        bluetoothGattCharacteristic.setValue(modeBytes);
        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Marks pairing as handled and resumes the read queue without removing the entry at its head,
     * so now that isPaired is true that entry is read on the next pass.
     */
    private void pairDevice() {
        isPaired = true;
        readCharacteristics(bluetoothGatt);
    }

    /**
     * Unlike notifyDisconnection, it also cancels the connect timeout, because an error ends the
     * connection attempt.
     */
    public void notifyConnectionError() {
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState());
        connectTimeoutScheduler.cancel();

        if (onConnectListener != null) onConnectListener.onError(peripheral);
    }

    /**
     * Sets the disconnected state and reports it; after disconnect() the listener is null and
     * nothing is reported.
     */
    public void notifyDisconnection() {
        centralStateProvider.setCurrentState(centralStateProvider.getDisconnectedState());
        if (onConnectListener != null) onConnectListener.onDisconnected(peripheral);
    }

    /**
     * Refreshes both helpers' caches and rebuilds the read queue, device-information
     * characteristics first and then the btInfoHelper ones. Clearing first keeps entries from an
     * earlier discovery out of the queue.
     */
    private void cacheDiscoveredServices(List<BluetoothGattService> gattServices) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "cacheDiscoveredServices() : services : " + gattServices);
        btInfoHelper.cacheBluetoothCharacteristic(gattServices);
        deviceInfoService.cacheBTGattCharacteristic(gattServices);

        btGattCharacteristicList.clear();
        btGattCharacteristicList.addAll(deviceInfoService.getAvailableCharacteristics());
        btGattCharacteristicList.addAll(btInfoHelper.getAvailableCharacteristics());
    }

    /**
     * Reads at most one characteristic per call; each successful onCharacteristicRead calls back
     * here, so the queue drains one read at a time. When the queue is empty it finishes the
     * sequence: isNordicChipBased connects at once; a writable password characteristic first has
     * notifications enabled, so that onDescriptorWrite runs onConnected; otherwise onConnected
     * runs directly.
     */
    private void readCharacteristics(BluetoothGatt gatt) {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "readCharacteristics() is called...");
        UUID uuid;

        if (!btGattCharacteristicList.isEmpty()) {
            uuid = btGattCharacteristicList.peek().getUuid();
            com.sysanex.sdk.utils.Log.d(LOG_TAG, "readCharacteristics() : " + uuid);
            // With isNordicChipBased set and pairing not yet handled, finding IBEACON_SERVICE_UUID
            // or IBEACON_SET_MINOR_UUID at the head diverts once to pairDevice, which leaves the
            // entry queued.
            if (isNordicChipBased == true && isPaired == false &&
                    (uuid.equals(BluetoothUuid.IBEACON_SERVICE_UUID) || uuid.equals(BluetoothUuid.IBEACON_SET_MINOR_UUID))) {
                pairDevice();
            } else {
                gatt.readCharacteristic(btGattCharacteristicList.poll());
            }

            return;
        }

        // Nothing finishes while bluetoothGatt is null, for example after disconnect().
        if (bluetoothGatt != null) {
            if (isNordicChipBased) {
                onConnected();
                return;
            }

            if (hasAuthentication()) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = btInfoHelper.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
                // If enabling does not start, onDescriptorWrite never runs, isCharacteristicsRead
                // stays false, and the 30-second timeout ends the attempt.
                setCharacteristicNotification(bluetoothGattCharacteristic, true);
            } else {
                onConnected();
            }
        }
    }

    /**
     * Ends the connect sequence. It cancels the timeout, marks the characteristics read so that
     * isConnected can become true, builds the Peripheral's Characteristics and reports to
     * onConnectListener. isNordicChipBased peripherals go straight to the authenticated state and
     * are reported with needAuthentication false. Others go to the connected state when
     * hasAuthentication is true and are reported as needing authentication.
     */
    private void onConnected() {
        boolean needAuthentication;

        com.sysanex.sdk.utils.Log.d(LOG_TAG, "onConnected() is called...");
        connectTimeoutScheduler.cancel();

        isCharacteristicsRead = true;

        if (isNordicChipBased) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            peripheral.setCharacteristics(new Peripheral.Characteristics(btInfoHelper, deviceInfoService, isNordicChipBased, peripheral.getModelNumber()));
            onConnectListener.onConnected(peripheral, false);
            return;
        }

        needAuthentication = hasAuthentication();
        if (needAuthentication) {
            centralStateProvider.setCurrentState(centralStateProvider.getConnectedState());
        } else {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
        }
        // These Characteristics are built with false and a null model number, while the
        // isNordicChipBased path passes the flag and the model number.
        peripheral.setCharacteristics(new Peripheral.Characteristics(btInfoHelper, deviceInfoService, false, null));
        peripheral.setNeedAuthentication(needAuthentication ? Peripheral.AUTH_NEED_AUTHENTICATION : Peripheral.AUTH_DONT_NEED_AUTHENTICATION);
        onConnectListener.onConnected(peripheral, needAuthentication);
    }

    /**
     * Reacts to a bond-state broadcast that moves from bonding to bonded. It converts the fixed
     * PIN string to bytes and calls setPin through reflection, then marks pairing as handled and
     * resumes the read queue. Reflection failures are only logged and do not stop the queue from
     * resuming.
     */
    private final BroadcastReceiver pairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            int bondState;
            int previousBondState;

            action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "Paired...");
                    try {
                        final byte[] pinBytes;
                        pinBytes = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class)
                                .invoke(BluetoothDevice.class, "000000");
                        BluetoothDevice.class.getMethod("setPin", byte[].class).invoke(device, (Object) pinBytes);
                    } catch (Exception e) {
                        com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
                    }
                    isPaired = true;
                    readCharacteristics(bluetoothGatt);
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                    com.sysanex.sdk.utils.Log.d(LOG_TAG, "Unpaired...");
                }
            }
        }
    };

    /**
     * Answers a broadcast whose action string matches the one shown by converting the fixed PIN
     * string to bytes and passing them to setPin on this connection's device, both through
     * reflection; failures are only logged.
     */
    private final BroadcastReceiver requestPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                com.sysanex.sdk.utils.Log.d(LOG_TAG, "Paring is requested...");
                try {
                    final byte[] pinBytes;
                    pinBytes = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class)
                            .invoke(BluetoothDevice.class, "000000");
                    BluetoothDevice.class.getMethod("setPin", byte[].class).invoke(device, (Object) pinBytes);
                } catch (Exception e) {
                    com.sysanex.sdk.utils.Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Returns the writer created in the constructor, which was given this object as its source of
     * state, peripheral and semaphore.
     */
    public BluetoothGattWriter getWriter() {
        return writer;
    }

    public Peripheral getCurrentPeripheral() {
        return peripheral;
    }

    @Override
    public CentralStateProvider getCentralStateProvider() {
        return centralStateProvider;
    }

    /**
     * Null until setBinarySemaphore supplies one.
     */
    @Override
    public Semaphore getBinarySemaphore() {
        return multipleChangeSemaphore;
    }

    /**
     * Must be set before the multiple-change state is entered, since the callbacks call release on
     * it in that state.
     */
    @Override
    public void setBinarySemaphore(Semaphore binarySemaphore) {
        multipleChangeSemaphore = binarySemaphore;
    }

    @Override
    public Peripheral getPeripheral() {
        return getCurrentPeripheral();
    }

    /**
     * Tells whether the last step of a multiple change failed, as recorded by the write or
     * notification callbacks just before they released the semaphore.
     */
    @Override
    public boolean changeFailed() {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "changeFailed() : isCurrentChangingFailed : " + isCurrentChangingFailed);
        return isCurrentChangingFailed;
    }

    /**
     * Clears the recorded outcome so the next step of a multiple change starts from success.
     */
    @Override
    public void resetChangeFailFlag() {
        com.sysanex.sdk.utils.Log.d(LOG_TAG, "resetChangeFailFlag() is called...");
        isCurrentChangingFailed = false;
    }
}
