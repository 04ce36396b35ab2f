package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

/**
 * One state of the central.
 */
public interface CentralState {
    void invokeFailCallback();

    CentralState setBLEConnection(BLEConnection bleConnection);
}
