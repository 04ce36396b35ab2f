/*
 * Validates beacon settings and writes them to the connected BLE peripheral through a
 * BLEConnection, reporting rejected input to a PeripheralAccessListener. Each change method first
 * passes testGlobalPrecondition, then checkState moves the shared CentralStateProvider from
 * authenticated to changing-single-property, or lets a changing-multiple-property batch continue.
 * On invalid input a single change is returned to authenticated and a failure callback fires;
 * valid input is handed to the matching write or read call on the connection. The WithDelay
 * variants schedule a task holding this writer and the value on the executor, 500 ms later. The
 * listener must be set before any checked method runs.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.task.AuthenticateTask;
import com.sysanex.sdk.central.task.ChangeTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.TimeIntervalConverterForNordicBased;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.TxPowerConverterForNordicBased;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes BLE attributes to the connected peripheral.
 */

public class BluetoothGattWriter {

    private final String LOG_TAG = BluetoothGattWriter.class.getSimpleName();

    /**
     * Held weakly so the writer does not keep the connection alive; each method calls get() again
     * rather than caching a strong reference beyond its own frame.
     */
    private WeakReference<BLEConnection> connectionRef;
    /**
     * Must be set through setPeripheralAccessListener before authenticate or any change method, or
     * testGlobalPrecondition throws IllegalStateException.
     */
    private PeripheralAccessListener accessListener;
    /**
     * Weak as well; if the executor has been collected, every WithDelay method silently schedules
     * nothing and reports no failure.
     */
    private WeakReference<ScheduledExecutorService> executorService;
    private WeakReference<CentralStateProvider> centralStateProviderRef;

    /**
     * The connection must be non-null here, since getCentralStateProvider is called on it at once.
     */
    public BluetoothGattWriter(BLEConnection connection, ScheduledExecutorService service) {
        connectionRef = new WeakReference<>(connection);
        executorService = new WeakReference<>(service);
        centralStateProviderRef = new WeakReference<>(connection.getCentralStateProvider());
    }

    /**
     * Exact character count required for a password, both when authenticating and when changing
     * it.
     */
    private final int PASSWORD_SIZE = 6;
    /**
     * Largest unsigned 16-bit value; major and minor are accepted only within 0 to this value
     * inclusive.
     */
    private final int MAJOR_MINOR_HIGHER_LIMIT = 65535;
    /**
     * A proximity UUID is 128 bits, which is 32 hexadecimal digits once dashes are removed.
     */
    private final int UUID_LENGTH = 32;
    /**
     * Delay in milliseconds before a WithDelay task runs; paired with TimeUnit.MILLISECONDS at
     * each schedule call.
     */
    private final int TASK_DELAY_TIME = 500;

    /**
     * Fails fast with IllegalStateException before any state is read or changed, so a missing
     * listener or a collected connection never leaves the state machine half-updated.
     */
    private void testGlobalPrecondition() {
        if (accessListener == null)
            throw new IllegalStateException("PeripheralAccessListener is null...");
        if (connectionRef.get() == null)
            throw new IllegalStateException("BLEConnection is null...");
    }

