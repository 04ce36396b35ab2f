/*
 * Marks the central as connected; the fail callback does nothing, and setting a connection returns
 * this same state without keeping the connection.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

/**
 * Central's Connected State.
 */
public class ConnectedState implements CentralState {

    private final String TAG = "ConnectedState";

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void invokeFailCallback() {
        return;
    }

    @Override
    public CentralState setBLEConnection(final BLEConnection bleConnection) {
        return this;
    }

}
