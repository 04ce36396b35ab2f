/*
 * Tests the SDK's BluetoothGattWriter against Beacon. connect builds a beacon of the given model
 * and connects the CentralManager from getInstance to it. It then makes the beacon the writer's
 * access listener and clears what the beacon heard, so assertions see only the writer's events.
 * Results are checked in three places: the event lines in heard, the bytes left in the beacon's
 * characteristics, and the Peripheral the SDK updates. The manager is disconnected and closed
 * after each test.
 */
package com.sysanex.sdk.central;

import static com.sysanex.sdk.BluetoothUuid.*;
import static org.junit.Assert.*;

import android.os.Parcel;

import com.sysanex.sdk.Beacon;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.time.SleepTimeImpl;
import com.sysanex.sdk.time.TimeImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGattWriterTest {
    private final CentralManager manager = CentralManager.getInstance();
    private Beacon beacon;
    private Peripheral peripheral;

    @After
    public void close() {
        manager.disconnect();
        manager.close();
    }

    /** Connects to a beacon of this model and hands out the writer, listened to by the beacon's recorder. */
    private BluetoothGattWriter connect(String model) {
        beacon = new Beacon("00:11:22:33:44:66", model);
        peripheral = beacon.connect(manager);
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(beacon);
        // Drops the connection event, so heard starts at the writer's first event.
        beacon.heard.clear();
        return writer;
    }

    private String written(java.util.UUID characteristic) {
        // Decodes with the platform charset, which suits text values such as the password.
        return new String(beacon.chars.get(characteristic).getValue());
    }

    /** A caller authenticates with the beacon's password. */
    @Test
    public void authenticateWithPassword() {
        BluetoothGattWriter writer = connect("LB1000");
        // The event is already in heard when authenticate returns, without any looper wait.
        writer.authenticate("123456");
        assertEquals("[authenticated]", beacon.heard.toString());
        assertEquals("123456", written(IBEACON_SET_PASS_UUID));
    }

    @Test
    public void delayedRefusedAndMalformedAuthentication() {
        BluetoothGattWriter writer = connect("LB1000");
        // The delayed variant is awaited instead of being checked on return.
        writer.authenticateWithDelay("123456");
        assertTrue(beacon.await("authenticated"));

        // Each case reconnects afresh: the right password with its write refused, a five-digit
        // password, and one with a letter among the digits; each ends in failure and then
        // disconnection.
        for (String password : new String[]{"123456", "12345", "12a456"}) {
            writer = connect("LB1000");
            if (password.equals("123456")) beacon.refused.add(IBEACON_SET_PASS_UUID);
            writer.authenticate(password);
            // Only the first two events are compared, and the password names the failing case.
            assertEquals(password, "[authentication failed, disconnected]", beacon.heard.subList(0, 2).toString());
            assertFalse(manager.isConnected());
        }
    }

    /** An authenticated caller changes the beacon's major. */
    @Test
    public void changeMajor() {
        BluetoothGattWriter writer = connect("LB1000");
        writer.authenticate("000000");
        writer.changeMajor(300);
        assertEquals("[authenticated, changed 3]", beacon.heard.toString());
        assertEquals(300, peripheral.getMajor());
        // 300 is written big-endian: 300 = 1 × 256 + 44.
        assertArrayEquals(new byte[]{1, 44}, beacon.chars.get(IBEACON_SET_MAJOR_UUID).getValue());
    }

    @Test
    public void aChangeEventSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR, "7"), 0);
        // Writing leaves the position at the end, so it is rewound to 0 before reading.
        parcel.setDataPosition(0);
        PeripheralChangeEvent event = parcel.readParcelable(PeripheralChangeEvent.class.getClassLoader());
        assertEquals("CHANGE_MAJOR, value : 7", event.toString());
    }

    @Test
    public void eachChangeUpdatesThePeripheral() {
        BluetoothGattWriter writer = connect("LB1000");
        writer.authenticate("000000");
        writer.changeTxPower(-20);
        writer.changeAdvertisementTimeInterval(2.0f);
        writer.changeProximityUUID("11111111-2222-3333-4444-55555555aaaa");
        writer.changeMinor(400);
        writer.changePassword("654321");
        // Each change reports its event code (tx power 1, interval 5, UUID 2, minor 4), and a
        // password change reports both password changed and changed 6.
        assertEquals("[authenticated, changed 1, changed 5, changed 2, changed 4, password changed, changed 6]", beacon.heard.toString());
        Peripheral.Characteristics c = peripheral.getCharacteristics();
        assertEquals(-20, c.getTxPower().intValue());
        assertEquals(2.0f, c.getAdvertisementIntervalTime(), 0);
        assertEquals("11111111-2222-3333-4444-55555555AAAA", peripheral.getProximityUUID());
        assertEquals(400, peripheral.getMinor());
        assertEquals("654321", written(IBEACON_SET_PASS_UUID));

        // LB2050 takes changes without authenticate, and also takes current time (7), sleep time
        // (8), name (9) and LED mode (10); its reads report 100 and 101.
        writer = connect("LB2050");
        writer.changeTxPower(-8);
        writer.changeAdvertisementTimeInterval(0.5f);
        writer.changeProximityUUID("11111111222233334444555555555555");
        writer.changeCurrentTime(new TimeImpl(14, 5));
        writer.changeSleepTime(new SleepTimeImpl(true, 23, 0, 7, 30));
        writer.changeBdName("a name of twenty-eight bytes");
        writer.changeLEDMode(2);
        // Set on the beacon after the writes, so the reads must fetch these values (minute 6,
        // power -62) rather than echo what was written.
        beacon.chars.get(IBEACON_SET_CURRENT_TIME).setValue(new byte[]{14, 6});
        beacon.chars.get(IBEACON_SET_MPOWER_UUID).setValue(new byte[]{-62});
        writer.readCurrentTime();
        writer.readMeasuredPower();
        assertEquals("[changed 1, changed 5, changed 2, changed 7, changed 8, changed 9, changed 10, read 100, read 101]", beacon.heard.toString());
        c = peripheral.getCharacteristics();
        assertEquals(-8, c.getTxPower().intValue());
        assertEquals(0.5f, c.getAdvertisementIntervalTime(), 0);
        // The dashless UUID written earlier comes back in dashed form.
        assertEquals("11111111-2222-3333-4444-555555555555", peripheral.getProximityUUID());
        assertEquals(6, c.getCurrentTime().getMinute());
        assertEquals(7, c.getSleepTime().getEndTimeHour());
        assertEquals("a name of twenty-eight bytes", peripheral.getBDName());
        assertEquals(2, c.getLedMode());
        assertEquals(-62, peripheral.getMeasuredPower());

        beacon.heard.clear();
        // The delayed variants finish asynchronously, in no asserted order.
        writer.changeTxPowerWithDelay(-4);
        writer.changeAdvertisementTimeIntervalWithDelay(1.0f);
        writer.changeProximityUUIDWithDelay(Beacon.PROXIMITY_UUID);
        writer.changeMajorWithDelay(7);
        writer.changeMinorWithDelay(8);
        writer.changePasswordWithDelay("111111");
        writer.changeCurrentTimeWithDelay(new TimeImpl(15, 0));
        writer.changeSleepTimeWithDelay(new SleepTimeImpl(false, 0, 0, 0, 0));
        writer.changeBdNameWithDelay("peb");
        writer.changeLEDModeWithDelay(0);
        // Eleven events for ten calls, since the password change reports two.
        assertTrue(com.seldatix.certuniv.attend.Host.waitUntil(() -> beacon.heard.size() == 11, 5000));
        // Sorting gives a fixed order; as strings, changed 10 sorts before changed 2.
        beacon.heard.sort(null);
        assertEquals("[changed 1, changed 10, changed 2, changed 3, changed 4, changed 5, changed 6, changed 7, changed 8, changed 9, password changed]", beacon.heard.toString());
        assertEquals(7, peripheral.getMajor());
        assertEquals("peb", peripheral.getBDName());
    }

    @Test
    public void aSecondConnectionOnTheSameManagerChangesWithDelay() {
        connect("LB1000");
        // A second beacon, connected through the same manager and scanned for after the first
        // connection.
        Beacon second = new Beacon("00:11:22:33:44:88", "LB2050");
        manager.setPeripheralScanListener((central, p) -> {
            manager.stopScanning();
            manager.connect(p, second);
        });
        manager.startScanning();
        second.advertise(-59, 1, 2);
        assertTrue(second.await("connected"));
        // The writer is fetched from the manager again, so its listener becomes the second beacon.
        manager.getBluetoothGattWriter().setPeripheralAccessListener(second);
        manager.getBluetoothGattWriter().changeMajorWithDelay(7);
        assertTrue(second.await("changed 3"));
    }

    @Test
    public void changesFailOutsideTheTableOrRangeOnModelsLackingThemAndWhenNotConnected() {
        // On LB2050, each bad value fails with its own event code, in call order: tx power 5,
        // interval 1.5, a non-UUID, major 65536, minor -1, a five-digit password, hour 24, minute
        // 60, a name over 31 bytes and LED mode 3.
        BluetoothGattWriter writer = connect("LB2050");
        writer.changeTxPower(5);
        writer.changeAdvertisementTimeInterval(1.5f);
        writer.changeProximityUUID("xyz");
        writer.changeMajor(65536);
        writer.changeMinor(-1);
        writer.changePassword("12345");
        writer.changeCurrentTime(new TimeImpl(24, 0));
        writer.changeSleepTime(new SleepTimeImpl(true, 22, 60, 6, 0));
        writer.changeBdName("a name of more than thirty-one bytes");
        writer.changeLEDMode(3);
        // One refusal makes the next major change fail even though its value is valid, which gives
        // the last change failed 3.
        beacon.refused.add(IBEACON_SET_MAJOR_UUID);
        writer.changeMajor(5);
        assertEquals("[change failed 1, change failed 5, change failed 2, change failed 3, change failed 4, password change failed, "
                + "change failed 6, change failed 7, change failed 8, change failed 9, change failed 10, change failed 3]", beacon.heard.toString());

        // On LB1000, the reads and the time, sleep, name and LED changes fail despite valid values
        // and authentication.
        writer = connect("LB1000");
        writer.authenticate("000000");
        writer.readCurrentTime();
        writer.readMeasuredPower();
        writer.changeCurrentTime(new TimeImpl(14, 5));
        writer.changeSleepTime(new SleepTimeImpl(true, 23, 0, 7, 30));
        writer.changeBdName("name");
        writer.changeLEDMode(1);
        manager.disconnect();
        writer.changeMajor(5);
        assertEquals("[authenticated, read failed 100, read failed 101, change failed 7, change failed 8, change failed 9, "
                + "change failed 10, disconnected, change failed 5, change failed 3]", beacon.heard.toString());
        // The peripheral keeps major 1, the value the beacon advertised, after the refused and
        // disconnected changes.
        assertEquals(1, peripheral.getMajor());
    }
}
