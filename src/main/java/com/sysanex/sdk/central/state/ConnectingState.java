/*
 * Marks the central as connecting; it holds the connection weakly, and a failure in this state is
 * reported through that connection's connection-error notice.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

/**
 * Central's Connecting State.
 */
public class ConnectingState implements CentralState {

    private final String TAG = "ConnectingState";

    private WeakReference<BLEConnection> connectionRef;

    public ConnectingState(BLEConnection connection) {
        connectionRef = new WeakReference<>(connection);
    }

    @Override
    public CentralState setBLEConnection(BLEConnection connection) {
        connectionRef = new WeakReference<>(connection);
        return this;
    }

    @Override
    public void invokeFailCallback() {
        // If the connection has already been collected, the failure is dropped and nobody is told.
        BLEConnection connection = connectionRef.get();
        if (connection != null) {
            connection.notifyConnectionError();
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

}
