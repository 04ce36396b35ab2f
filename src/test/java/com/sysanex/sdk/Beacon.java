/*
 * Builds three GATT services from alternating UUIDs and values, indexing every characteristic by
 * UUID in chars so tests can read what the SDK wrote and set what it will read. For each
 * connection, a connection interceptor on the device wraps the SDK's callback so refused can fail
 * discovery, reads and writes. The same interceptor registers the services and the notifiable
 * password characteristic, and posts the connection to the main looper. connect and await drive a
 * CentralManager through scan and connect by running that looper, and each listener method appends
 * one line to heard.
 */
package com.sysanex.sdk;

import static com.sysanex.sdk.BluetoothUuid.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.seldatix.certuniv.attend.Host;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE beacon, played by Robolectric's Bluetooth shadows: it advertises through the adapter's LE
 * scan callbacks, and the shadow gatt answers reads and writes from its services' characteristics.
 * Added here is only what the shadows lack: the link comes up after connectGatt has returned and
 * shows in BluetoothManager, and the beacon can answer a request with an error. It also records
 * what a caller of the SDK hears through its listeners.
 */
public class Beacon implements OnConnectListener, PeripheralAccessListener, OnChangeMultiplePropertyListener {
    /**
     * Stored without dashes in both UUID characteristics of the beacon service, and sent in every
     * advertisement.
     */
    public static final String PROXIMITY_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    public final BluetoothDevice device;
    /**
     * Every characteristic of all three services; the SDK's reads and writes reach these same
     * objects, so a test sees written values here and can set values before a read.
     */
    public final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    /** Each entry makes the beacon answer the next request on that UUID with an error (the beacon
     * service's UUID: service discovery). */
    public final List<UUID> refused = new CopyOnWriteArrayList<>();
    /**
     * One line per listener event, in arrival order; await searches it by prefix, and tests
     * compare it whole through toString.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();

    public Beacon(String address, String model) {
        // The device whose shadow carries the interceptor set below; connectGatt on it triggers
        // that interceptor.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGattService info = service(DEVINFO_SERVICE_UUID, DEVINFO_MODEL_NUMBER_UUID, model.getBytes(),
                DEVINFO_MANUFACTURER_NAME_UUID, "Maker".getBytes(), FIRMWARE_REVISION_UUID, "1.2".getBytes(),
                HARDWARE_REVISION_UUID, "B".getBytes());
        byte[] uuid = Utils.fromString(PROXIMITY_UUID.replace("-", ""));
        BluetoothGattService beacon = service(IBEACON_SERVICE_UUID, IBEACON_SET_UUID1_UUID, uuid,
                IBEACON_SET_UUID2_UUID, uuid, IBEACON_SET_MAJOR_UUID, new byte[]{0, 1}, IBEACON_SET_MINOR_UUID, new byte[]{0, 2},
                IBEACON_SET_TXPOWER_UUID, new byte[]{4}, IBEACON_SET_MPOWER_UUID, new byte[]{-59},
                IBEACON_SET_PASS_UUID, "000000".getBytes(), IBEACON_SET_ADVINT_UUID, new byte[]{5},
                IBEACON_SET_CURRENT_TIME, new byte[]{9, 30}, IBEACON_SET_SLEEP_TIME, new byte[]{1, 22, 30, 6, 0},
                IBEACON_SET_LED_MODE, new byte[]{1});
        BluetoothGattService gap = service(GAP_PRIMARY_SERVICE_UUID, GAP_DEVICE_NAME_UUID, "peb".getBytes());
        // A writable CCC descriptor on the password characteristic, matching the notification
        // allowed on it at each connection.
        chars.get(IBEACON_SET_PASS_UUID).addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(g -> {
            // The SDK's own callback, captured before the replacement so that each wrapped method
            // can forward to it.
            BluetoothGattCallback sdk = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                // remove both tests and consumes one entry, so each entry fails a single request:
                // adding the major UUID once fails the next major request and lets the one after
                // it succeed.
                int answer(UUID uuid, int status) { return refused.remove(uuid) ? BluetoothGatt.GATT_FAILURE : status; }
                public void onConnectionStateChange(BluetoothGatt g, int s, int state) { sdk.onConnectionStateChange(g, s, state); }
                // Discovery is refused through the beacon service's UUID, since it involves no
                // single characteristic.
                public void onServicesDiscovered(BluetoothGatt g, int s) { sdk.onServicesDiscovered(g, answer(IBEACON_SERVICE_UUID, s)); }
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { sdk.onCharacteristicRead(g, c, answer(c.getUuid(), s)); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { sdk.onCharacteristicWrite(g, c, answer(c.getUuid(), s)); }
                // Descriptor writes pass their status through unchanged, so refused has no effect
                // on them.
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { sdk.onDescriptorWrite(g, d, s); }
            });
            // Registered on each new gatt, so every connection discovers the same services.
            for (BluetoothGattService s : new BluetoothGattService[]{info, beacon, gap}) shadowOf(g).addDiscoverableService(s);
            shadowOf(g).allowCharacteristicNotification(chars.get(IBEACON_SET_PASS_UUID));
            // The post runs only when a test turns the main looper, as await does through
            // Host.waitUntil.
            new Handler(Looper.getMainLooper()).post(() -> {
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowOf(g).notifyConnection(address);
            });
        });
    }

    /**
     * Takes characteristic UUIDs and byte arrays alternately; each characteristic is readable and
     * writable with no permissions, and an odd count throws at the missing value.
     */
    private BluetoothGattService service(UUID uuid, Object... charsAndValues) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < charsAndValues.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) charsAndValues[i],
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.setValue((byte[]) charsAndValues[i + 1]);
            service.addCharacteristic(c);
            chars.put(c.getUuid(), c);
        }
        return service;
    }

    /** Sends an iBeacon advertisement to every LE scan callback registered with the adapter. */
    public void advertise(int rssi, int major, int minor) {
        // Thirty bytes: a nine-byte prefix, the 16 UUID bytes, major and minor as big-endian
        // shorts, and one signed power byte (9 + 16 + 2 + 2 + 1). The short cast keeps only the
        // low 16 bits, so 65537 goes out as 1.
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .put(Utils.fromString(PROXIMITY_UUID.replace("-", ""))).putShort((short) major).putShort((short) minor)
                .put((byte) -59).array();
        // Iterates over a copy, because a callback may stop scanning, as connect's listener does,
        // and so change the registered list in mid-loop.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Scans for this beacon and connects to it as a caller does; answers the peripheral, connected. */
    public Peripheral connect(CentralManager manager) {
        // The order matters: the advertisement reaches only callbacks that startScanning has
        // registered.
        manager.init(RuntimeEnvironment.getApplication());
        manager.setPeripheralScanListener((central, peripheral) -> {
            manager.stopScanning();
            manager.connect(peripheral, this);
        });
        manager.startScanning();
        // Major 1 and minor 2, the same values the beacon service holds.
        advertise(-59, 1, 2);
        // Runs the main looper so that the posted connection, and the SDK's handling of it, happen
        // before the peripheral is fetched.
        await("connected");
        return manager.getPeripheral(device.getAddress());
    }

    /** Runs the main looper until the caller has heard an event starting so (at most 5 s); answers whether it has. */
    public boolean await(String event) {
        // A prefix match, so connected also accepts connected, needs authentication, and an event
        // heard earlier satisfies it at once.
        return Host.waitUntil(() -> heard.stream().anyMatch(e -> e.startsWith(event)), 5000);
    }

    @Override public void onConnected(Peripheral p, boolean needAuthentication) { heard.add("connected" + (needAuthentication ? ", needs authentication" : "")); }
    @Override public void onDisconnected(Peripheral p) { heard.add("disconnected"); }
    @Override public void onError(Peripheral p) { heard.add("error"); }
    @Override public void onAuthenticatingCompleted(Peripheral p) { heard.add("authenticated"); }
    @Override public void onAuthenticatingFailed(Peripheral p) { heard.add("authentication failed"); }
    /**
     * Change and read events are recorded by their event code, such as changed 3 after a major
     * change in the writer tests.
     */
    @Override public void onChangingCompleted(Peripheral p, PeripheralChangeEvent e) { heard.add("changed " + e.getEvent()); }
    @Override public void onChangingFailed(Peripheral p, PeripheralChangeEvent e) { heard.add("change failed " + e.getEvent()); }
    @Override public void onPasswordChangingCompleted(Peripheral p) { heard.add("password changed"); }
    @Override public void onPasswordChangingFailed(Peripheral p) { heard.add("password change failed"); }
    @Override public void onReadingCompleted(Peripheral p, PeripheralEvent e) { heard.add("read " + e.getEvent()); }
    @Override public void onReadingFailed(Peripheral p, PeripheralEvent e) { heard.add("read failed " + e.getEvent()); }
    @Override public void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder b) { heard.add("committed"); }
    @Override public void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder b, int index, int rollback) { heard.add("commit failed " + index + " " + rollback); }
}
