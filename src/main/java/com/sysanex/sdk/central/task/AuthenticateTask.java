/*
 * Callable that hands the password to the writer's authenticate. call only posts that work to the
 * main looper and returns null at once, so no outcome comes back through call's result.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Runs the writer's authenticate with the password on the main thread when run.
 */
public class AuthenticateTask implements Callable<Void> {

    /**
     * Weak, so a task that is still pending does not keep the writer alive; if the writer is gone,
     * call does nothing.
     */
    private WeakReference<BluetoothGattWriter> writerRef;
    private String password;

    public AuthenticateTask(BluetoothGattWriter writer, String password) {
        this.writerRef = new WeakReference<>(writer);
        this.password = password;
    }

    @Override
    public Void call() throws Exception {
        final BluetoothGattWriter writer = writerRef.get();
        if (writer == null) {
            return null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                writer.authenticate(password);
            }
        });
        return null;
    }

}
