/*
 * Callable that disconnects a BLEConnection. call posts disconnect to the main looper and returns
 * null at once, so the disconnect runs only after call has ended.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Disconnects the given connection on the main thread when run.
 */
public class DisconnectTask implements Callable<Void> {

    /**
     * Weak, so a task that is still pending does not keep the connection alive; a collected
     * connection makes call a no-op.
     */
    private WeakReference<BLEConnection> bleConnectionRef;

    public DisconnectTask(BLEConnection bleConnection) {
        this.bleConnectionRef = new WeakReference<>(bleConnection);
    }

    @Override
    public Void call() throws Exception {
        final BLEConnection bleConnection = bleConnectionRef.get();
        if (bleConnection == null) {
            return null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bleConnection.disconnect();
            }
        });
        return null;
    }

}
