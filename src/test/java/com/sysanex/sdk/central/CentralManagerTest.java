/*
 * Drives CentralManager and its helpers under Robolectric against a simulated Beacon. The Beacon
 * receives the manager's callbacks, records them as strings in heard, and can refuse the services
 * or characteristics named in refused. Every test shares the singleton from getInstance(), so
 * @After stops scanning and closes it before the next test. Scanning is checked from the system
 * feature and adapter flags, through advertisements, to the listener. Connecting is checked
 * through characteristic reads, authentication, delayed and failing connects, and the executor
 * threads that repeated connects leave behind.
 */
package com.sysanex.sdk.central;

import static com.sysanex.sdk.BluetoothUuid.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;

import com.seldatix.certuniv.attend.Host;
import com.sysanex.sdk.Beacon;
import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.Peripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CentralManagerTest {
    private final CentralManager manager = CentralManager.getInstance();
    private final Beacon beacon = new Beacon("00:11:22:33:44:55", "LB1000");

    @After
    public void close() {
        // Both run after every test, including ones that never scanned or already disconnected, so
        // they must tolerate an idle manager.
        manager.stopScanning();
        manager.close();
    }

    /** A caller scans and hears of the beacon, with the values of its advertisement. */
    @Test
    public void scanReportsTheBeaconAndUpdatesItsCachedPeripheral() {
        // Collects every peripheral passed to the scan listener, in order, so later asserts can
        // count callbacks and compare identities.
        List<Peripheral> scanned = new ArrayList<>();
        manager.init(RuntimeEnvironment.getApplication());
        // Both checks fail before the shadow flags are set and pass after, with no second init, so
        // the manager reads feature and adapter state on each call rather than keeping what init
        // saw.
        assertFalse(manager.isBLESupported());
        assertFalse(manager.isBluetoothEnabled());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(manager.isBLESupported());
        assertTrue(manager.isBluetoothEnabled());
        manager.setPeripheralScanListener((central, peripheral) -> scanned.add(peripheral));
        assertTrue(manager.startScanning());
        assertTrue(manager.isScanning());

        // Delivery is synchronous: scanned.get(0) is read straight after advertise with no wait.
        beacon.advertise(-59, 258, 772);
        Peripheral p = scanned.get(0);
        assertEquals(Beacon.PROXIMITY_UUID, p.getProximityUUID());
        assertEquals("00:11:22:33:44:55", p.getBDAddress());
        assertEquals(258, p.getMajor());
        assertEquals(772, p.getMinor());
        assertEquals(-59, p.getMeasuredPower());
        assertEquals(1.011, p.getDistance(), 0.001);
        assertEquals(Proximity.Near, p.getProximity());
        assertTrue(p.isIBeacon());

        // A second advertisement from the same address reaches the listener as the identical
        // Peripheral, which getPeripheral also returns, so the cached object is updated in place.
        beacon.advertise(-30, 1, 2);
        assertSame(p, scanned.get(1));
        assertSame(p, manager.getPeripheral("00:11:22:33:44:55"));
        assertEquals(1, p.getMajor());
        assertEquals(2, p.getMinor());
        assertEquals(-30, p.getRssi());
        // The same object moves from Near at rssi -59 to Immediate at -30, so proximity is
        // recomputed on every advertisement.
        assertEquals(Proximity.Immediate, p.getProximity());

        // Neither advertisement below is heard: the first comes after stopScanning, the second
        // after close, which also ends the scan restarted just before it. scanned stays at the two
        // entries seen above.
        manager.stopScanning();
        assertFalse(manager.isScanning());
        beacon.advertise(-59, 3, 4);
        manager.startScanning();
        manager.close();
        beacon.advertise(-59, 3, 4);
        assertEquals(2, scanned.size());
        assertFalse(manager.isScanning());

        // After close, calling init and setting the listener again is enough for scanning to
        // report once more.
        manager.init(RuntimeEnvironment.getApplication());
        manager.setPeripheralScanListener((central, peripheral) -> scanned.add(peripheral));
        assertTrue(manager.startScanning());
        beacon.advertise(-59, 5, 6);
        assertEquals(3, scanned.size());

        // A second init while scanning, with a new listener, sends later advertisements only to
        // the new list: scanned stays at 3 and rescanned gets 1, so the listener is replaced, not
        // added to. startScanning still returns true although a scan was already running.
        List<Peripheral> rescanned = new ArrayList<>();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setPeripheralScanListener((central, peripheral) -> rescanned.add(peripheral));
        assertTrue(manager.startScanning());
        beacon.advertise(-59, 7, 8);
        assertEquals(3, scanned.size());
        assertEquals(1, rescanned.size());
    }

    /** A forced scan turns Bluetooth off afterwards only when it turned it on. */
    @Test
    public void aForcedScanLeavesBluetoothAsTheUserHadIt() {
        // Bluetooth is already on before the forced scan, so stopScanning must leave it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Works on a CentralManagerDelegate directly, through the Central type, instead of the
        // singleton.
        Central central = new CentralManagerDelegate(RuntimeEnvironment.getApplication());
        central.setPeripheralScanListener((c, p) -> {});
        central.startScanning(true);
        central.stopScanning();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // With Bluetooth reported unsupported, this half has no assert and passes as long as
        // neither call throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        central = new CentralManagerDelegate(RuntimeEnvironment.getApplication());
        central.setPeripheralScanListener((c, p) -> {});
        central.startScanning(true);
        central.stopScanning();
    }

    /** A manager that has no context yet, as getInstance() gives it before init. */
    @Test
    public void beforeInitNothingIsConnectedAndEachConnectReportsOneError() throws Exception {
        // Only supplies a Peripheral to pass below; its events are cleared so that heard shows
        // only the fresh manager's.
        Peripheral p = beacon.connect(manager);
        beacon.heard.clear();
        // Builds a separate CentralManager by reflection, bypassing getInstance, so init has never
        // been called on it.
        java.lang.reflect.Constructor<CentralManager> constructor = CentralManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CentralManager fresh = constructor.newInstance();
        assertFalse(fresh.isConnected());
        assertFalse(fresh.isBLESupported());
        fresh.connect(p, beacon);
        fresh.connectWithDelay(p, beacon);
        // connectWithDelay's error is already recorded with no await, so without a context it
        // fails at once instead of after its delay.
        assertEquals("[error, error]", beacon.heard.toString());
    }

    /** A caller connects to a scanned beacon and reads its characteristics. */
    @Test
    public void connectReadsTheBeaconsCharacteristics() {
        Peripheral p = beacon.connect(manager);
        // No await is needed: both events are recorded by the time beacon.connect returns,
        // connected first.
        assertEquals("[connected, needs authentication]", beacon.heard.toString());
        assertTrue(manager.isConnected());
        assertEquals("LB1000", p.getModelNumber());
        assertEquals("Maker", p.getManufacturerName());
        Peripheral.Characteristics c = p.getCharacteristics();
        assertEquals(-14, c.getTxPower().intValue());
        assertEquals(6.0f, c.getAdvertisementIntervalTime(), 0);
        assertEquals("1.2", c.getSoftwareVersion());
        assertEquals("B", c.getHardwareVersion());
        assertEquals(Peripheral.AUTH_NEED_AUTHENTICATION, p.needAuthentication());

        // disconnect, unlike disconnectWithDelay below, records disconnected before it returns.
        manager.disconnect();
        assertEquals("[connected, needs authentication, disconnected]", beacon.heard.toString());
        assertFalse(manager.isConnected());
    }

    @Test
    public void aBeaconLackingSomeCharacteristicsConnectsWithoutTheirValues() {
        // Removes these four characteristics from the simulated beacon's services before
        // connecting, so the connect finds none of them.
        for (UUID uuid : new UUID[]{IBEACON_SET_TXPOWER_UUID, IBEACON_SET_ADVINT_UUID, FIRMWARE_REVISION_UUID, HARDWARE_REVISION_UUID}) {
            BluetoothGattCharacteristic missing = beacon.chars.get(uuid);
            missing.getService().getCharacteristics().remove(missing);
        }
        Peripheral.Characteristics c = beacon.connect(manager).getCharacteristics();
        // The connect still succeeds, and the missing values come back as 0.0 for the interval and
        // null for both version strings.
        assertEquals(0.0f, c.getAdvertisementIntervalTime(), 0);
        assertNull(c.getSoftwareVersion());
        assertNull(c.getHardwareVersion());

        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(beacon);
        // Authentication still succeeds, but the tx power change fails because its characteristic
        // was removed above. The failure arrives as an event, not an exception.
        writer.authenticate("000000");
        writer.changeTxPower(-20);
        assertEquals("[connected, needs authentication, authenticated, change failed 1]", beacon.heard.toString());
    }

    @Test
    public void delayedConnectAndDisconnectAndFailedDiscoveryOrRead() {
        Peripheral p = beacon.connect(manager);
        // disconnectWithDelay is asynchronous, so the test waits for its event before checking
        // isConnected.
        manager.disconnectWithDelay();
        assertTrue(beacon.await("disconnected"));
        assertFalse(manager.isConnected());

        beacon.heard.clear();
        manager.connectWithDelay(p, beacon);
        assertTrue(beacon.await("connected"));
        assertTrue(manager.isConnected());

        beacon.heard.clear();
        // Refusing the service makes the connect report error and leaves the manager disconnected.
        beacon.refused.add(BluetoothUuid.IBEACON_SERVICE_UUID);
        manager.connect(p, beacon);
        assertTrue(beacon.await("error"));
        assertFalse(manager.isConnected());

        beacon.heard.clear();
        // Refusing the major characteristic during connect also ends in error, here preceded by a
        // disconnected event.
        beacon.refused.add(BluetoothUuid.IBEACON_SET_MAJOR_UUID);
        manager.connect(p, beacon);
        assertTrue(beacon.await("error"));
        assertEquals("[disconnected, error]", beacon.heard.toString());
    }

    @Test
    public void aConnectionConnectsAgainAfterAnError() {
        Peripheral p = beacon.connect(manager);
        manager.disconnect();
        beacon.heard.clear();
        // A hand-built BLEConnection around its own delegate, used to show that one connection
        // object can be reused after a failure.
        BLEConnection connection = new BLEConnection(RuntimeEnvironment.getApplication(), p, beacon, null,
                new CentralManagerDelegate(RuntimeEnvironment.getApplication()));
        beacon.refused.add(BluetoothUuid.IBEACON_SERVICE_UUID);
        connection.connect();
        assertTrue(beacon.await("error"));
        // The same object connects successfully without the refusal being cleared, so the refusal
        // applied only to the first attempt.
        connection.connect();
        assertTrue(beacon.await("connected"));
        connection.disconnect();
    }

    /**
     * Counts live threads with the pool- prefix that Executors' default thread factory gives its
     * threads.
     */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void eachConnectLeavesOnlyItsOwnThreadPool() {
        Peripheral p = beacon.connect(manager);
        // Baseline taken after the first connect.
        long threads = poolThreads();
        for (int i = 0; i < 3; i++) {
            beacon.heard.clear();
            manager.connectWithDelay(p, beacon);
            assertTrue(beacon.await("connected"));
        }
        // After three more delayed connects, the count may exceed the baseline by at most one, so
        // pools from earlier connects must end and only the latest one's may remain.
        assertTrue(Host.waitUntil(() -> poolThreads() <= threads + 1, 5000));
    }
}
