/*
 * Checks that property changes queued on MultiplePropertyChangeBuilder reach the beacon, and what
 * commit, rollback and resume do when a write is refused. Each test starts from the @Before state:
 * an authenticated connection, three changes queued and heard cleared. It then refuses chosen
 * characteristics on the simulated beacon and compares the reported events and the peripheral's
 * cached values.
 */
package com.sysanex.sdk.peripheral;

import static com.sysanex.sdk.BluetoothUuid.IBEACON_SET_MINOR_UUID;
import static com.sysanex.sdk.BluetoothUuid.IBEACON_SET_TXPOWER_UUID;
import static com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder.*;
import static org.junit.Assert.*;

import com.seldatix.certuniv.attend.Host;
import com.sysanex.sdk.Beacon;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiplePropertyChangeBuilderTest {
    private final CentralManager manager = CentralManager.getInstance();
    private final Beacon beacon = new Beacon("00:11:22:33:44:77", "LB1000");
    private Peripheral peripheral;
    private MultiplePropertyChangeBuilder builder;

    /** An authenticated caller queues major 300, minor 400 and tx power -20 dBm (were 1, 2 and -14). */
    @Before
    public void queueChanges() {
        peripheral = beacon.connect(manager);
        BluetoothGattWriter writer = manager.getBluetoothGattWriter();
        writer.setPeripheralAccessListener(beacon);
        writer.authenticate("000000");
        builder = writer.createMultiplePropertyChangeBuilder(beacon);
        assertTrue(builder.addChangeAction(CHANGE_MAJOR, 300));
        assertTrue(builder.addChangeAction(CHANGE_MINOR, 400));
        assertTrue(builder.addChangeAction(CHANGE_TX_POWER, -20));
        // A second change of minor is rejected, and so is kind 7; the queue keeps only the three
        // above.
        assertFalse(builder.addChangeAction(CHANGE_MINOR, 500));
        assertFalse(builder.addChangeAction(7, 1));
        // Cleared so that each test sees only the events of its commit.
        beacon.heard.clear();
    }

    @After
    public void close() {
        manager.disconnect();
        manager.close();
    }

    private void assertValues(int major, int minor, int txPower) {
        assertEquals(major, peripheral.getMajor());
        assertEquals(minor, peripheral.getMinor());
        assertEquals(txPower, peripheral.getCharacteristics().getTxPower().intValue());
    }

    /**
     * commit returning true is not the outcome; the result arrives later as an event, so the test
     * awaits it.
     */
    private void commitAndAwait(boolean rollbackIfFail, String event) {
        assertTrue(builder.commit(rollbackIfFail));
        assertTrue(beacon.await(event));
    }

    /** The changes are written one after another. */
    @Test
    public void commitWritesEveryChange() {
        commitAndAwait(false, "committed");
        assertValues(300, 400, -20);
    }

    @Test
    public void aRefusedChangeIsRolledBackWhenAsked() {
        // One refusal of minor with rollback asked: major, already written as 300, goes back to 1,
        // leaving all three values at 1, 2 and -14.
        beacon.refused.add(IBEACON_SET_MINOR_UUID);
        commitAndAwait(true, "commit failed 1 1");
        assertValues(1, 2, -14);

        // Two refusals of minor: the rollback does not finish, so major keeps 300 while minor and
        // tx power keep 2 and -14.
        beacon.refused.add(IBEACON_SET_MINOR_UUID);
        beacon.refused.add(IBEACON_SET_MINOR_UUID);
        commitAndAwait(true, "commit failed 1 0");
        assertValues(300, 2, -14);

        // Refusing tx power, the last change, rolls back both earlier writes.
        beacon.refused.add(IBEACON_SET_TXPOWER_UUID);
        commitAndAwait(true, "commit failed 2 1");
        assertValues(1, 2, -14);
    }

    @Test
    public void afterARefusedChangeTheCallerRollsBackOrResumes() {
        // Without rollback, the commit stops at the refused minor write and leaves the choice of
        // rollback or resume to the caller.
        beacon.refused.add(IBEACON_SET_MINOR_UUID);
        commitAndAwait(false, "commit failed 1 -1");
        assertTrue(builder.rollback());
        assertTrue(beacon.await("commit failed 1 1"));
        assertValues(1, 2, -14);

        beacon.heard.clear();
        beacon.refused.add(IBEACON_SET_MINOR_UUID);
        commitAndAwait(false, "commit failed 1 -1");
        assertTrue(builder.resume());
        assertTrue(beacon.await("committed"));
        assertValues(300, 400, -20);

        // After the full commit, rollback is retried until it is accepted. The expected values
        // show that it restores major and minor but leaves tx power at -20, and a second round
        // gives the same result.
        for (int i = 0; i < 2; i++) {
            beacon.heard.clear();
            assertTrue(Host.waitUntil(builder::rollback, 5000));
            assertTrue(beacon.await("commit failed 1 1"));
            assertValues(1, 2, -20);
        }
    }
}
