/*
 * Applies one property change to a peripheral through a GATT writer. The task is built with the
 * writer, a change event and the new value. When called, it posts a runnable to the main thread
 * that picks the writer method from the event code and casts the value to the type that method
 * takes. The writer is held weakly until call() runs, while the event and the value are held
 * strongly.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

//class that implements ChangeTask class
public class ChangeTask<T> implements Callable<Void> {

    /**
     * The reference is weak, so a queued task does not keep the writer alive.
     */
    private WeakReference<BluetoothGattWriter> writerRef;
    private PeripheralChangeEvent event;
    /**
     * Its runtime type must match the event code, for example a Float for the advertisement
     * interval.
     */
    private T value;

    public ChangeTask(BluetoothGattWriter writer, PeripheralChangeEvent event, T value) {
        this.writerRef = new WeakReference<>(writer);
        this.event = event;
        this.value = value;
    }

    @Override
    public Void call() throws Exception {
        // Posts nothing if the writer is already gone. call() always returns null either way. The
        // posted runnable holds the writer it was given, so it cannot be collected before it runs.
        final BluetoothGattWriter writer = writerRef.get();
        if (writer == null) {
            return null;
        }
        // The change runs later on the main looper, so call() returns before the write is issued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // dispatches on the event code to the matching writer call
                switch (event.getEvent()) {
                    case PeripheralChangeEvent.CHANGE_TX_POWER:
                        writer.changeTxPower((Integer)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
                        writer.changeProximityUUID((String)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_MAJOR:
                        writer.changeMajor((Integer)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_MINOR:
                        writer.changeMinor((Integer)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
                        // This needs a Float: a Double such as 1.0 throws ClassCastException here,
                        // on the main thread rather than inside call().
                        writer.changeAdvertisementTimeInterval((Float)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_PASSWORD:
                        writer.changePassword((String)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_CURRENT_TIME:
                        writer.changeCurrentTime((Time)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_SLEEP_TIME:
                        writer.changeSleepTime((SleepTime)value);
                        break;
                    case PeripheralChangeEvent.CHANGE_BDNAME:
                        writer.changeBdName((String) value);
                        break;
                    case PeripheralChangeEvent.CHANGE_LED_MODE:
                        writer.changeLEDMode((Integer) value);
                        // An event code not listed here leaves the switch with no write made.
                        break;
                }
            }
        });
        return null;
    }

}