    /**
     * Gates every change and read on the shared state. From authenticated it claims the
     * single-property state and returns true; inside a multiple-property change it leaves the
     * state as is and returns true. In any other state it resets to authenticated, fires a failure
     * callback itself and returns false.
     */
    private boolean checkState(BLEConnection connection, CentralStateProvider centralStateProvider) {
        Log.d(LOG_TAG, "checkState() : state : " + centralStateProvider.getCurrentState());

        // Identity comparison: the provider hands out state objects and the current one is
        // compared by reference.
        if (centralStateProvider.getCurrentState() == centralStateProvider
                .getAuthenticatedState()) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getChangingSinglePropertyState());
            return true;
        } else if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingMultiplePropertyState()) {
            return true;
        } else {
            // Any other state, such as one where a single change is already in progress, is
            // rejected here and put back to authenticated.
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return false;
        }

    }

    /**
     * request authenticating password to Peripheral. If the password is not a
     * 6-digit number, it invokes onAuthenticatingFailed() and disconnects.
     *
     * @param password 6-digits number
     */
    public void authenticate(String password) {
        Log.d(LOG_TAG, "authenticate() is called...");

        // Authentication skips checkState; the central state is neither read nor changed here.
        testGlobalPrecondition();

        CentralStateProvider centralStateProvider = connectionRef.get()
                .getCentralStateProvider();
        // The length test runs first, so the numeric parse below only ever sees six characters;
        // "12345" fails here, and null also lands here and is reported the same way.
        if (password == null || password.length() != PASSWORD_SIZE) {
            // Failure is reported to the listener before the disconnection is announced and the
            // link is closed.
            accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());
            connectionRef.get().notifyDisconnection();
            connectionRef.get().disconnect();
            return;
        }
        if (password != null) {
            try {
                // The parsed value is discarded; the call only rejects non-numeric input such as
                // "12a456" by throwing NumberFormatException.
                Integer.valueOf(password);
            } catch (NumberFormatException nfe) {
                accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());
                connectionRef.get().notifyDisconnection();
                connectionRef.get().disconnect();
                return;
            }
        }

        if (connectionRef.get() != null) {
            connectionRef.get().authenticate(password);
        }
    }

    /**
     * initialize PeripheralAccessListener.
     * It is also handed to the connection.
     */
    public void setPeripheralAccessListener(PeripheralAccessListener accessListener) {
        // Stores the listener for this writer's own callbacks and forwards it to the connection;
        // if the connection has been collected, it is only stored here.
        Log.d(LOG_TAG, "setPeripheralAccessListener() is called...");
        this.accessListener = accessListener;
        if (connectionRef.get() != null) {
            connectionRef.get().setPeripheralAccessListener(accessListener);
        }
    }

    /**
     * change BLE device's TX power by power level.
     *
     * @param txpower one of the power levels supported by the device model
     */
    public void changeTxPower(int txpower) {
        Log.d(LOG_TAG, "changeTxPower() : txpower : " + txpower);

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // On rejection the state is set to authenticated again and a TX power failure is reported
        // as well.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
            return;
        }

        // The table of accepted levels depends on whether the peripheral's model number marks it
        // as a Nordic-based device.
        int[] TXPOWER_ARRAY = null;
        if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
            TXPOWER_ARRAY = TxPowerConverterForNordicBased.TXPOWER_ARRAY;
        } else {
            TXPOWER_ARRAY = TxPowerConverter.TXPOWER_ARRAY;
        }

        // Linear scan for an exact match; a level absent from the table falls through the loop to
        // the failure path below.
        for (int power : TXPOWER_ARRAY) {
            if (txpower == power) {
                if (connectionRef.get() != null) {

                    if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                        // Nordic-based devices receive the requested level unchanged.
                        connectionRef.get().writeTxPower(txpower);

                    } else {
                        // Other devices receive a position looked up by TxPowerConverter rather
                        // than the level itself.
                        int index = TxPowerConverter.convertTxPowerToIndex(txpower);
                        if (index < 0 || index > 15) {
                            Log.d(LOG_TAG, "Not allowed power level.");
                            centralStateProvider
                                    .setCurrentState(centralStateProvider
                                            .getAuthenticatedState());
                            accessListener
                                    .onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                                            PeripheralChangeEvent
                                                    .createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
                        }

                        connectionRef.get().writeTxPower(index);
                    }
                }
                // Returns after a match even when the connection has been collected in the
                // meantime; no failure is reported in that case.
                return;
            }
        }

        // Only a single change is put back to authenticated; a multiple-property change keeps its
        // state and just receives the failure callback.
        if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingSinglePropertyState()) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
        } else if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingMultiplePropertyState()) {

        }
        accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
    }

    /**
     * change BLE device's advertisement time interval.
     *
     * @param interval one of the intervals supported by the device model
     */
    public void changeAdvertisementTimeInterval(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : interval : " + interval);

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();

        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : state : " + centralStateProvider.getCurrentState());
        // Same gate as the other change methods: a rejected state is reset to authenticated and
        // reported with an advertisement-interval event.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        // The model number decides the interval table below, so a device with no model number is
        // rejected before any lookup.
        if (connectionRef.get().getCurrentPeripheral().getModelNumber() == null) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
            return;
        }

        float[] INTERVAL_ARRAY = null;
        if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
            INTERVAL_ARRAY = TimeIntervalConverterForNordicBased.INTERVAL_ARRAY;
        } else {
            INTERVAL_ARRAY = TimeIntervalConverter.INTERVAL_ARRAY;
        }

        // Exact float equality: the caller must pass a value exactly as stored in the table, since
        // a nearby float such as one produced by arithmetic will not match.
        for (float period : INTERVAL_ARRAY) {
            if (interval == period) {
                if (connectionRef.get() != null) {
                    if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                        // Nordic-based devices get tenths as an integer, truncated toward zero by
                        // the cast; a matching value of 152.5 is written as 1525.
                        connectionRef.get().writeAdvertisementInterval((int) (interval * 10));
                    } else {
                        // Other devices get the interval's position as computed by
                        // TimeIntervalConverter.
                        connectionRef.get().writeAdvertisementInterval(
                                TimeIntervalConverter.convertTimeIntervalToIndex(interval));
                    }
                }
                return;
            }
        }

        // Invalid interval: a single change returns to authenticated, a multiple-property change
        // keeps its state, and the failure callback fires in both cases.
        if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingSinglePropertyState()) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
        } else if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingMultiplePropertyState()) {

        }
        accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
    }

    /**
     * change Proximity UUID.
     *
     * @param uuid 32 hexadecimal digits; dashes are ignored.
     */
    public void changeProximityUUID(String uuid) {
        Log.d(LOG_TAG, "changeProximityUUID() : uuid : " + uuid + ", length : " + (uuid == null ? 0 : uuid.length()));
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();

        Log.d(LOG_TAG, "changeProximityUUID() : state : " + centralStateProvider.getCurrentState());
        // A rejected state is reset and reported with a proximity-UUID event before the UUID is
        // even looked at.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
            return;
        }

        String uuid_without_dash = null;
        if (uuid != null) {
            // replaceAll treats "-" as a regular expression matching a literal dash, so every dash
            // is removed wherever it appears, not only at the usual group boundaries.
            uuid_without_dash = uuid.replaceAll("-", "");
        }

        Log.d(LOG_TAG, "changeProximityUUID() : uuidWithoutDash : " + uuid_without_dash);
        // The canonical 36-character form with four dashes becomes 32 characters here and passes;
        // 31 or 33 digits, or any non-hex character such as "g", fall through to the failure path.
        if (uuid_without_dash != null && uuid_without_dash.length() == UUID_LENGTH && uuid_without_dash.matches("^[0-9a-fA-F]+$")) {
            if (connectionRef.get() != null) {
                // The dash-free string is what gets written, not the caller's original form.
                connectionRef.get().writeProximityUUID(uuid_without_dash);
            }
            return;
        }


        // Rejected UUID: a single change returns to authenticated, a batch keeps its state, and
        // the failure is reported either way.
        if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingSinglePropertyState()) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
        } else if (centralStateProvider.getCurrentState() == centralStateProvider
                .getChangingMultiplePropertyState()) {

        }
        accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
    }

    /**
     * Writes a second UUID straight to the connection, with neither a state check nor format
     * validation, unlike changeProximityUUID.
     */
    private void changeUUID2(String uuid) {
        Log.d(LOG_TAG, "changeUUID2() : uuid : " + uuid);
        testGlobalPrecondition();

        if (connectionRef.get() != null) {
            connectionRef.get().writeSecondProximityUuid(uuid);
        }
    }

    /**
     * change Major, between 0 and 65535.
     *
     * @param major between 0 and 65535
     */
    public void changeMajor(int major) {
        Log.d(LOG_TAG, "changeMajor() : major : " + major);

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // A rejected state is reset and reported with a major-change event.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        // Inclusive range: 0 and 65535 are written, while -1 and 70000 are rejected.
        if (major < 0 || major > MAJOR_MINOR_HIGHER_LIMIT) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writeMajor(major);
        }
    }

    /**
     * change Minor between 0 and 65535.
     *
     * @param minor between 0-65535.
     */
    public void changeMinor(int minor) {
        Log.d(LOG_TAG, "changeMinor() : minor : " + minor);

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // A rejected state is reset and reported with a minor-change event.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        // Same inclusive 0 to 65535 range as major; 65536 is the first value refused.
        if (minor < 0 || minor > MAJOR_MINOR_HIGHER_LIMIT) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writeMinor(minor);
        }
    }

    /**
     * change BLE device's password. It should be 6 characters long.
     *
     * @param password 6-digit-number
     */
    public void changePassword(String password) {
        Log.d(LOG_TAG, "changePassword() is called...");

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // Password failures fire two callbacks, the password-specific one first and then the
        // generic change failure.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent
                    .createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));

            return;
        }

        // Only the length is checked here; null and any string not exactly six characters long are
        // refused.
        if (password == null || password.length() != PASSWORD_SIZE) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            // Both callbacks fire again here, in the same order as the state-rejection path above.
            accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(), PeripheralChangeEvent
                    .createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writePassword(password);
        }
    }

    /**
     * change Current time. Hour must be 0-23 and minute 0-59.
     */
    public void changeCurrentTime(Time time) {
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + time);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // The Time object must be non-null; its getters below are called without a null check.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME));
            return;
        }

        // Inclusive bounds per field: 23:59 is accepted, while 24:00 or 12:60 is rejected.
        if (time.getHour() < 0 || time.getHour() > 23 || time.getMinute() < 0 || time.getMinute() > 59) {
            if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState())
                centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
            else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState())
                ;

            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writeCurrentTime(time);
        }
    }

    /**
     * read current time.
     */
    public void readCurrentTime() {
        Log.d(LOG_TAG, "readCurrentTime()");
        // Unlike the change methods, no global precondition runs here; the connection and listener
        // are used as they are.
        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // Reads also go through checkState, so a read from the authenticated state claims the
        // single-property state like a write does.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            // Read failures use onReadingFailed with a PeripheralEvent instead of a change event.
            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().readCurrentTime();
        }
    }

    /**
     * read Measured Power.
     */
    public void readMeasuredPower() {
        Log.d(LOG_TAG, "readMeasuredPower()");
        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();
        // Same gate as readCurrentTime, with failures reported as a measured-power read event.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().readMeasuredPower();
        }
    }

    /**
     * change sleep time. Start and end hours must be 0-23 and minutes 0-59.
     */
    public void changeSleepTime(SleepTime sleeptime) {
        Log.d(LOG_TAG, "changeSleepTime() : sleepTime : " + sleeptime);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        // The SleepTime object must be non-null; its getters are called without a null check.
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));
            return;
        }

        // The start time is validated first; if both start and end are out of range, only one
        // failure callback fires.
        if (sleeptime.getStartTimeHour() < 0 || sleeptime.getStartTimeHour() > 23 || sleeptime.getStartTimeMinute() < 0 || sleeptime.getStartTimeMinute() > 59) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));
        } else if (sleeptime.getEndTimeHour() < 0 || sleeptime.getEndTimeHour() > 23 || sleeptime.getEndTimeMinute() < 0 || sleeptime.getEndTimeMinute() > 59) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));
        } else {
            // The else-if chain means a write happens only when both times pass, without needing
            // an early return.
            if (connectionRef.get() != null) {
                connectionRef.get().writeSleepTime(sleeptime);
            }
        }
    }

    /**
     * change Bluetooth(TM) name. Bluetooth name should not exceed 31bytes.
     *
     * @param bdname the max length of bytes of bdname should be 31.
     */
    public void changeBdName(String bdname) {
        Log.d(LOG_TAG, "changeBdName() : bdname : " + bdname);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME));
            return;
        }

        // Length is measured in bytes using the platform default charset, not in characters.
        Log.d(LOG_TAG, "changeBdName() : bytes.length : " + (bdname == null ? 0 : bdname.getBytes().length));
        // With UTF-8, a 16-character name whose characters take two bytes each is 32 bytes and is
        // rejected; 31 single-byte characters pass.
        if (bdname == null || bdname.getBytes().length > 31) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writeBdName(bdname);
        }

    }

    /**
     * change LED mode.
     *
     * @param mode between -1 and 2
     */
    public void changeLEDMode(int mode) {
        Log.d(LOG_TAG, "changeLEDMode() : mode : " + mode);

        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();

        CentralStateProvider centralStateProvider = connection
                .getCentralStateProvider();
        if (!checkState(connection, centralStateProvider)) {
            centralStateProvider.setCurrentState(centralStateProvider
                    .getAuthenticatedState());
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE));
            return;
        }

        // Four modes are accepted: -1, 0, 1 and 2; anything else is reported as an LED mode
        // failure.
        if (mode < -1 || mode > 2) {
            if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingSinglePropertyState()) {
                centralStateProvider.setCurrentState(centralStateProvider
                        .getAuthenticatedState());
            } else if (centralStateProvider.getCurrentState() == centralStateProvider
                    .getChangingMultiplePropertyState()) {

            }
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE));
            return;
        }

        if (connectionRef.get() != null) {
            connectionRef.get().writeLEDMode(mode);
        }
    }

    /**
     * Schedules authentication once, 500 ms from now; no precondition or validation runs at
     * scheduling time.
     */
    public void authenticateWithDelay(String password) {
        Log.d(LOG_TAG, "authenticateWithDelay() is called...");
        if (executorService.get() != null) {
            executorService.get().schedule(new AuthenticateTask(this, password),
                    TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules a single run of a ChangeTask tagged with a TX power event and carrying the level;
     * nothing is checked at scheduling time.
     */
    public void changeTxPowerWithDelay(int txpower) {
        Log.d(LOG_TAG, "changeTxPowerWithDelay() : txpower : " + txpower);
        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER),
                            txpower), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Same pattern as the TX power variant, with an advertisement-interval event and the float
     * interval.
     */
    public void changeAdvertisementTimeIntervalWithDelay(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeIntervalWithDelay() : interval : " + interval);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL),
                            interval), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The UUID is handed on as given, dashes and all; no check runs at scheduling time.
     */
    public void changeProximityUUIDWithDelay(String uuid) {
        Log.d(LOG_TAG, "changeProximityUUIDWithDelay() : uuid : " + uuid + ", length : " + (uuid == null ? 0 : uuid.length()));

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID),
                            uuid), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Schedules a task tagged with a major-change event; the range is not checked here.
     */
    public void changeMajorWithDelay(int major) {
        Log.d(LOG_TAG, "changeMajorWithDelay() : major : " + major);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR),
                            major), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Schedules a task tagged with a minor-change event; the range is not checked here.
     */
    public void changeMinorWithDelay(int minor) {
        Log.d(LOG_TAG, "changeMinorWithDelay() : minor : " + minor);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR),
                            minor), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Schedules a task tagged with a password-change event; the password's length is not checked
     * here.
     */
    public void changePasswordWithDelay(String password) {
        Log.d(LOG_TAG, "changePasswordWithDelay() is called...");

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD),
                            password), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    public void changeCurrentTimeWithDelay(Time currentTime) {
        // The log text names changeCurrentTime, so this call cannot be told apart from the direct
        // method in the log.
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + currentTime);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME),
                            currentTime), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The SleepTime object is handed to the task as given; no null or range check runs here.
     */
    public void changeSleepTimeWithDelay(SleepTime sleeptime) {
        Log.d(LOG_TAG, "changeSleepTimeWithDelay() : sleeptime : " + sleeptime);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME),
                            sleeptime), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The name is handed to the task without its byte length being checked.
     */
    public void changeBdNameWithDelay(String bdname) {
        Log.d(LOG_TAG, "changeBdNameWithDelay() : bdname : " + bdname);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME),
                            bdname), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules a task tagged with an LED mode event; the mode is not checked here.
     */
    public void changeLEDModeWithDelay(int mode) {
        Log.d(LOG_TAG, "changeLEDModeWithDelay() : mode : " + mode);

        if (executorService.get() != null) {
            executorService.get().schedule(
                    new ChangeTask(this, PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE),
                            mode), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * create Instance of MultiplePropertyChangeBuilder.
     *
     * @return MultiplePropertyChangeBuilder
     */
    public MultiplePropertyChangeBuilder createMultiplePropertyChangeBuilder(
            OnChangeMultiplePropertyListener listener) {
        // The same connection is passed in three argument positions; each get() is a separate read
        // and returns null if the connection has been collected.
        return new MultiplePropertyChangeBuilder(this, connectionRef.get(), listener,
                connectionRef.get(), connectionRef.get());
    }
}
