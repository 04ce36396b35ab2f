/*
 * Callbacks for one connect call; onConnected says whether authentication is still needed.
 */
package com.sysanex.sdk.peripheral;

public interface OnConnectListener {
    void onConnected(Peripheral peripheral, boolean needAuthentication);

    void onDisconnected(Peripheral peripheral);

    void onError(Peripheral peripheral);
}
